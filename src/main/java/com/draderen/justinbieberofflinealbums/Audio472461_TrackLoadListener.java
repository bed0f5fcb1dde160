package com.draderen.justinbieberofflinealbums;

/**
 * Forwards load results for item to handleDownloadResult. Only ERROR_DOWNLOAD and ERROR_NOT_STARTED
 * record the name in errorFileName.
 */
final class Audio472461_TrackLoadListener implements AudioLoader.ProgressListener {
  final Audio472461 audio;
  final AudioItem item;

  Audio472461_TrackLoadListener(Audio472461 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onError(String fileName, int error) {
    switch(error) {
    case AudioLoader.ERROR_DOWNLOAD:
    case AudioLoader.ERROR_NOT_STARTED:
      this.audio.errorFileName = fileName;
      break;
    }
  }

  @Override
  public final void onResult(LoadResult result) {
    this.audio.handleDownloadResult(this.item, result);
  }
}
