package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
