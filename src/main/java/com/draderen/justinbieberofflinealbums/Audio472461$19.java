package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio472461$19 implements Runnable {
  final Audio472461 this$0;

  Audio472461$19(Audio472461 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
