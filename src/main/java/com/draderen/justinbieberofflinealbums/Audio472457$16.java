package com.draderen.justinbieberofflinealbums;

final class Audio472457$16 implements AudioLoader.ProgressListener {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457$16(Audio472457 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// Passes along the item captured when this listener was created.
		Audio472457.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			// Only these two codes record the message; all other codes are ignored.
			case -3:
			case -1:
				this.owner.lastErrorMessage = message;
				break;
		}
	}
	
}
