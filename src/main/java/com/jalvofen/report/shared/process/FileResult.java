package com.jalvofen.report.shared.process;

import com.jalvofen.report.shared.FileReference;
import com.jalvofen.services.job.JobResult;

/**
 * <code>FileResult</code> is the result of a report job that wrote a file.
 */
public class FileResult implements JobResult {

	private FileReference file;

	private boolean successful;

	public FileResult(FileReference file, boolean successful) {
		this.file = file;
		this.successful = successful;
	}

	public FileReference getFile() {
		return file;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
