package com.jalvofen.infra.shared.vjobj;

import java.io.Serializable;

/**
 * <code>VJSession</code> is the Jalvofen session a request runs in.
 */
public class VJSession implements Serializable {

	private String id;

	public VJSession(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
