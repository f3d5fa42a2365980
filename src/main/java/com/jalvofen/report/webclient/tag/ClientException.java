package com.jalvofen.report.webclient.tag;

/**
 * Thrown by a tag after it has shown an error; type SKIP_PAGE asks the tag
 * to skip the rest of the page.
 */
public class ClientException extends RuntimeException {
	public static final int SKIP_PAGE = 2;

	private int type;

	public ClientException(String msg, int type) {
		super(msg);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}//end class
