/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and builds the success broadcast first, then opens the track as a stream, copies it with copy
 * and registers it in the media store in one of two ways, chosen by platform level. Any
 * IOException or RuntimeException along the way turns that same intent into an ERROR broadcast, so
 * a non-null intent ends in one broadcast either way. copy closes the output stream, and
 * onHandleIntent closes the input stream.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes one track the device's ringtone, notification or alarm sound. Extras: AUDIO_ITEM (an
 * {@link AudioItem}), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a
 * RingtoneManager TYPE_*). The track, an asset or a remote file, is copied into the shared
 * Ringtones, Notifications or Alarms folder, added to the media store and set as the default of
 * that type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE (also when a remote file's
 * server stays silent for 15 s); both carry RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the action and extra names; ERROR_MESSAGE does not use it.
     */
    static final String PREFIX = "com.mivorio.dev710560.app822050.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = "com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there are no extras to act on, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to a ringtone; the type also picks the folder and the
        // media-store flags below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built before the work so that success and the catch send the same intent, with
        // RINGTONE_TYPE already set; setPackage limits it to this app's receivers.
        Intent msg = new Intent(RINGTONE_SET);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.setPackage(getPackageName());
        msg.putExtra(RINGTONE_TYPE, type);
        try {
            // Thrown rather than returned, so a missing track reaches listeners as an ERROR
            // broadcast.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("no track");
            }
            // Any type other than notification or alarm, including values RingtoneManager does not
            // define, goes to the Ringtones folder.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment: "tunes/bell.mp3" gives "bell.mp3"; with no
            // slash, lastIndexOf gives -1 and the whole uri is kept.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Only assets use this path: folder "pl" and uri "tunes/bell.mp3" open
            // "pl/tunes/bell.mp3". A remote track uses item.uri itself as its address.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // A known type sets one of the three flags; an unknown type sets all three false but
            // is still saved in the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(path);
            } else {
                URLConnection connection = new URL(item.uri).openConnection();
                // The 15 s limit applies to connecting and to each read, so a silent server ends
                // in an IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    // The media store owns the shared folders: it makes the entry and its file in
                    // the folder, and the track is written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    // insert may return null; then nothing is copied, and the check after the
                    // finally reports the failure.
                    uri = getContentResolver().insert(table, values);
                    if (uri != null) {
                        try {
                            copy(in, getContentResolver().openOutputStream(uri));
                        } catch (IOException | RuntimeException e) {
                            // Removes the half-written entry so that a failed copy leaves no
                            // broken row in the media store.
                            getContentResolver().delete(uri, null, null);
                            throw e;
                        }
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // Deletes any earlier row for the same path before inserting, so setting the
                    // same track again does not leave two entries.
                    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                    uri = getContentResolver().insert(table, values);
                }
            } finally {
                // Closes the input in both branches, including when the copy or the insert throws.
                in.close();
            }
            if (uri == null) {
                throw new IOException("not added to the media store");
            }
            // The type decides which default is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            msg.setAction(ERROR);
            // The string resource is formatted with the exception's message, which may be null.
            msg.putExtra(ERROR_MESSAGE, getString(R.string.set_ringtone_error, e.getMessage()));
        }
        sendBroadcast(msg);
    }

    /**
     * Reads until read reports the end of the stream. The output is closed even when a read or a
     * write throws; the input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
