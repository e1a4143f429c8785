package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, and broadcasts LOADED with
 * FILENAME and the AudioCacheMap in AUDIO_CACHE; a file that does not exist yet loads as an empty
 * cache, so that it is saved under that name later. A file that can't be read or parsed gives
 * ERROR. The action CANCEL with FILENAME drops a load of that file still waiting in the queue,
 * which then broadcasts CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private final Set<String> cancelledFileNames = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev710560.app822050.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            cancelledFileNames.add(intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("com.mivorio.dev710560.app822050.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            cancelledFileNames.remove(intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME"));
            return;
        }

        final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");
        Intent msg = new Intent();
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);

        if (fileName != null && cancelledFileNames.remove(fileName)) {
            msg.setAction("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.CANCELLED");
            sendBroadcast(msg);
            return;
        }

        msg.setAction("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.ERROR");

        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                File file = getFileStreamPath(fileName);

                if (file.exists()) {
                    InputStream in = openFileInput(fileName);
                    ByteArrayOutputStream text = new ByteArrayOutputStream();

                    try {
                        byte[] buffer = new byte[8192];

                        for (int count; (count = in.read(buffer)) != -1; ) {
                            text.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }

                    cache = AudioCacheMap.fromJson(text.toString("UTF-8"));
                }

                msg.setAction("com.mivorio.dev710560.app822050.AudioCacheLoader.broadcast.LOADED");
                msg.putExtra("com.mivorio.dev710560.app822050.extra.AUDIO_CACHE", cache);
            } catch (IOException | JSONException e) {
                // msg stays an ERROR
            }
        }

        sendBroadcast(msg);
    }
}
