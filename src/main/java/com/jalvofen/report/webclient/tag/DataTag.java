package com.jalvofen.report.webclient.tag;

import com.jalvofen.infra.webclient.tag.JalvofenTagException;
import com.jalvofen.report.shared.TabularData;

import java.util.Collection;

import javax.servlet.jsp.tagext.Tag;

import jalvofen.api.Util;

/**
 * Tag holding tabular data that is passed to the parent tag and the page.
 */
public class DataTag extends CartridgeTag implements UseDataIfc{
	/**
	 * Stays null until one of the setters or addData supplies rows. While it is null, doEndTag
	 * passes nothing on.
	 */
	protected TabularData data=null;
	public DataTag() {}

	public TabularData getData() {
		return data;
	}
	
	/**
	 * @param	d	the TabularData which will become this tag's target
	 */
	public void setData(TabularData d) {
		data = d;
	}

	/**
	 * @param	c	the collection which will be stored to TabularData
	 */
	public void setData(Collection c) {
		data = new TabularData(c);
	}
	
	/**
	 * @param	o	the array which will be stored to TabularData
	 */
	public void setData(Object[] o) {
		data = new TabularData(o);
	}
	
	/**
	 * @param	o	the array which will be stored to TabularData
	 */
	public void setData(Object[][] o) {
		data = new TabularData(o);
	}

	/**
	 * To set the source of the results to a data source on the page
	 * with some id
	 * @param	dataId	the id of a data source on the page
	 */
	public void setDataId(String dataId) {
		if ( dataId != null ) {
			// The page attribute is copied only when it exists and is TabularData. Otherwise any
			// earlier data is kept.
			Object dataAttr = pageContext.findAttribute(dataId);
			if (dataAttr != null && dataAttr instanceof TabularData)
				data = new TabularData( (TabularData)dataAttr );
		}
	}

	public void addData(TabularData aTab) {
		if (aTab == null)
			return;
		// The first table is copied. Later ones are appended, except that with the useTomcat
		// preference set to true the existing rows are cleared first, so only the last table
		// remains.
		if (data == null)
			data = new TabularData(aTab);
		else {
			try {
				Util util = Util.getInstance();
				boolean useTomcat = "true".equalsIgnoreCase(util.getUniversalPrefVal("useTomcat"));
				if(useTomcat)
					data.clear();
				data.addAll(aTab);
			}
			catch (IllegalArgumentException e) {
				// A table that addAll rejects is reported as vrtl_tag001 and does not abort the
				// tag.
				String[] errArguments = {e.getMessage()};
				handleError("vrtl_tag001", errArguments);
			}
		}
	}

	/**
	 * Includes the tag body.
	 */
	public int doStartTag() throws JalvofenTagException{
		return(EVAL_BODY_INCLUDE);
	}

	/**
	 * Passes the data to the parent tag and the page.
	 */
	public int doEndTag() throws JalvofenTagException{
		try {
			if (data != null) {
				Tag parent = getParent();
				// The parent receives the data before the page result is set.
				if (parent != null && parent instanceof UseDataIfc)
					((UseDataIfc)parent).addData(data);
				setResultToPage(data);
			}
		}
		catch (ClientException e) {
			if (e.getType() == ClientException.SKIP_PAGE)
				return(SKIP_PAGE);
		}

        // The page context may be kept around after the tag finishes,
        // so the reference is dropped here explicitly.
        data = null;
        return(EVAL_PAGE);
	}
}//end class
