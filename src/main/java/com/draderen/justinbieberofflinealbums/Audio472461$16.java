package com.draderen.justinbieberofflinealbums;

/**
 * Forwards load results for val$item to access$3300. Only error codes -3 and -1 record the name in
 * lastError.
 */
final class Audio472461$16 implements AudioLoader.ProgressListener {
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$16(Audio472461 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$item = audioItem;
  }

  @Override
  public final void onError(String name, int error) {
    switch(error) {
    case -3:
    case -1:
      this.this$0.lastError = name;
      break;
    }
  }

  @Override
  public final void onResult(LoadResult result) {
    Audio472461.access$3300(this.this$0, this.val$item, result);
  }
}
