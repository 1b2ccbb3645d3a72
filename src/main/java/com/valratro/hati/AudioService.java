/*
 * Plays one playlist through a single MediaPlayer, loading each track asynchronously from the
 * app's assets, a local file, the download cache's file for its URI, or the network. A screen
 * hands over the playlist through the binder, then sends started intents. prepare resets the
 * player, sets the source and starts the track in onPrepared; completion moves to the next track
 * or stops. Every state change passes through setState, which updates the playlist, broadcasts
 * STATE_CHANGED and runs the once-a-second position ticker only while Playing.
 */
package com.valratro.hati;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed. Bound clients read and set its state; started
 * intents carry the play, pause, stop, next and previous actions. Changes are broadcast. Main thread only.
 */
public class AudioService extends Service {

    private static final String ACTION = "com.valratro.hati.audio.action.";
    private static final String BROADCAST = "com.valratro.hati.broadcast.";
    private static final String EXTRA = "com.valratro.hati.extra.";

    /**
     * Bound to the main looper, so ticks run on the same thread as the player callbacks and intent
     * handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Broadcasts the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
            // Reposts itself, and setState removes it on every change, so at most one tick is
            // pending.
            handler.postDelayed(this, 1000);
        }
    };
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private int startPosition;
    /** Where the track being prepared starts. */
    private int preparedSeek;
    /** The track the player holds: the screens move the playlist's current index before they ask for another. */
    private AudioItem preparedItem;
    private boolean streaming;
    private boolean fromCache;
    private boolean autoResume;

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onCompletion());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance the playlist.
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            return true;
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Stop and pause are checked before the playlist test, so they work even before a playlist
        // is handed over.
        if (getStopAction().equals(action)) {
            stop();
        } else if (getPauseAction().equals(action)) {
            // A pause is ignored unless a track is playing, for example while a track is still
            // preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(getPosition());
            }
        } else if (playlist == null) {
            return START_NOT_STICKY; // nothing to play before a screen hands over its playlist
        } else if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getNextAction().equals(action)) {
            // Nothing changes when moveToNext returns false.
            if (playlist.moveToNext(AdvanceType.MANUAL)) {
                prepare(playlist.getCurrentIndex(), -1);
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist.moveToPrevious()) {
                prepare(playlist.getCurrentIndex(), -1);
            }
        }
        // Not sticky: after killing the service, the system does not recreate it with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed before the release, so no tick reads the position of a released
        // player.
        handler.removeCallbacks(positionTicker);
        player.release();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setCurrentIndex(int index) {
        playlist.setCurrentIndex(index);
    }

    int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    String getPlaylistId() {
        return playlist != null ? playlist.getId() : "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    void setStartPosition(int ms) {
        startPosition = ms;
    }

    /** 0 for the audio lists, 2 for the podcast screens; echoed in STATE_CHANGED. */
    void setPlayerType(int type) {
        playerType = type;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isIdle() {
        return getCurrentItem() == null;
    }

    /**
     * Preparing does not count, so duration and position read -1 until onPrepared starts the
     * track.
     */
    boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    boolean isStreaming() {
        return isPrepared() && streaming;
    }

    boolean isPlayingFromCache() {
        return isPrepared() && fromCache;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Empty while stopped, even when the playlist still has a current item.
        return item != null && !isStopped() ? item.getTitle() : "";
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        playlist.setRepeatMode(mode);
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    private void play(Intent intent) {
        // Without TRACK_INDEX the current track is played, and a current index of -1 becomes 0.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // Resuming the paused track restarts the prepared player instead of reloading it, and
        // SEEK_TO, when given, moves it first.
        if (isPaused() && AudioItem.isSame(preparedItem, playlist.getItem(index))) {
            if (seek >= 0) {
                player.seekTo(seek);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index, seek);
        }
    }

    /** Loads the track and starts it once prepared, at seek when it is not -1, else at the start position. */
    private void prepare(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // A null item leaves the state and the player unchanged.
            return;
        }
        playlist.setCurrentIndex(index);
        preparedItem = item;
        // startPosition applies once: after setStartPosition(30000), the next track loaded without
        // SEEK_TO starts at 30 s and the one after it at 0.
        preparedSeek = seek >= 0 ? seek : startPosition;
        startPosition = 0;
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        String uri = item.getUri();
        // reset puts the player back in its idle state, the only state in which setDataSource is
        // allowed.
        player.reset();
        streaming = false;
        fromCache = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // An empty folder means the URI is itself the asset path; otherwise the path is
                // folder/uri.
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? uri : folder + "/" + uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(uri);
            } else {
                // The file name comes from AudioCacheMap.getTempPath, the cache's own naming rule,
                // so a finished download plays from disk and anything else is streamed.
                File cached = new File(new AudioCacheMap().getTempPath(uri));
                fromCache = cached.exists();
                streaming = !fromCache;
                player.setDataSource(fromCache ? cached.getPath() : uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void onPrepared() {
        // A seek of 0 is skipped because the track starts there anyway.
        if (preparedSeek > 0) {
            player.seekTo(preparedSeek);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void onCompletion() {
        // An automatic advance; when it finds no next track, the player stops.
        if (playlist.moveToNext(AdvanceType.AUTOMATIC)) {
            prepare(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    private void fail() {
        AudioItem item = getCurrentItem();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_message, item != null ? item.getTitle() : "")));
    }

    private void stop() {
        // reset drops the loaded track, so a later play must prepare it again.
        player.reset();
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
        // Any pending tick is cancelled first, so ticking runs only in the Playing state and never
        // twice at once.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
    }

    private void broadcastPosition(int ms) {
        AudioItem item = getCurrentItem();
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms)
                .putExtra(EXTRA + "FILE", item != null ? item.getUri() : ""));
    }

    private void send(Intent intent) {
        // The default category and the package limit each broadcast to receivers in this app.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
