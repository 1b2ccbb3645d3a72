/*
 * Downloads run on the IntentService's single worker thread, one start intent after another: the
 * URI is fetched into a .part file, renamed to the target path on success, and each step is
 * broadcast as DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A cancel intent is seen
 * twice. On the main thread, onStartCommand marks its URI in the shared cancelled set at once.
 * Later, in its turn in the queue, onHandleIntent clears that mark. The read loop in fetch()
 * checks the set between chunks.
 */
package com.valratro.hati;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Downloads a URI into a file, one start intent after another, and reports each step by broadcast. */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.valratro.hati.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.valratro.hati.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valratro.hati.extra.";
    private static final int PROGRESS_STEP = 64 * 1024;

    // URIs whose cancellation was asked for (on the main thread) and not yet acted on (on the worker thread)
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent() is busy with the running download
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marking the URI here, before the queue reaches this intent, lets fetch() stop a
            // download already under way and lets downloads of it queued ahead of the cancel be
            // skipped.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is still queued, so onHandleIntent() later clears the mark. Without
        // that, a cancel for a URI with nothing queued would stay in the set and stop a later
        // download of it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads of the URI queued before this cancel have acted on it by now
            cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        if (cancelled.remove(uri)) {
            sendBroadcast(broadcast("CANCELLED", uri, path));
            return;
        }
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !new File(path).exists()) {
            sendBroadcast(broadcast("DOWNLOADING", uri, path));
            // Bytes go to the path plus .part, and only a copy whose read loop ran to the end is
            // renamed to the path. Each failure branch deletes the part file.
            File part = new File(path + ".part");
            try {
                if (!fetch(intent, uri, path, part)) {
                    part.delete();
                    sendBroadcast(broadcast("CANCELLED", uri, path));
                    return;
                }
            } catch (IOException e) {
                part.delete();
                Intent error = broadcast("ERROR", uri, path);
                error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
                sendBroadcast(error);
                return;
            }
        }
        Intent done = broadcast("DOWNLOADED", uri, path);
        done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        sendBroadcast(done);
    }

    /** Copies the reply into part and renames it to path; false when cancelled midway. */
    private boolean fetch(Intent intent, String uri, String path, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; the list must hold bare lower-case types to match. With no
                // header or no list, the check is skipped.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }
            long total = connection.getContentLength();
            long read = 0;
            long reported = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked before each chunk is written. Returning false still closes both
                    // streams and disconnects; the caller then deletes the part file and
                    // broadcasts CANCELLED.
                    if (cancelled.remove(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // Throttles PROGRESS to one broadcast per 64 KiB. With full 8192-byte reads,
                    // read reaches 65536 after eight reads, a broadcast goes out and reported
                    // becomes 65536; the next goes out at 131072.
                    if (read - reported >= PROGRESS_STEP) {
                        broadcastProgress(uri, path, read, total);
                        reported = read;
                    }
                }
            }
            broadcastProgress(uri, path, read, total);
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(new File(path))) {
            throw new IOException("Could not rename " + part.getName());
        }
        return true;
    }

    private void broadcastProgress(String uri, String path, long read, long total) {
        Intent progress = broadcast("PROGRESS", uri, path);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
        if (total >= 0) {
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        sendBroadcast(progress);
    }

    private Intent broadcast(String name, String uri, String path) {
        // The action is the prefix plus the name, such as PROGRESS. setPackage keeps delivery to
        // this app's own receivers, and FROM_URI and TO_PATH tell a receiver which download the
        // broadcast is about.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        return intent;
    }
}
