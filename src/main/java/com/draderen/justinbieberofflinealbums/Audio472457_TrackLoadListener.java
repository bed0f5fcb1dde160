/*
 * Passes one track's load outcome from AudioLoader to Audio472457: a failing file name goes into
 * errorFileName, then the result goes into handleDownloadResult.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472457_TrackLoadListener implements AudioLoader.ProgressListener {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457_TrackLoadListener(Audio472457 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		this.owner.handleDownloadResult(this.item, result);
	}

	@Override
	public final void onError(String fileName, int error)
	{
		switch (error)
		{
			// Only these two codes record the file name; all other codes are ignored.
			case AudioLoader.ERROR_DOWNLOAD:
			case AudioLoader.ERROR_NOT_STARTED:
				// The name is the last path segment of the track's URI; ERROR_CANCELLED leaves any
				// earlier name in place.
				this.owner.errorFileName = fileName;
				break;
		}
	}
	
}
