package com.ixlerel.dev500880.app1287455;

/**
 * Shows the info dialog with only the item's title and description; artist, album, genre and
 * comment are always emptied, so no earlier values remain.
 */
final class Audioplayer_1618235000_3f4a49f210$18
  implements Runnable
{
  final Audioplayer_1618235000_3f4a49f210 this$0;
  final AudioItem val$item;
  
  Audioplayer_1618235000_3f4a49f210$18(Audioplayer_1618235000_3f4a49f210 paramAudioplayer_1618235000_3f4a49f210, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1618235000_3f4a49f210;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1618235000_3f4a49f210.access$5300(this.this$0);
    Audioplayer_1618235000_3f4a49f210.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audioplayer_1618235000_3f4a49f210.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
