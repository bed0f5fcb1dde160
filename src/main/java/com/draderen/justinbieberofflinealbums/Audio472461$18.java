package com.draderen.justinbieberofflinealbums;

final class Audio472461$18 implements Runnable {
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$18(Audio472461 activity, AudioItem i) {
    this.this$0 = activity;
    this.val$item = i;
  }

  /**
   * Same outcome as a null trackInfo in Audio472461$17, except access$5500 runs before the fields
   * are set rather than after.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio472461.access$5300(this.this$0);
    Audio472461.access$5500(this.this$0);
    this.this$0.itemTitle = this.val$item.title;
    this.this$0.trackTitle = "";
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.itemPath = this.val$item.path;
    Audio472461.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
