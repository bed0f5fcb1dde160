package com.draderen.justinbieberofflinealbums;

/**
 * The end of a track's load: the local file of the loaded track, or that the load failed.
 */
public class LoadResult
{
	/**
	 * The loaded track's local file, or null if the load failed.
	 */
	public final String path;

	LoadResult(String path)
	{
		this.path = path;
	}

	public boolean isFailed()
	{
		return path == null;
	}
}
