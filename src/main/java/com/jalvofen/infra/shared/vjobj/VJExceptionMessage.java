package com.jalvofen.infra.shared.vjobj;

/**
 * <code>VJExceptionMessage</code> is the message a cartridge returns instead
 * of a result (an error, or "Report contains no data.").
 */
public class VJExceptionMessage extends VJObj {

	private String message;

	public VJExceptionMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return message;
	}
}
