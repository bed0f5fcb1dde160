/*
 * Receives fetched track info for one AudioItem and shows it. Dialog 3 is closed, the info fields
 * are filled from the item's title and path plus the artist, album and year from trackInfo, and
 * then dialog 2 is shown with showingTrackInfo set.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472455_TrackInfoListener implements TrackInfoListener {

	final Audio472455 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.infoTitle = item.title;
		// A null trackInfo leaves the artist, album and year blank instead of failing.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	Audio472455_TrackInfoListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
