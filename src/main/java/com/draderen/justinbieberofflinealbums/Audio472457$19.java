package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
	final Audio472457 owner;
	
	Audio472457$19(Audio472457 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 without opening dialog 2.
		this.owner.removeDialog(3);

		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}

}
