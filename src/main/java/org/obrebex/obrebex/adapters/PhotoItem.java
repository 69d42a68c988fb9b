/*
 * An immutable pair of a photo's location and its server id, whose sign tells where the photo
 * stands.
 */
package org.obrebex.obrebex.adapters;

/**
 * A photo of a need. path is a server URL or a local file URI; id is the server's image id, -1 when
 * the server gave none, and 0 for a local photo that is still to be uploaded.
 */
public class PhotoItem {

	private String path;
	private int id;

	public PhotoItem(String path, int id) {
		this.path = path;
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}
}
