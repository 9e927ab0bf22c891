/*
 * Holds one track's fields as public, mutable strings that callers change in place.
 */
package com.caldedex.lagusunda;

import java.io.Serializable;

/**
 * One track of a playlist. The type names the playlist group it belongs to.
 */
public class AudioItem implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized items readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	public String title;
	public String url;
	public String fileName;
	public String description;
	public String type;

	public AudioItem(String title, String url, String fileName, String description, String type)
	{
		this.title = title;
		this.url = url;
		this.fileName = fileName;
		this.description = description;
		this.type = type;
	}
}
