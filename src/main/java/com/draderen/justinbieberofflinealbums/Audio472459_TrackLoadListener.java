/*
 * Routes one track's AudioLoader callbacks to Audio472459, storing the failing file name and
 * forwarding the result to handleDownloadResult.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472459_TrackLoadListener implements AudioLoader.ProgressListener {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459_TrackLoadListener(Audio472459 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void onError(String fileName, int error)
    {
        switch (error)
        {
            // Only ERROR_DOWNLOAD and ERROR_NOT_STARTED record the failing file name. Other codes
            // are ignored.
            case AudioLoader.ERROR_DOWNLOAD:
            case AudioLoader.ERROR_NOT_STARTED:
            {
                // For ERROR_NOT_STARTED this runs inside load() before it returns, since
                // AudioLoader finishes at once when no service is bound or download refuses.
                audio.errorFileName = fileName;
                return;
            }
        }
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        audio.handleDownloadResult(item, loadresult);
    }
}
