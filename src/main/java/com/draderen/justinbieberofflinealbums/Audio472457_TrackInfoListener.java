/*
 * Fills the owner's track-info fields when track info arrives, using empty strings for artist,
 * album and genre when trackInfo is null. It then prepares and shows dialog 2 after removing
 * dialog 3. Unlike the fallback runnable, prepareTrackInfoDialog runs only after the fields are
 * set.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472457_TrackInfoListener implements TrackInfoListener {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457_TrackInfoListener(Audio472457 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);

		this.owner.resetTrackInfo();

		this.owner.infoTitle = this.item.title;

		if (null != trackInfo)
		{
			this.owner.infoArtist = trackInfo.artist;

			this.owner.infoAlbum = trackInfo.album;

			this.owner.infoGenre = trackInfo.genre;
		}
		else
		{
			this.owner.infoArtist = "";

			this.owner.infoAlbum = "";

			this.owner.infoGenre = "";
		}

		this.owner.infoNotes = "";

		this.owner.infoPath = this.item.path;

		this.owner.updateTrackInfo();

		this.owner.infoShown = true;

		this.owner.prepareTrackInfoDialog();

		this.owner.showDialog(2);
	}

}
