/*
 * Shows the track info dialog with only what the AudioItem itself holds. Dialog 3 is closed, the
 * title and path are filled in, the artist, album, year and comment are left blank, and then
 * dialog 2 is shown.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472455_TrackInfoFallback implements Runnable {

	final Audio472455 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio472455_TrackInfoFallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
