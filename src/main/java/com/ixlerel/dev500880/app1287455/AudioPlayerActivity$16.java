package com.ixlerel.dev500880.app1287455;

/**
 * Download callback tied to one item; the loaded data goes to the activity together with that
 * item.
 */
final class AudioPlayerActivity$16 implements MetadataTask.DownloadListener {
  final AudioPlayerActivity player;
  final AudioItem item;

  AudioPlayerActivity$16(AudioPlayerActivity param, AudioItem paramAudioItem)
  {
    player = param;
    item = paramAudioItem;
  }

  @Override
  public final void onComplete(ShoutcastInfo data)
  {
    AudioPlayerActivity.access$3300(player, item, data);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the HTML; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      player.mLastBadHtml = paramString;
  }
}
