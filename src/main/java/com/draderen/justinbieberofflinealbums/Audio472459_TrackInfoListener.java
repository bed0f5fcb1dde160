/*
 * Receives a TrackInfo result, fills the activity's info fields, then closes dialog 3 and shows
 * dialog 2. Title and path always come from the stored AudioItem; artist, album and year come from
 * the result, or are empty when it is null.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472459_TrackInfoListener implements TrackInfoListener {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459_TrackInfoListener(Audio472459 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        // Runs after the fields and trackInfoShown are set, so the dialog is prepared from this
        // track's values.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
