package com.draderen.justinbieberofflinealbums;

/**
 * The tags read from a downloaded track's file.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
