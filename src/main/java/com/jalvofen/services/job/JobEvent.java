package com.jalvofen.services.job;

/**
 * <code>JobEvent</code> carries the result of a finished job to its listeners.
 */
public class JobEvent {

	/**
	 * The only thing an event carries to listeners.
	 */
	private JobResult result;

	public JobEvent(JobResult result) {
		this.result = result;
	}

	public JobResult getResult() {
		return result;
	}
}
