package com.draderen.justinbieberofflinealbums;

/**
 * Download callback bound to one track of the given Audio472459.
 */
final class Audio472459$16 implements AudioLoader.ProgressListener {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459$16(Audio472459 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void onError(String title, int result)
    {
        switch (result)
        {
            // Only results -3 and -1 record the title as the error message. Other codes are
            // ignored.
            case -3:
            case -1:
            {
                audio.errorMessage = title;
                return;
            }
        }
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // Passes the result on together with the track this listener was created for.
        Audio472459.access$3300(audio, item, loadresult);
    }
}
