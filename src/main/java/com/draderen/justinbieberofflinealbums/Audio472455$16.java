package com.draderen.justinbieberofflinealbums;

/**
 * Passes the download result and selected status messages for one item back to the Audio472455
 * instance.
 */
final class Audio472455$16 implements AudioLoader.ProgressListener {

	final Audio472455 audio;
	final AudioItem item;

	@Override
	public final void onResult(LoadResult result) {
		audio.handleDownloadResult(item, result);
	}
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 update statusMessage. All other codes are ignored.
		if (code == -3 || code == -1) {
			audio.statusMessage = message;
		}
	}

	Audio472455$16(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
