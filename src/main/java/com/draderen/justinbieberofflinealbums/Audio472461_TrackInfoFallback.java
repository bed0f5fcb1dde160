package com.draderen.justinbieberofflinealbums;

final class Audio472461_TrackInfoFallback implements Runnable {
  final Audio472461 audio;
  final AudioItem item;

  Audio472461_TrackInfoFallback(Audio472461 activity, AudioItem i) {
    this.audio = activity;
    this.item = i;
  }

  /**
   * Same outcome as a null trackInfo in Audio472461_TrackInfoListener, except
   * prepareTrackInfoDialog runs before the fields are set rather than after.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.itemTitle = this.item.title;
    this.audio.trackTitle = "";
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.itemPath = this.item.path;
    this.audio.updateTrackInfo();
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
