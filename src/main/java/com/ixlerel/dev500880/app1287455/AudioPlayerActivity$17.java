package com.ixlerel.dev500880.app1287455;

/**
 * Fills the track info fields for the item, then removes dialog 3 and shows dialog 2.
 */
final class AudioPlayerActivity$17 implements TrackInfoListener {
  final AudioPlayerActivity player;
  final AudioItem item;

  AudioPlayerActivity$17(AudioPlayerActivity param, AudioItem paramAudioItem)
  {
    player = param;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    player.removeDialog(3);
    AudioPlayerActivity.access$5300(player);
    player.trackInfoTitle = item.title;
    // Null info leaves artist, album and year empty, while title and description always come from
    // the item.
    if (info != null)
    {
      player.trackInfoArtist = info.artist;
      player.trackInfoAlbum = info.album;
      player.trackInfoYear = info.year;
    }
    else
    {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    AudioPlayerActivity.access$5100(player);
    player.showingTrackInfo = true;
    AudioPlayerActivity.access$5500(player);
    player.showDialog(2);
  }
}
