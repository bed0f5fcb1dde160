/*
 * Carries one track's load back to Audio472455: onError may record the failing file name, then
 * onResult hands the result to handleDownloadResult.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472455_TrackLoadListener implements AudioLoader.ProgressListener {

	final Audio472455 audio;
	final AudioItem item;

	@Override
	public final void onResult(LoadResult result) {
		// AudioLoader runs this after onError, so any recorded name is already in place.
		audio.handleDownloadResult(item, result);
	}
	@Override
	public final void onError(String fileName, int error) {
		// Only ERROR_DOWNLOAD and ERROR_NOT_STARTED update errorFileName. All other codes are ignored.
		if (error == AudioLoader.ERROR_DOWNLOAD || error == AudioLoader.ERROR_NOT_STARTED) {
			audio.errorFileName = fileName;
		}
	}

	Audio472455_TrackLoadListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
