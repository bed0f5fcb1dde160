package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {

	final Audio472455 audio;

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast reports the failure.
		audio.removeDialog(3);
		Toast toast = Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

	Audio472455$19(Audio472455 audio) {
		this.audio = audio;
	}
}
