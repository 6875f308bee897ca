/*
 * Downloads one URL per job on the IntentService worker thread and reports each stage by local
 * broadcast. onHandleIntent decides whether to fetch, then checks the response code and content
 * type, and only then lets copy stream the body to disk. After the connection is closed it deletes
 * the file on error or cancellation and sends exactly one final broadcast. The cancelled flag is
 * the only state shared between threads: onDestroy sets it on the main thread and copy polls it
 * between reads.
 */
package com.belvotor.kangenbandlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH with HttpURLConnection. Broadcasts DOWNLOADING, PROGRESS now and
 * then, and DOWNLOADED, or ERROR (with ERROR_MESSAGE) or CANCELLED, after which the partial file
 * is gone. Every broadcast carries the extras of the start intent, FROM_URI and TO_PATH among them.
 * Stopping the service ends a running transfer.
 */
public class FileDownloader extends IntentService {
    /**
     * Milliseconds between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Volatile so the worker thread sees the write made by onDestroy; it is never reset, so it
     * holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast for action that carries the extras of the start intent; its own extras go on top.
     */
    static Intent result(Intent startIntent, String action) {
        // putExtras copies the start intent's extras; extras put after this call overwrite copied
        // ones with the same key.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH"));
        // Without OVERWRITE, an existing file is reported as DOWNLOADED at once, with no
        // DOWNLOADING broadcast and no request, whatever the file holds.
        if (!intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.OVERWRITE", false) && file.exists()) {
            broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADING"));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so connection failures surface here as
            // IOException.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belvotor.kangenbandlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Any code outside 2xx fails; for example, 404 gives the message "HTTP 404 for "
            // followed by the URI.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + fromUri;
            } else if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    // A prefix match, so a listed type such as text/html also rejects "text/html;
                    // charset=utf-8".
                    if (contentType.startsWith(type)) {
                        error = "Unacceptable content type " + contentType + " for " + fromUri;
                    }
                }
            }
            if (error == null) {
                // copy runs only when both checks pass, so a rejected response never creates or
                // truncates the file.
                copy(intent, connection, file);
            }
        } catch (IOException e) {
            // Also catches failures inside copy, such as a connection dropped midway.
            error = e.toString();
        } finally {
            if (connection != null) {
                // Disconnects in finally so the connection is released on every path.
                connection.disconnect();
            }
        }
        if (error != null || this.cancelled) {
            // Runs even when copy never started, so with OVERWRITE set, a file that already
            // existed is removed too.
            file.delete();
        }
        // An error is reported in preference to a cancellation when both apply.
        if (error != null) {
            broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.ERROR").putExtra("com.belvotor.kangenbandlengkap.extra.ERROR_MESSAGE", error));
        } else if (this.cancelled) {
            broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.CANCELLED"));
        } else {
            broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADED"));
        }
    }

    /**
     * Writes the body to file until it ends or the service is stopped.
     */
    private void copy(Intent intent, HttpURLConnection connection, File file) throws IOException {
        // getContentLength gives -1 when the server sends no length, and that value goes into
        // TOTAL_BYTES as is.
        long total = connection.getContentLength();
        long written = 0;
        // Starting at 0 means the first chunk always sends PROGRESS, since the current time is far
        // more than 500 ms past zero.
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // The flag is checked after each read, so once it is set the chunk just read is not
            // written; a read that is blocking is not interrupted by it.
            for (int count = in.read(buffer); count != -1 && !this.cancelled; count = in.read(buffer)) {
                out.write(buffer, 0, count);
                written += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    // Both extras are longs; for example, after two full buffers of a 100000-byte
                    // body, PROGRESS_BYTES is 16384 and TOTAL_BYTES is 100000.
                    broadcast(result(intent, "com.belvotor.kangenbandlengkap.FileDownloader.broadcast.PROGRESS").putExtra("com.belvotor.kangenbandlengkap.extra.PROGRESS_BYTES", written).putExtra("com.belvotor.kangenbandlengkap.extra.TOTAL_BYTES", total));
                }
            }
        }
    }
}
