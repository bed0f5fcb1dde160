package com.draderen.justinbieberofflinealbums;

/**
 * Fallback that opens the info dialog with only the track's title and path. Every other field is
 * blank.
 */
final class Audio472459$18 implements Runnable {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459$18(Audio472459 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio472459.access$5300(audio);
        // Unlike the listener path, access$5500 runs before the fields are filled.
        Audio472459.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
