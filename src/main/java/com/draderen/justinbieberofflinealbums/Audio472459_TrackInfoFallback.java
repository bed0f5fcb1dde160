/*
 * Closes dialog 3 and shows dialog 2 filled only from the track itself: its title and path, with
 * artist, album, year and comment left empty.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472459_TrackInfoFallback implements Runnable {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459_TrackInfoFallback(Audio472459 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike the listener path, prepareTrackInfoDialog runs before the fields are filled.
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        // Fields are set before the refresh so the dialog shows this track rather than reset
        // values.
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
