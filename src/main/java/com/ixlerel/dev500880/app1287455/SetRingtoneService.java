package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes a track the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
