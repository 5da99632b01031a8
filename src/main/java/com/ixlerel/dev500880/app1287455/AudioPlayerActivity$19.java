package com.ixlerel.dev500880.app1287455;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
  final AudioPlayerActivity player;

  AudioPlayerActivity$19(AudioPlayerActivity param)
  {
    player = param;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    // Removes dialog 3, then shows a toast where duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}
