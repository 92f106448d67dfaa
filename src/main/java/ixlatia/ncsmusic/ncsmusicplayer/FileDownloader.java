/*
 * Downloads on the IntentService worker thread, one queued intent after another, while
 * cancellation crosses threads. onStartCommand on the main thread records a cancelled URI in a
 * volatile field, and the copy loop polls it before each read. Each request checks the HTTP status
 * and an optional list of refused MIME types. It then writes into a .tmp file beside the target
 * and renames it, so the target path only ever receives a finished file. Results carry the source
 * URI and target path so listeners can match them to their request.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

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
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written to TO_PATH + ".tmp"
 * (AudioCacheMap.getTempPath) and renamed once complete. A CANCEL action with the same FROM_URI
 * stops the running download.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST_BASE = "ixlatia.ncsmusic.ncsmusicplayer.FileDownloader.broadcast";
    private static final String EXTRA_FROM_URI = "ixlatia.ncsmusic.ncsmusicplayer.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "ixlatia.ncsmusic.ncsmusicplayer.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "ixlatia.ncsmusic.ncsmusicplayer.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "ixlatia.ncsmusic.ncsmusicplayer.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "ixlatia.ncsmusic.ncsmusicplayer.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "ixlatia.ncsmusic.ncsmusicplayer.extra.UNACCEPTABLE_MIME_TYPES";

    // Written by onStartCommand on the main thread, read by the download on the worker thread.
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded at once rather than queued, so a download already running sees it before
            // its next read.
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File temp = new File(toPath + ".tmp");
        // Cleared at start so a cancel aimed at an earlier request does not stop this one; a
        // cancel for this URI that arrives before its download begins has no effect.
        cancelledUri = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200 goes to the ERROR branch, with the status in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared; for example, "Text/HTML; charset=utf-8" becomes
            // "text/html", so list entries match only in lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(fromUri + ": unacceptable content type " + type);
            }
            // Sent only after the status and type checks pass, so a refused request goes straight
            // to ERROR.
            sendBroadcast(result("DOWNLOADING", fromUri, toPath));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is tested before each read, so a cancel takes effect within one
                // 8192-byte buffer; when the stream ends normally, cancelled stays false.
                while (!(cancelled = fromUri.equals(cancelledUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The streams are closed by now, so the partial temp file can be removed.
            if (cancelled) {
                temp.delete();
                sendBroadcast(result("CANCELLED", fromUri, toPath));
            } else if (temp.renameTo(new File(toPath))) {
                // The request's AUTOPLAY flag is passed through only on DOWNLOADED, defaulting to
                // false.
                sendBroadcast(result("DOWNLOADED", fromUri, toPath)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            } else {
                throw new IOException("Unable to rename " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            // Every IOException lands here, including those thrown above for status, type and
            // rename, as well as a malformed URL. The partial file is deleted, and the exception
            // message goes out with ERROR.
            temp.delete();
            sendBroadcast(result("ERROR", fromUri, toPath).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            // Runs on every path, including cancel and error, so no connection is left open
            // between queued requests.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent result(final String name, final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent(BROADCAST_BASE + "." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        return broadcastIntent;
    }
}
