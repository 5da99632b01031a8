package com.ixlerel.dev500880.app1287455;

/**
 * Shows track info with only the item's title and description, clearing artist, album, year and
 * shoutcast, then shows dialog 2.
 */
final class AudioPlayerActivity$18 implements Runnable {
  final AudioPlayerActivity player;
  final AudioItem item;

  AudioPlayerActivity$18(AudioPlayerActivity param, AudioItem paramAudioItem)
  {
    player = param;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    AudioPlayerActivity.access$5300(player);
    AudioPlayerActivity.access$5500(player);
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    AudioPlayerActivity.access$5100(player);
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
