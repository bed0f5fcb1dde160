package com.draderen.justinbieberofflinealbums;

/**
 * One track of the audio cache: where it comes from, where it is kept and how far it got.
 */
public class CacheItem
{
	public enum State
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String uri = "";
	public String path = "";
	public boolean saved;
	public State state = State.READY;
	public int progress;

	/**
	 * @return a new item for no track, with an empty URI and path
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
