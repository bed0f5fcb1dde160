package com.draderen.justinbieberofflinealbums;

final class Audio472457_TrackInfoFallback implements Runnable {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457_TrackInfoFallback(Audio472457 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as a null trackInfo in Audio472457_TrackInfoListener, except
		// prepareTrackInfoDialog runs before the fields are set.
		this.owner.removeDialog(3);

		this.owner.resetTrackInfo();

		this.owner.prepareTrackInfoDialog();

		this.owner.infoTitle = this.item.title;

		this.owner.infoArtist = "";

		this.owner.infoAlbum = "";

		this.owner.infoGenre = "";

		this.owner.infoNotes = "";

		this.owner.infoPath = this.item.path;

		this.owner.updateTrackInfo();

		// Set before showDialog so the dialog sees the flag.
		this.owner.infoShown = true;

		this.owner.showDialog(2);
	}

}
