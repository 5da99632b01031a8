package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
