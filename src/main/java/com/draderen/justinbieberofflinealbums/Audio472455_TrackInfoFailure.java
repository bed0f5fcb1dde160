/*
 * Reports that track info could not be fetched: when run, it closes dialog 3 on the given
 * Audio472455 and shows a long toast saying so.
 */
package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472455_TrackInfoFailure implements Runnable {

	final Audio472455 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Audio472455_TrackInfoFailure(Audio472455 audio) {
		this.audio = audio;
	}
}
