package com.jalvofen.services.job;

/**
 * <code>JobListener</code> is told by the job service when a job is done.
 */
public interface JobListener {

	/**
	 * Called once the job is finished, with its result.
	 */
	public void jobDone(JobEvent e);
}
