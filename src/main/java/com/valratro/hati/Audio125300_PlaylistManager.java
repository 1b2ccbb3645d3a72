/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a broadcast limited to this app's package. LOAD reads a file through PlaylistFile and
 * publishes the result in a static current playlist. EXPAND builds a new playlist from that
 * current playlist plus four string-array resources through PlaylistBuilder, and can then save it.
 * SAVE writes the current playlist to a file. Progress is kept as a PlaylistStatus in a field and
 * mirrored into private shared preferences, so the static helpers can read it from other
 * components. CANCEL is acted on in onStartCommand by raising a flag and marking the running tasks
 * cancelled.
 */
package com.valratro.hati;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125300_PlaylistManager extends IntentService {

    /* 
     * Actions of the Intents handled by the service.
     */
    public static final class Action {
        public static final String LOAD = "com.valratro.hati.Audio125300.PlaylistManager.action.LOAD";
        public static final String SAVE = "com.valratro.hati.Audio125300.PlaylistManager.action.SAVE";
        public static final String EXPAND = "com.valratro.hati.Audio125300.PlaylistManager.action.EXPAND";
        public static final String CANCEL = "com.valratro.hati.Audio125300.PlaylistManager.action.CANCEL";
    }

    /*
     * These constants are used to identify intents to be broadcast to
     * clients.
     */
    public static final class Broadcast {
        public static final String PLAYLIST_LOADED = "com.valratro.hati.Audio125300.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_SAVED = "com.valratro.hati.Audio125300.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_NOT_LOADED = "com.valratro.hati.Audio125300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.valratro.hati.Audio125300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = "com.valratro.hati.Audio125300.PlaylistManager.broadcast.ERROR";
    }

    /*
     * Keys of the extra data in incoming and broadcast Intents.
     */
    public static final class Extra {
        public static final String FILES_RES_ID = "com.valratro.hati.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.valratro.hati.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.valratro.hati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.valratro.hati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String PLAYLIST_ID = "com.valratro.hati.PlaylistManager.extra.PLAYLIST_ID";
        public static final String FILENAME = "com.valratro.hati.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "com.valratro.hati.PlaylistManager.extra.STATUS";
        public static final String MAX_AGE_MILLISECS = "com.valratro.hati.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.valratro.hati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * The last status set by this instance. It is volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread, and broadcastError
     * reads it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so every later LOAD or
     * EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest load or save, so the main thread can mark it cancelled
     * from onStartCommand or onDestroy.
     */
    private volatile PlaylistFile persister;
    /**
     * Holds the builder of the latest expansion, so the main thread can cancel it while it runs.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Static so that it outlives the service instance, which an IntentService stops once its queue
     * is empty. It is assigned before each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, so
     * receivers read the new playlist from it.
     */
    private static Playlist currentPlaylist;

    /*
     * These static methods get or set the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status that setStatus stores under the same preferences name and key. It returns
     * UNKNOWN when the key is absent, and valueOf accepts the stored value because setStatus
     * always writes an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.valratro.hati.Audio125300.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(status);
            }
        }
        return value;
    }

    public Audio125300_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio125300_PlaylistManager");
    }

    /* 
     * Loads a playlist from an internal file and turns the file into
     * an instance of the Playlist class.  A stale file is not turned into
     * a playlist; the status is set to STALE instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // The result stays null when the file is stale, missing or unreadable, or when the
        // persister reports that it was cancelled or failed. In that last case no status is set
        // here, so the caller's LOADING remains.
        Playlist result = null;
        persister = new PlaylistFile();
        if (persister != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
				persister.load(this, filename);
                if (!persister.isCancelled() && !persister.hasFailed()) {
                    long playlistAge = now - persister.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future counts as stale. Example: with the one-day default of 86,400,000 ms
                    // and a file saved 90,000,000 ms ago, the age exceeds the limit, so the status
                    // becomes STALE and null is returned.
                    if (maxAgeInMilliseconds > 0 && 
                        (playlistAge < 0 || playlistAge > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = persister.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /*
     * Saves a Playlist object to file, sends a broadcast, and updates
     * the state of the service.  The PLAYLIST_SAVED broadcast Intent contains 
     * the playlist filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well as by the SAVE branch, so the EXPAND path also reports
            // SAVING while it writes.
            setStatus(PlaylistStatus.SAVING);
            persister = new PlaylistFile(p);
            if (persister == null) {
                return;
            }
            try {
                persister.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Limiting the intent to this package keeps the broadcast inside the app.
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra(Extra.FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on invalid input and on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
        // The field is updated first, so a broadcastError that follows sends this value.
        status = value;
        SharedPreferences prefs = getSharedPreferences(
            "com.valratro.hati.Audio125300.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit() writes synchronously, so a readStatus from another component right
                // after this sees the new value. It blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status before calling this. The filename
     * and playlistId extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion counts as loading here and as saving in isSaving, so callers that ask
        // either question treat EXPANDING as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && persister != null) {
            if (persister.isPending() || persister.isRunning()) {
                persister.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                long maxAgeInMilliseconds = 
                    intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // The loaded result is used only if neither the service flag nor either task
                    // reports cancellation. Otherwise the load ends as CANCELLED_LOADING.
                    if (!cancelled && 
                        (persister == null || !persister.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.setPackage(getPackageName());
                                // The current playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(Extra.FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.setPackage(getPackageName());
                            // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the persister failed without
                            // throwing.
                            broadcastIntent.putExtra(Extra.STATUS, status.name());
                            broadcastIntent.putExtra(Extra.FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }	
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // This is reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Action.EXPAND.equals(action)) {
                // EXPANDING is set before checking for a current playlist, so a failed expansion
                // still passes through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each id must name a string-array resource. When its extra is absent the id
                    // is 0, for which getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extra.FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it, ending in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked before building, so a CANCEL that arrived earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }	
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the id, title, description, repeat mode,
                                // playlist mode and category of the current one. Only its tracks
                                // come from the four resource arrays.
                                expandedPlaylist = expander.withDescription(playlist.getDescription())
                                    .setRepeatMode(playlist.getRepeatMode())
                                    .setPlaylistMode(playlist.getPlaylistMode())
                                    .withCategory(playlist.getCategory())
                                    .withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are checked in order: a cancelled builder wins, then a null result
                    // counts as an error unless the service flag was set (that case was already
                    // broadcast above), and only then is success reported.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.setPackage(getPackageName());
                            // The expanded playlist replaces the current one before the broadcast,
                            // for the same reason as in LOAD.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so receivers get
                        // PLAYLIST_SAVED or ERROR as a separate, later broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(Extra.FILENAME);
                // The current playlist is saved as it is, which may be null if nothing has been
                // loaded or expanded yet.
                savePlaylist(playlist, filename);
            }
            else if (Action.CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (persister != null) {
                    // The persister is marked by setting its state directly, as onDestroy also
                    // does.
                    persister.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service. The CANCEL intent is still passed to super below, and
                // its handler branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
