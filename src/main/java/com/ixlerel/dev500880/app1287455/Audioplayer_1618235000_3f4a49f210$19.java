package com.ixlerel.dev500880.app1287455;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1618235000_3f4a49f210$19
  implements Runnable
{
  final Audioplayer_1618235000_3f4a49f210 this$0;
  
  Audioplayer_1618235000_3f4a49f210$19(Audioplayer_1618235000_3f4a49f210 paramAudioplayer_1618235000_3f4a49f210)
  {
    this.this$0 = paramAudioplayer_1618235000_3f4a49f210;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
