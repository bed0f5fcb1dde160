package com.draderen.justinbieberofflinealbums;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public String title;
	public String description;
	/** The track's URI. */
	public String path;
	public String type;

	public AudioItem(String title, String description, String path, String type)
	{
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}
}
