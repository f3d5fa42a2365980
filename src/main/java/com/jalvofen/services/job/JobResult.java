package com.jalvofen.services.job;

/**
 * <code>JobResult</code> is what a finished job produced.
 */
public interface JobResult {

	/**
	 * Read by listeners through JobEvent.getResult().
	 */
	public boolean isSuccessful();
}
