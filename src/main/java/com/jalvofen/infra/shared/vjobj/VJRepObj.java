/*
 * Holds one repository file or folder: id, name, owner, folder flag and size in bytes, all set
 * only by the constructor and read through getters.
 */
package com.jalvofen.infra.shared.vjobj;

/**
 * <code>VJRepObj</code> describes a file or folder of the repository.
 */
public class VJRepObj extends VJObj {

	private String id;

	private String name;

	private String owner;

	private boolean folder;

	private long size;

	public VJRepObj(String id, String name, String owner, boolean folder, long size) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.folder = folder;
		this.size = size;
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

	public boolean isFolder() {
		return folder;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Shows only kind, id and size, so a folder with id 7 and size 0 gives "folder 7 (0 bytes)".
	 */
	public String toString() {
		return (folder ? "folder " : "file ") + id + " (" + size + " bytes)";
	}
}
