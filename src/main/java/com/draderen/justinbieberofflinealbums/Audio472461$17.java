package com.draderen.justinbieberofflinealbums;

final class Audio472461$17 implements TrackInfoListener {
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$17(Audio472461 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$item = audioItem;
  }

  /**
   * A null trackInfo clears title, artist and album to empty strings, and the genre is always
   * cleared. All fields and trackInfoShown are set before showDialog(2) is called.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audio472461.access$5300(this.this$0);
    this.this$0.itemTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackTitle = trackInfo.title;
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
    } else {
      this.this$0.trackTitle = "";
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
    }
    this.this$0.trackGenre = "";
    this.this$0.itemPath = this.val$item.path;
    Audio472461.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    Audio472461.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
