/*
 * Runs on the IntentService's single worker thread, so saves happen one at a time in arrival
 * order. onStartCommand runs on the calling thread and marks a cancelled file name before the
 * queue reaches it. The CANCEL intent itself also goes through the queue and clears the mark
 * there, so only saves queued before it can be dropped.
 */
package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app's private file FILENAME (as
 * AudioCacheMap.toJson) and broadcasts SAVED, or ERROR, with FILENAME. The action CANCEL with
 * FILENAME drops a save of that file still waiting in the queue, which then broadcasts CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Written by onStartCommand and read by the worker thread, hence the synchronized set.
     */
    private final Set<String> cancelledFileNames = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev710560.app822050.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            cancelledFileNames.add(intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Every save queued before this CANCEL has already run or been dropped, so removing the
        // mark keeps it from dropping a save queued after it.
        if ("com.mivorio.dev710560.app822050.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            cancelledFileNames.remove(intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME"));
            return;
        }

        final String fileName = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev710560.app822050.extra.AUDIO_CACHE");

        // remove both tests and clears the mark: with two waiting saves of one name, only the
        // first is dropped and the second is written.
        if (fileName != null && cancelledFileNames.remove(fileName)) {
            broadcast("CANCELLED", fileName);
            return;
        }

        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast("ERROR", fileName);
            return;
        }

        try {
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);

            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }

            broadcast("SAVED", fileName);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String what, String fileName) {
        // The action ends in SAVED, ERROR or CANCELLED; FILENAME may be null on ERROR.
        Intent msg = new Intent("com.mivorio.dev710560.app822050.AudioCacheSaver.broadcast." + what);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FILENAME", fileName);
        sendBroadcast(msg);
    }
}
