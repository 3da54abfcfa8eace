/*
 * Downloads one address to one file at a time on the IntentService worker thread and reports each
 * step as a local broadcast: DOWNLOADING once the checks pass, PROGRESS every 64 KiB, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent is seen twice. onStartCommand records its
 * address on the main thread at once, and the copy loop checks that record between reads. The same
 * intent later passes through onHandleIntent in queue order and clears the address. Every
 * broadcast echoes the request's source, destination and cache file name so that receivers can
 * match it to their entry.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on the IntentService worker thread, and
 * reports each step as a local broadcast. CANCEL acts in onStartCommand on the main thread, so it
 * reaches a running download as well as one still queued.
 */
public class FileDownloader extends IntentService {
    // A PROGRESS broadcast goes out each time this many more bytes have arrived
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Addresses whose downloads are cancelled. The CANCEL intent itself also passes through the
     * queue and clears its address there, so only downloads queued before it are stopped.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, before any intent reaches onHandleIntent, and used for every broadcast sent
     * from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the address is marked even while the worker
        // thread is busy copying that same address.
        if (intent != null && "com.example.iamyoustraykids.musickpop.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // super queues every intent, CANCEL included, which is why CANCEL also arrives in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI");
        if ("com.example.iamyoustraykids.musickpop.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this intent has met the cancel by now
            if (fromUri != null) {
                // Clearing the address lets a request for it that is queued after the cancel
                // download normally.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        download(intent, fromUri);
    }

    /**
     * Ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH");
        // Empty strings count as missing, and the request ends with a single ERROR broadcast.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // A request queued before the cancel, but not yet started, ends here without opening a
        // connection.
        if (cancelledUris.contains(fromUri)) {
            broadcastManager.sendBroadcast(newBroadcast(
                    "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast(
                "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADING", request));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException, an IOException, so it lands in the
            // catch below as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.example.iamyoustraykids.musickpop.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code other than 200, for example 206 or 404,
            // ends in ERROR carrying the code and its message.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // The type is checked before the output file is opened, so a rejected response neither
            // creates nor truncates the file.
            if (isUnacceptable(contentType, request.getStringArrayListExtra(
                    "com.example.iamyoustraykids.musickpop.extra.UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the server doesn't tell
            long totalBytes = connection.getContentLength();
            // Bytes written so far; reportedBytes holds the count at the last PROGRESS broadcast.
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes after a read and before the write, so the chunk just read
                // is dropped.
                while ((count = in.read(buffer)) != -1) {
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With full 8192-byte reads the first report goes out after 8 reads (65536
                    // bytes) and the next at 131072. Shorter reads can push a report a little past
                    // the step, and a file under 64 KiB gets no PROGRESS at all.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = progressBytes;
                        Intent progress = newBroadcast(
                                "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.example.iamyoustraykids.musickpop.extra.PROGRESS_BYTES", progressBytes);
                        // May be -1, so receivers can't always compute a fraction.
                        progress.putExtra("com.example.iamyoustraykids.musickpop.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed; whether the delete succeeded is ignored.
                file.delete();
                broadcastManager.sendBroadcast(newBroadcast(
                        "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            Intent downloaded = newBroadcast(
                    "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.DOWNLOADED", request);
            // Only DOWNLOADED carries the autoplay extras.
            passAutoplay(request, downloaded);
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // This covers failures while connecting, reading or writing; any partial file is
            // removed, and deleting a file that was never created does nothing.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit path, including the early returns after a bad response code
                // or content type.
                connection.disconnect();
            }
        }
    }

    // A finished download hands on whether to play it and the intent that plays it
    static void passAutoplay(Intent request, Intent result) {
        // Defaults to false when the request carries no AUTOPLAY extra.
        result.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(
                "com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT");
        // Only copied when present.
        if (autoplayIntent != null) {
            result.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
    }

    // The content type's MIME type (its parameters dropped) is one of the unacceptable ones
    private static boolean isUnacceptable(String contentType, List<String> unacceptableMimeTypes) {
        // With no content type or no list, every response is accepted.
        if (contentType == null || unacceptableMimeTypes == null) {
            return false;
        }
        String mimeType = contentType;
        // For example "Audio/MPEG; charset=x" becomes "Audio/MPEG", which matches "audio/mpeg"
        // because the comparison ignores case.
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
            mimeType = mimeType.substring(0, semicolon);
        }
        mimeType = mimeType.trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    // Every broadcast echoes the request's source, destination and cache file
    private Intent newBroadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI",
                request.getStringExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI"));
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH",
                request.getStringExtra("com.example.iamyoustraykids.musickpop.extra.TO_PATH"));
        // The downloader never uses this value itself; it is only passed back to the receivers.
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.iamyoustraykids.musickpop.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = newBroadcast(
                "com.example.iamyoustraykids.musickpop.FileDownloader.broadcast.ERROR", request);
        // The message is either a fixed text, "HTTP " with the code and message, or the
        // exception's toString.
        broadcastIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
