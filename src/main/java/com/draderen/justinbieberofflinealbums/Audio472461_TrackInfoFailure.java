/*
 * Last callback given to readTrackInfo: closes dialog 3 and shows a long toast, opening no info
 * dialog and touching no info field.
 */
package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472461_TrackInfoFailure implements Runnable {
  final Audio472461 audio;

  Audio472461_TrackInfoFailure(Audio472461 activity) {
    this.audio = activity;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dismisses dialog 3 first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
