package com.jalvofen.report.webclient.tag;

import com.jalvofen.infra.webclient.tag.JalvofenTagException;

/**
 * Base of the tags that work on a report definition, named by id or by
 * name and owner.
 */
public class ReportTag extends CartridgeTag {
	protected String fileId = null;
	protected String fileName = null;
	protected String fileOwner = null;

	public ReportTag() {}

	public String getFileId() {
		return fileId;
	}
	public void setFileId(String _fileId) {
		fileId = _fileId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String _fileName) {
		fileName = _fileName;
	}
	public String getFileOwner() {
		return fileOwner;
	}
	public void setFileOwner(String _fileOwner) {
		fileOwner = _fileOwner;
	}

	public int doStartTag() throws JalvofenTagException {
		return(EVAL_BODY_INCLUDE);
	}

	/**
	 * @return	true when the definition is named
	 */
	boolean isValid() {
		if (fileId == null && fileName == null)
			handleError("vrtl_tag101");
		return true;
	}
}//end class
