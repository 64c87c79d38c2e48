/*
 * Downloads one URL per request on the IntentService worker thread, handling one request at a
 * time. It writes the body to the requested path and reports each stage as a local broadcast.
 * onHandleIntent reads the request's extras and sends DOWNLOADING, then checks the HTTP status and
 * content type. It copies the body, sending PROGRESS after each chunk, and then sends DOWNLOADED;
 * on any IOException it deletes the file and sends ERROR instead. broadcast copies the request's
 * extras onto every answer, so receivers can match an answer to its request.
 */
package com.zendero.faredsong;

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
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread. Every broadcast it sends carries the
 * request's extras, since AudioCacheService and AudioCacheUpdater read them back.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Request extras are copied first and the event's own extras second, so an event extra with
     * the same key replaces the request's.
     */
    private void broadcast(Intent request, String event, Intent extras) {
        Intent intent = new Intent("com.zendero.faredsong.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.zendero.faredsong.extra.FROM_URI");
        String acceptHeader = intent.getStringExtra("com.zendero.faredsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.zendero.faredsong.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(intent.getStringExtra("com.zendero.faredsong.extra.TO_PATH"));
        broadcast(intent, "DOWNLOADING", new Intent());
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                // Any code but 200, such as 206 or 404, goes to the ERROR path before the output
                // file is opened.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup, so the list's entries must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // This is -1 when the server sends no length, and receivers get that value as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // PROGRESS goes out after every chunk with the running total. If each read fills
                // the buffer, a 40000-byte body gives three broadcasts: 16384, 32768 and 40000.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra("com.zendero.faredsong.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.zendero.faredsong.extra.TOTAL_BYTES", totalBytes));
                }
            }
            broadcast(intent, "DOWNLOADED", new Intent());
        } catch (IOException e) {
            // a part of a file must not pass for a cached one
            file.delete();
            broadcast(intent, "ERROR", new Intent()
                    .putExtra("com.zendero.faredsong.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
