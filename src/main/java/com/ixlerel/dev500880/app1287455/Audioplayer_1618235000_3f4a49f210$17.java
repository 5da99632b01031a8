package com.ixlerel.dev500880.app1287455;

/**
 * Fills the info fields for one item from its track info, then shows dialog 2.
 */
final class Audioplayer_1618235000_3f4a49f210$17
  implements TrackInfoListener
{
  final Audioplayer_1618235000_3f4a49f210 this$0;
  final AudioItem val$item;
  
  Audioplayer_1618235000_3f4a49f210$17(Audioplayer_1618235000_3f4a49f210 paramAudioplayer_1618235000_3f4a49f210, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1618235000_3f4a49f210;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1618235000_3f4a49f210.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // Without track info these fields are emptied, so values from an earlier item never show.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // Always emptied; the description comes from the item, not the track info.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audioplayer_1618235000_3f4a49f210.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    Audioplayer_1618235000_3f4a49f210.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
