/*
 * Downloads one URL to a file path per start intent on the IntentService worker thread and reports
 * each outcome as a broadcast. onStartCommand runs on the main thread before an intent is queued,
 * so a CANCEL intent can raise the shared volatile cancelled flag while onHandleIntent is still
 * copying bytes. The copy loop checks that flag before each read; a flagged or failed download has
 * its file deleted. Every broadcast carries the URI and target path, so receivers can match it to
 * the request.
 */
package com.albelia.dragonballsuper.tonesoffline;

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
 * Downloads FROM_URI to TO_PATH over HTTP(S) and reports by broadcast. The CANCEL action is handled
 * on the main thread, so it reaches a download that is running; the partial file is removed.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.albelia.dragonballsuper.tonesoffline.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Set to the URI being copied only while onHandleIntent runs; CANCEL is matched against it, so
     * a cancel for any other URI, or one sent when nothing is running, has no effect.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not when the queue reaches
        // it, which is why a cancel can stop the download that is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent drops it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents already did their work in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(path);
        // Without OVERWRITE an existing file is reported as an error and left in place, since this
        // return comes before any delete.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendBroadcast(broadcast(BROADCAST_ERROR, uri, path).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.file_exists, path)));
            return;
        }
        downloadingUri = uri;
        // Cleared per download so that a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, becomes an IOException and is handled
            // by the catch below like a network failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            String type = connection.getContentType();
            // Only the bare MIME type is compared, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing Content-Type becomes "", which is refused only if the list
            // holds "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            // DOWNLOADING goes out only after the status and type checks pass, so receivers never
            // see it for a refused response.
            sendBroadcast(broadcast(BROADCAST_DOWNLOADING, uri, path));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                // effect within one buffer.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download deletes the partial file and sends CANCELLED instead of
            // DOWNLOADED.
            if (cancelled) {
                target.delete();
                sendBroadcast(broadcast(BROADCAST_CANCELLED, uri, path));
            } else {
                sendBroadcast(broadcast(BROADCAST_DOWNLOADED, uri, path)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException e) {
            // With OVERWRITE on, a failure also deletes the file that was at the path before the
            // download began.
            target.delete();
            sendBroadcast(broadcast(BROADCAST_ERROR, uri, path).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            // Cleared so that a later cancel for this URI is not matched against a finished
            // download.
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * CATEGORY_DEFAULT is added to each broadcast, and the URI and path extras are always set.
     */
    private static Intent broadcast(String action, String uri, String path) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        return intent;
    }
}
