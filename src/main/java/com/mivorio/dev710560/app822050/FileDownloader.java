package com.mivorio.dev710560.app822050;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other. The request carries
 * ACCEPT_HEADER; an answer whose content type is in UNACCEPTABLE_MIME_TYPES is refused. Without
 * OVERWRITE an existing file is kept and reported as downloaded. The data goes to TO_PATH + ".part"
 * first and is renamed once complete. Broadcasts DOWNLOADING when the data starts to come,
 * DOWNLOADED (AUTOPLAY passed on), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and
 * TO_PATH. The action CANCEL with FROM_URI stops the running download of that URI and removes its
 * partial file. A server that stays silent for 15 s ends the download in ERROR.
 */
public class FileDownloader extends IntentService {

    private volatile String runningUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel can't wait in the queue behind the download it stops: it is taken here, and
        // its queued copy does nothing.
        if (intent != null && "com.mivorio.dev710560.app822050.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");

            if (fromUri != null && fromUri.equals(runningUri)) {
                cancelled = true;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.dev710560.app822050.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.mivorio.dev710560.app822050.extra.ACCEPT_HEADER");
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app822050.extra.OVERWRITE", false);
        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev710560.app822050.extra.UNACCEPTABLE_MIME_TYPES");

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", fromUri, toPath, getString(R.string.download_failed, fromUri), autoPlay);
            return;
        }

        final File file = new File(toPath);

        if (!overwrite && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, null, autoPlay);
            return;
        }

        final File partFile = new File(toPath + ".part");
        runningUri = fromUri;
        cancelled = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", fromUri, toPath, getString(R.string.download_http_error, code, fromUri), autoPlay);
                return;
            }

            String contentType = connection.getContentType();
            contentType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);

            if (unacceptable != null && unacceptable.contains(contentType)) {
                broadcast("ERROR", fromUri, toPath, getString(R.string.download_refused, contentType, fromUri), autoPlay);
                return;
            }

            broadcast("DOWNLOADING", fromUri, toPath, null, autoPlay);
            partFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", fromUri, toPath, null, autoPlay);
                return;
            }

            if (file.exists()) {
                file.delete();
            }

            if (!partFile.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_write_file, toPath));
            }

            broadcast("DOWNLOADED", fromUri, toPath, null, autoPlay);
        } catch (IOException e) {
            partFile.delete();
            broadcast("ERROR", fromUri, toPath, getString(R.string.download_failed, fromUri) + ": " + e.getMessage(), autoPlay);
        } finally {
            runningUri = null;

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, String fromUri, String toPath, String errorMessage, boolean autoPlay) {
        Intent msg = new Intent("com.mivorio.dev710560.app822050.FileDownloader.broadcast." + what);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.FROM_URI", fromUri);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.TO_PATH", toPath);
        msg.putExtra("com.mivorio.dev710560.app822050.extra.AUTOPLAY", autoPlay);

        if (errorMessage != null) {
            msg.putExtra("com.mivorio.dev710560.app822050.extra.ERROR_MESSAGE", errorMessage);
        }

        sendBroadcast(msg);
    }
}
