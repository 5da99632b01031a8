/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track,
 * asset folder and sound type from the extras, streams the file into the shared folder for that
 * type, replaces its MediaStore entry and makes it the default for that type. The outcome starts
 * as ERROR and becomes RINGTONE_SET only when the MediaStore insert returns a URI, so every
 * request ends in exactly one local broadcast.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled file from
 * AUDIO_FOLDER, or the file at its URL) to the shared Ringtones, Notifications or Alarms folder,
 * adds it to MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR
 * locally.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of both the extra keys read here and the broadcast actions sent, e.g. PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.ixlerel.dev500880.app1287455.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // TYPE_RINGTONE is used when the extra is missing; any type other than alarm or
        // notification is stored in Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            // The file keeps the last path segment of the URL, so a url ending in /sounds/bell.mp3
            // is written as bell.mp3, and the same name in the same folder is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES), Uri.parse(item.url).getLastPathSegment());
            // Creates the public folder first, since FileOutputStream fails when the parent
            // directory is missing.
            file.getParentFile().mkdirs();
            // Bundled tracks are opened from assets under the folder when one is given, e.g.
            // folder audio and url bell.mp3 open audio/bell.mp3; other tracks are fetched from
            // their URL. Both streams are closed before MediaStore is told about the file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file name's extension; it is null when MimeTypeMap does
            // not know the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Exactly one of the three flags is true for an alarm, notification or ringtone type;
            // any other type value leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An earlier copy of the same file is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Receivers whose filters list CATEGORY_DEFAULT match only because this category is added.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
