/*
 * Closes the progress dialog 3 when a cached track's tags cannot be read and reports this in a
 * long toast, leaving the info fields untouched.
 */
package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoFailure implements Runnable {
	final Audio472457 owner;
	
	Audio472457_TrackInfoFailure(Audio472457 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 without opening dialog 2.
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
