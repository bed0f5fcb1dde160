package com.draderen.justinbieberofflinealbums;

final class Audio472457$18 implements Runnable {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457$18(Audio472457 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as a null trackInfo in Audio472457$17, except access$5500 runs before the
		// fields are set.
		this.owner.removeDialog(3);

		Audio472457.access$5300(this.owner);

		Audio472457.access$5500(this.owner);

		this.owner.infoTitle = this.item.title;

		this.owner.infoArtist = "";

		this.owner.infoAlbum = "";

		this.owner.infoGenre = "";

		this.owner.infoNotes = "";

		this.owner.infoPath = this.item.path;

		Audio472457.access$5100(this.owner);

		// Set before showDialog so the dialog sees the flag.
		this.owner.infoShown = true;

		this.owner.showDialog(2);
	}

}
