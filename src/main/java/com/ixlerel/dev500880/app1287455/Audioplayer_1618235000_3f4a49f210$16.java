package com.ixlerel.dev500880.app1287455;

/**
 * Receives metadata results for the single item captured when the listener was created.
 */
final class Audioplayer_1618235000_3f4a49f210$16 implements MetadataTask.DownloadListener
{
  final Audioplayer_1618235000_3f4a49f210 this$0;
  final AudioItem val$item;
  
  Audioplayer_1618235000_3f4a49f210$16(Audioplayer_1618235000_3f4a49f210 paramAudioplayer_1618235000_3f4a49f210, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1618235000_3f4a49f210;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onComplete(ShoutcastInfo paramShoutcastInfo)
  {
    Audioplayer_1618235000_3f4a49f210.access$3300(this.this$0, this.val$item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept as mLastBadHtml; any other code is ignored and leaves the
    // previous message.
    if (paramInt == -3 || paramInt == -1) {
      this.this$0.mLastBadHtml = paramString;
    }
  }
}
