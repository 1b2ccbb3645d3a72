/*
 * Runs playlist work on the single worker thread of an IntentService, one queued intent at a time,
 * for four actions: LOAD reads a playlist file, EXPAND adds tracks from string-array resources,
 * SAVE writes the playlist to a file, and CANCEL stops the work. The static current playlist
 * carries data between these intents: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 * Every status change is written to a private SharedPreferences file, so the static helpers can
 * report progress to any component holding a context. Each result is sent as a broadcast limited
 * to this app's package.
 */
package com.valratro.hati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService is responsible for loading, expanding, and saving
 * the current Playlist in the background and broadcasts the results back
 * to the rest of the application.
 */
public class Audio132600_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives one service instance and is shared by every later LOAD,
     * EXPAND and SAVE intent in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
     * worker thread is running it.
     */
    private volatile PlaylistFile fileTask;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass becomes the name of the worker thread.
     */
    public Audio132600_PlaylistManager() {
        super("Audio132600_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio132600_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Returns the parsed playlist only when the load succeeds and the file is young enough, and
     * returns null otherwise. A missing file gives NOT_FOUND and an IOException gives
     * ERROR_LOADING. A cancelled or failed load that throws nothing leaves the status as the
     * caller set it, which is LOADING on the LOAD path.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMillis) {
        Playlist playlist = null;
        fileTask = new PlaylistFile();

        if (fileTask != null) {
            try {
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Example with the default maximum of 86,400,000 ms: a file stamped 25 hours
                    // ago has an age of 90,000,000 ms, which is above the maximum, so it is STALE.
                    // A timestamp in the future gives a negative age and is also STALE.
                    long fileAge = now - fileTask.timestamp;
                    // A maximum age of zero or less means any age is accepted.
                    if (maxAgeInMillis > 0
                            &&
                            (fileAge < 0 || fileAge > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as a status here rather than thrown, so the caller
                // sends PLAYLIST_NOT_LOADED instead of an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the last status that setStatus committed, from any component. It returns UNKNOWN when
     * no status has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get preferences for our shared data file.
        SharedPreferences preferences =
                context.getSharedPreferences("com.valratro.hati.Audio132600.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            // setStatus stores the enum's name(), so valueOf turns it back into the same constant.
            status =
                PlaylistStatus.valueOf(
                    preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new PlaylistFile(playlist);

            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                // The status becomes SAVED only after save returns, so an IOException leaves it at
                // SAVING until the error path below overwrites it.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast information about the playlist saved.
                Intent intent = new Intent();
                intent.setAction(
                    "com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(getPackageName());
                intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME",
                    filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for a save that threw, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the shared data file.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this service's own broadcasts, and the preference is for readStatus in
        // other components. commit is synchronous, so a readStatus called right after this method
        // returns sees the new value.
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences("com.valratro.hati.Audio132600.PlaylistManager",
                    Context.MODE_PRIVATE);

        // If the preferences are available...
        if (preferences != null) {
            // and the preferences editor is available...
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // write the status..
                editor.putString("STATUS",
                    status.name());

                // and commit the change synchronously.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with whichever identifiers are not null. Every caller sets the
     * status just before calling this, so the STATUS extra names the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast information about the error.
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.Audio132600.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.STATUS",
            status.name());

        if (filename != null) {
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * True only while an EXPAND intent is being handled.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well as LOADING itself.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well as SAVING itself.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If there is a filetask and we started saving it, then allow it
        // to finish so we don't mess up any data.
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (fileTask.isPending() || fileTask.isRunning())) {
            // A file task that is pending or running is cancelled only when the status is not
            // SAVING, so a save in progress can finish writing. The expander is cancelled whenever
            // it is pending or running.
            fileTask.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // This block handles the logic for all the intents that we accept
        // and broadcasts messages when the results are available.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valratro.hati.Audio132600.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    "com.valratro.hati.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is one day; a caller can pass zero or less to
                // accept any age.
                long maxAgeInMillis =
                    intent.getLongExtra(
                        "com.valratro.hati.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A result counts as cancelled if the CANCEL flag is set, if the file task was
                    // marked cancelled, or if an expander left over from an EXPAND was cancelled.
                    // Any of these gives CANCELLED_LOADING instead of a result broadcast.
                    if (!cancelled
                            &&
                            (fileTask == null || !fileTask.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // Broadcast information the playlist loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    "com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                                broadcastIntent.setPackage(getPackageName());
                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver that calls getCurrentPlaylist gets the one just
                                // loaded.
                                Audio132600_PlaylistManager.setCurrentPlaylist(
                                    playlist);
                                broadcastIntent.putExtra(
                                    "com.valratro.hati.PlaylistManager.extra.FILENAME",
                                    filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast information about the playlist not
                            // loaded.  This broadcast is different from the
                            // error receiver broadcast because it is a more
                            // expected "not found" situation.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.setPackage(getPackageName());
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND, or
                            // LOADING when the task failed without throwing.
                            broadcastIntent.putExtra(
                                "com.valratro.hati.PlaylistManager.extra.STATUS",
                                this.status.name());
                            broadcastIntent.putExtra(
                                "com.valratro.hati.PlaylistManager.extra.FILENAME",
                                filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.valratro.hati.Audio132600.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND, and with none it
                // ends in ERROR_EXPANDING with no identifiers.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist =
                    Audio132600_PlaylistManager.getCurrentPlaylist();
                String filename = null;

                if (playlist != null) {
                    String id = playlist.getId();
                    // Each resource ID defaults to 0 when its extra is absent.
                    int mediaUrlsResId =
                        intent.getIntExtra(
                            "com.valratro.hati.PlaylistManager.extra.FILES_RES_ID", 0);
                    int mediaTitlesResId =
                        intent.getIntExtra(
                            "com.valratro.hati.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int mediaDescriptionsResId =
                        intent.getIntExtra(
                            "com.valratro.hati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mediaTypesResId =
                        intent.getIntExtra(
                            "com.valratro.hati.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename =
                        intent.getStringExtra(
                            "com.valratro.hati.PlaylistManager.extra.FILENAME");

                    // Saving after expansion needs the boolean extra to be true and the filename
                    // not to be empty. A null filename still passes this test and is then rejected
                    // by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(
                            "com.valratro.hati.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL that arrived earlier is reported here, and the playlist is set to
                    // null so none of the later branches sends a success broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new PlaylistBuilder(
                                    playlist.getId(), playlist.getTitle());

                                if (expander != null) {
                                    String[] urls =
                                        resources.getStringArray(mediaUrlsResId);
                                    String[] titles =
                                        resources.getStringArray(
                                            mediaTitlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(
                                            mediaDescriptionsResId);
                                    String[] types =
                                        resources.getStringArray(mediaTypesResId);
                                    // The builder copies the playlist's fields and existing
                                    // tracks, then appends tracks built from the four parallel
                                    // resource arrays. The result is a new playlist with the same
                                    // ID and title.
                                    playlist = expander.withDescription(playlist.getDescription())
                                        .withUrl(playlist.getUrl())
                                        .withPublishedDate(playlist.getPublishedDate())
                                        .withTracks(playlist.getTracks())
                                        .withTracks(urls, titles, descriptions, types)
                                        .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during build, which is
                    // checked before any success is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast information about the playlist expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            broadcastIntent.setPackage(getPackageName());
                            // The expanded playlist replaces the current one, so a later SAVE or
                            // EXPAND works on it.
                            Audio132600_PlaylistManager.setCurrentPlaylist(
                                playlist);
                            broadcastIntent.putExtra(
                                "com.valratro.hati.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // This runs on the same worker thread, so the save finishes before the
                            // next queued intent starts.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // When cancelled is set, the cancel branch above has already set the
                        // status and sent the broadcast, so no second error is sent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valratro.hati.Audio132600.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist checks that the current playlist and the filename are not null and
                // sets the status again.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio132600_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra("com.valratro.hati.PlaylistManager.extra.FILENAME"));
            } else if ("com.valratro.hati.Audio132600.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the task the worker thread is running now instead of waiting behind it.
            if ("com.valratro.hati.Audio132600.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any task still pending or
                // running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent, which
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
