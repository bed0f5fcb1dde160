/*
 * Fills Audio472461's track-info fields from the tags read for one track and shows them in dialog
 * 2.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472461_TrackInfoListener implements TrackInfoListener {
  final Audio472461 audio;
  final AudioItem item;

  Audio472461_TrackInfoListener(Audio472461 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.itemTitle = this.item.title;
    // trackInfo is null when the file has no title, artist, album, year or genre tag, and the
    // fields then go blank.
    if (trackInfo != null) {
      this.audio.trackTitle = trackInfo.title;
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
    } else {
      this.audio.trackTitle = "";
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
    }
    // Genre stays blank even when a genre tag was read.
    this.audio.trackGenre = "";
    this.audio.itemPath = this.item.path;
    this.audio.updateTrackInfo();
    this.audio.trackInfoShown = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
