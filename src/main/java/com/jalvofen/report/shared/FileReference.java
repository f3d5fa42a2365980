package com.jalvofen.report.shared;

import com.jalvofen.infra.shared.vjobj.VJObj;

import jalvofen.api.Util;

/**
 * <code>FileReference</code> points at a report file: its id, name, owner
 * and path, and the URI it is shown under.
 */
public class FileReference extends VJObj {

	private String id;

	private String name;

	private String owner;

	private String path;

	private String uri;

	public FileReference(String id, String name, String owner, String path) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The path encrypted (jalvofen.api.Util.encrypt), as the link tag sends it.
	 */
	public String getEncodedPath() {
		return Util.encrypt(path);
	}

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * A reference is valid when it names a file by id or by path.
	 */
	public boolean isValid() {
		return id != null || path != null;
	}
}
