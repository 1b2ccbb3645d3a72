/*
 * Shows one podcast episode from the current playlist and drives its playback and download through
 * two bound services, an audio player and an audio cache. onStart fetches the playlist, displays
 * the chosen track, binds both services and registers three broadcast receivers. onStop saves the
 * cache and undoes all of that, so the service and receiver fields are only usable between those
 * two calls. showTrack and onPlaybackStateChanged turn service and cache state into the title,
 * date, seek bar, status line and play/pause buttons. playTrack decides whether to play a local or
 * cached file, stream, or start a download, and both the options menu and a context menu on the
 * play controls offer the same actions.
 */
package com.valratro.hati;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast20360_Episode extends SherlockActivity {

    /**
     * Shared by every instance. When false, onCreateContextMenu leaves out the download and
     * download-and-play entries, and onPrepareOptionsMenu stops recomputing the download, cancel
     * and delete items.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Static, so one helper serves all instances; onCreate uses it only to build the up-navigation
     * intent toward the "list" parent.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * View fields are looked up lazily on first use and then cached. onStop clears statusText and
     * seekBar so they are found again after the next start.
     */
    ProgressBar downloadProgress;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Position of this activity in the activity_000_classes array, found in onCreate and used to
     * pick the action bar title; -1 means no entry matched and the app name is used instead.
     */
    int classIndex = -1;
    AudioService audioService;
    AudioCacheService audioCache;
    Playlist playlist;
    /**
     * Index in playlist of the episode on screen, which can differ from the track the audio
     * service is playing. It stays -1 until showTrack accepts an index, and survives recreation
     * under the "Track" key.
     */
    int currentTrack = -1;
    /**
     * audioBound and cacheServiceBound mark a live connection, while audioBinding and cacheBinding
     * below mark a bind request already made. onStart binds only when both flags of a pair are
     * false, and onStop unbinds when either is true.
     */
    boolean audioBound;
    boolean cacheServiceBound;
    private boolean audioBinding;
    private boolean cacheBinding;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShare = false;
    PlayerType playerType = PlayerType.STREAM;
    final Handler handler = new Handler();
    private PlayClickListener playListener = new PlayClickListener(this);
    private PauseClickListener pauseListener = new PauseClickListener(this);
    private ServiceConnection audioConnection = new Podcast20360_Episode$AudioConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * Ticker started by resumeProgress and stopped by pauseProgress; each tick is handed to a
     * TickCallback bound to this activity.
     */
    private ProgressController progressTicker = new ProgressController(new TickCallback(this));
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar whenever the service is
     * playing the displayed track.
     */
    Runnable progressUpdater = new Podcast20360_Episode$ProgressRunnable(this);
    private Podcast20360_Episode$AudioServiceReceiver audioReceiver;
    private Podcast20360_Episode$AudioCacheServiceReceiver cacheReceiver;
    private Podcast20360_Episode$FileDownloaderReceiver downloaderReceiver;

    /**
     * Finds the seek bar once and caches it; callers null-check through this method and then use
     * the seekBar field directly.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for uri and falls back to currentStatus when no cache
     * service is bound or the cache reports NONE. For example, a cache answer of DOWNLOADED wins
     * over a currentStatus of PLAYING, while an unknown uri with currentStatus PLAYING yields
     * PLAYING.
     */
    final DownloadState resolveStatus(String uri, DownloadState currentStatus) {
        DownloadState status = DownloadState.NONE;
        if (audioCache != null) {
            status = audioCache.getStatus(uri);
        }
        if (status == DownloadState.NONE) {
            status = currentStatus;
        }
        return status;
    }

    /**
     * Makes newTrack the displayed episode and fills the detail views from its AudioItem, then
     * brings status, seek bar, menus and buttons in line with the services. Without a playlist, or
     * when the index gives no item, nothing changes and currentTrack keeps its old value. Every
     * view lookup is null-checked, so a layout missing any of these views still works.
     */
    void showTrack(int newTrack) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(newTrack);
            if (track != null) {
                currentTrack = newTrack;
                String title = track.getTitle();
                String description = track.getDescription();
                // artist is never assigned a value in this method, so the artist heading, line and
                // text further down are always hidden.
                String artist = "";
                String dateStr = track.getDate();
                String dateString = "";
                // A parsable date becomes a span relative to now at minute resolution with
                // abbreviated months; an unparsable non-empty string is shown exactly as given; a
                // null or empty date hides the date view.
                if (dateStr != null && dateStr.length() > 0) {
                    Date date = DateParser.parse(dateStr);
                    Date currentTime = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date
                                .getTime(), currentTime.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_ABBREV_RELATIVE)
                                .toString();
                    } else {
                        dateString = dateStr;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // currentTrack is zero-based, so index 2 in a 5-item playlist passes 3 and 5
                    // to the x_of_y string.
                    int displayedTrack = currentTrack + 1;
                    int items = playlist.size();
                    String trackString = getString(R.string.x_of_y, displayedTrack, items);
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Status and saved position come from the cache first, so a partly played episode
                // shows its place even before the audio service is bound.
                updateCacheStatus(track.getUri());
                updateSeekFromCache(track.getUri());
                int duration = track.getDuration();
                boolean durationIsKnown = duration > 0;
                // The item's duration is in seconds and is multiplied by 1000 for the bar, so a
                // 90-second episode gives a maximum of 90000. A duration of 0 or less leaves the
                // previous total text and maximum in place.
                if (durationIsKnown) {
                    setTotalTime(DisplayFormats.formatSeconds(track.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.getDuration() * 1000);
                    }
                }
                updateGotoMenu();
                updateDownloadMenu();
                // These branches mirror onPlaybackStateChanged, but here nothing is written back
                // to the cache; only the display and the ticker are updated.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayButtons(playing);
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        resumeProgress();
                        setStatus(resolveStatus(getCurrentUri(), DownloadState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        pauseProgress();
                        setStatus(DownloadState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        resumeProgress();
                        setStatus(resolveStatus(getCurrentUri(), DownloadState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        // While preparing, "buffering" is shown only for a remote item that has no
                        // cached copy, or when no cache service is bound to ask.
                        resumeProgress();
                        if (playlist != null) {
                            int index = currentTrack;
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() && (audioCache == null || !audioCache.isCached(audioItem.getUri()))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started as well as bound, so by Android's rules it keeps running after this
     * activity unbinds. A new bind is requested only when not already bound; an existing binding
     * refreshes the seek bar at once.
     */
    void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only when its id is absent, so calling this twice for the same id never
     * produces a duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
        if (menu.findItem(menuId) == null) {
            menu.add(ContextMenu.NONE, menuId, ContextMenu.NONE, titleId);
        }
    }

    /**
     * The bar is shown only while progress is below max: 40 of 100 shows it, 100 of 100 hides it,
     * and 0 of 0 also hides it.
     */
    void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reacts to a new player state from the service. Unlike showTrack, the Playing and Stopped
     * cases also persist position and state through savePlaybackState; Playing is saved as
     * STREAMING when the service reports streaming and as PLAYING otherwise.
     */
    void onPlaybackStateChanged(PlaybackState state) {
        updatePlayButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            savePlaybackState(getCurrentUri(), audioService != null && audioService.isStreaming()
                    ? DownloadState.STREAMING : DownloadState.PLAYING);
            updateSeekBar();
            resumeProgress();
            setStatus(resolveStatus(getCurrentUri(), DownloadState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            pauseProgress();
            setStatus(DownloadState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            savePlaybackState(getCurrentUri(), DownloadState.STOPPED);
            resetProgress();
            resumeProgress();
            setStatus(resolveStatus(getCurrentUri(), DownloadState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            resumeProgress();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                if (audioItem != null && audioItem.isRemote() && (audioCache == null || !audioCache.isCached(audioItem.getUri()))) {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Stores state for uri together with the service's position when a service is bound; with no
     * service the position is -1 and only the state is stored. Nothing is written unless there is
     * a uri, a cache service and a playlist.
     */
    private void savePlaybackState(String uri, DownloadState state) {
        if (uri != null && audioCache != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCache.setPositionAndState(uri, position, state);
            } else {
                audioCache.setStatus(uri, state);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display name.
     */
    void setStatus(DownloadState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != DownloadState.STOPPED && state != DownloadState.READY) {
                statusText.setText(state.getDisplayName(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Plays the displayed track by one of three routes. Local files and assets go straight to the
     * audio service. A remote, non-live item needs the cache service: a cached copy is played,
     * otherwise STREAM mode streams it and any other mode starts a download if the cache status
     * allows one. Each route that plays first saves the seek bar position to the cache and passes
     * it as SEEK_TO. A live-stream item that is neither local nor an asset leaves without anything
     * being started.
     */
    void playTrack(PlayerType playerType) {

        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            AudioItem track;
            // The bound service receives this playlist, with auto-resume turned off, before any
            // PLAY intent names a TRACK_INDEX from it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                audioService.setAutoResume(false);
            }
            track = playlist.getItem(currentTrack);
            if (track != null) {
                if (!track.isLocalFile() && !track.isAsset()) {
                    if (!track.getType().isLiveStream() && track.isRemote()) {
                        if (audioCache != null) {
                            if (audioCache.isCached(track.getUri())) {
                                Intent serviceIntent = new Intent("com.valratro.hati.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.valratro.hati.extra.TRACK_INDEX", currentTrack);
                                serviceIntent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                serviceIntent.putExtra("com.valratro.hati.extra.SEEK_TO", pos);
                                audioCache.setPosition(track.getUri(), pos);
                                // Status follows what the service already does with this uri:
                                // STREAMING when it is streaming the same item, otherwise PLAYING
                                // from the cached copy.
                                if (audioService != null
                                        && audioService.getCurrentItem() != null
                                        && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                    setStatus(DownloadState.STREAMING);
                                } else {
                                    setStatus(DownloadState.PLAYING);
                                }
                                startAudioService(serviceIntent);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent serviceIntent = new Intent("com.valratro.hati.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.valratro.hati.extra.TRACK_INDEX", currentTrack);
                                serviceIntent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                serviceIntent.putExtra("com.valratro.hati.extra.SEEK_TO", pos);
                                audioCache.setPosition(track.getUri(), pos);
                                // The reverse of the cached case: PLAYING only when the service
                                // already plays this uri from its cache, otherwise STREAMING.
                                if (audioService != null
                                        && audioService.getCurrentItem() != null
                                        && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
                                    setStatus(DownloadState.PLAYING);
                                } else {
                                    setStatus(DownloadState.STREAMING);
                                }
                                startAudioService(serviceIntent);
                            } else if (isDownloadable(track.getUri())) {
                                String uri = track.getUri();
                                if (uri != null && uri.length() > 0) {
                                    // External storage must be writable first; without it, or when
                                    // the cache refuses to start the download, the user gets a
                                    // long toast and nothing plays.
                                    if (StorageChecker.isWritable()) {
                                        int pos = getSeekPosition();
                                        audioCache.setPosition(track.getUri(), pos);
                                        boolean started = audioCache.download(uri, false, true);
                                        if (!started) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Intent serviceIntent = new Intent("com.valratro.hati.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.valratro.hati.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
                    int pos = getSeekPosition();
                    serviceIntent.putExtra("com.valratro.hati.extra.SEEK_TO", pos);
                    if (audioCache != null) {
                        audioCache.setPosition(track.getUri(), pos);
                    }
                    setStatus(DownloadState.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the surrounding buttons area uses
     * the matching listener: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a cache service and a status outside QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, PAUSED or STREAMING all allow a download. With no cache service the answer
     * is false.
     */
    private boolean isDownloadable(String uri) {
        boolean isDownloadable = false;
        DownloadState status;
        if (audioCache != null) {
            status = audioCache.getStatus(uri);
            isDownloadable = status != DownloadState.QUEUED &&
                    status != DownloadState.DOWNLOADING &&
                    status != DownloadState.DOWNLOADED &&
                    status != DownloadState.PLAYING;
        }
        return isDownloadable;
    }

    /**
     * True when the service's playlist id matches this playlist, whichever track of it the service
     * is on.
     */
    private boolean isPlayingPlaylistTrack() {
        return audioService != null && playlist != null
                && playlist.hasId(audioService.getPlaylistId());
    }

    /**
     * Drives the cancel entries; false when no cache service is bound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean inProgress = false;
        DownloadState status;
        if (audioCache != null) {
            status = audioCache.getStatus(uri);
            inProgress = status == DownloadState.QUEUED || status == DownloadState.DOWNLOADING;
        }
        return inProgress;
    }

    void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Narrower than isPlayingPlaylistTrack: the service must also be on the displayed index.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
                && playlist.hasId(audioService.getPlaylistId())
                && audioService.getTrackIndex() == currentTrack;
    }

    /**
     * A null or empty uri never matches, even though getCurrentUri itself returns the empty string
     * for an invalid index.
     */
    final boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Marks the uri PAUSED in the cache before sending PAUSE, and does nothing unless the service
     * is on the displayed track.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null && isCurrentTrackActive()) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(), DownloadState.PAUSED);
            }
            startService(new Intent("com.valratro.hati.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    final void showStatus(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * The bar's progress is the resume position playTrack sends as SEEK_TO; 0 when the bar cannot
     * be found.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    final void updateCacheStatus(String uri) {
        if (audioCache != null) {
            DownloadState state = audioCache.getStatus(uri);
            setStatus(state);
        }
    }

    /**
     * Returns the empty string rather than null when there is no playlist or currentTrack is out
     * of range, so callers can pass the result on without a null check.
     */
    final String getCurrentUri() {
        String uri = "";
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            uri = playlist.getItem(currentTrack).getUri();
        }
        return uri;
    }

    /**
     * Only a positive saved position moves the bar; 0 leaves whatever the bar showed before.
     */
    final void updateSeekFromCache(String uri) {
        if (audioCache != null) {
            int cachePos = audioCache.getPosition(uri);
            if (cachePos > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachePos);
                setCurrentTime(DisplayFormats.formatTime(cachePos));
            }
        }
    }

    /**
     * The go-to-current-track item is shown only when the service plays this playlist and the
     * playlist's current index differs from the displayed track. The menu is invalidated only when
     * the visibility actually changes.
     */
    final void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean canGoToCurrentTrack = audioService != null && playlist != null
                    && currentTrack != -1 && isPlayingPlaylistTrack()
                    && playlist.getCurrentIndex() != currentTrack;
            if (visible != canGoToCurrentTrack) {
                gotoTrackItem.setVisible(canGoToCurrentTrack);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache status of the displayed
     * track, collecting changes so invalidateOptionsMenu runs at most once. Without a cache
     * service or playlist, all three are hidden.
     */
    final void updateDownloadMenu() {
        boolean menuChanged = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            boolean downloadAvailable = false;
            AudioItem track = playlist.getItem(currentTrack);
            if (track != null) {
                if (track.isRemote() && !audioCache.isCached(uri)) {
                    downloadAvailable = true;
                }
            }
            if (downloadItem != null) {
                boolean enabled = downloadItem.isVisible();
                boolean shouldEnable = downloadAvailable && isDownloadable(uri);
                if (enabled != shouldEnable) {
                    downloadItem.setVisible(shouldEnable);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel is offered only for DOWNLOADING, while onPrepareOptionsMenu also
                // counts QUEUED; whichever of the two runs last decides what the user sees.
                boolean shouldBeVisible = downloadAvailable
                        && audioCache != null
                        && audioCache.getStatus(uri) == DownloadState.DOWNLOADING;
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean enabled = deleteItem.isVisible();
                boolean shouldEnable = audioCache.isCached(getCurrentUri());
                if (enabled != shouldEnable) {
                    deleteItem.setVisible(shouldEnable);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Zeroes the bar and the elapsed-time text; the total time is left as it was.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call instead of using the cached field, and does
     * nothing without a bar or a bound service. When the service is prepared and on the displayed
     * track, the bar takes the service's duration and position; otherwise it shows the cache's
     * saved position, or 0. It then attaches a fresh seek listener and updates the buttons.
     */
    final void updateSeekBar() {
        boolean playing = false;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean listContainsCurrentTrack = playlist != null
                    && playlist.hasId(audioService.getPlaylistId());
            boolean playingCurrentTrack = listContainsCurrentTrack
                    && audioService.getTrackIndex() == currentTrack;
            boolean isActive = audioService.isPrepared() && playingCurrentTrack;
            if (isActive) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(DisplayFormats.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(DisplayFormats.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater runs once, one second later, on the bar's
                    // message queue.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(currentTrack);
                }
                if (audioCache != null && track != null) {
                    int cachePos = audioCache.getPosition(track.getUri());
                    if (cachePos > 0) {
                        seekBar.setProgress(cachePos);
                        setCurrentTime(DisplayFormats.formatTime(cachePos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new Podcast20360_Episode$SeekListener(this));
            // Pause is shown only when the service plays and it is this track; another track
            // playing leaves the play button visible.
            playing = audioService.isPlaying() && playingCurrentTrack;
            updatePlayButtons(playing);
        }
    }

    final void pauseProgress() {
        if (progressTicker != null) {
            progressTicker.stop();
        }
    }

    /**
     * Starts the ticker only once the elapsed-time view has been found by setCurrentTime; before
     * that, this call does nothing.
     */
    final void resumeProgress() {
        if (progressTicker != null && currentTimeText != null) {
            progressTicker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    void showPlayButton() {
        updatePlayButtons(false);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        finish();
    }

    /**
     * Ids 11 to 19 are the entries that onCreateContextMenu adds. Download, download-and-play and
     * delete work with or without a bound cache service by falling back to a service intent that
     * carries the current URI; cancel needs the bound service.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Play uses the preferred play mode, while 14 below always streams.
            case 15:
                playTrack(playerType);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent("com.valratro.hati.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                break;
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which may differ from the displayed one. The bar is zeroed only when
            // the displayed track is the active one.
            case 18:
                if (isPlayingPlaylistTrack()) {
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                audioCache.setPosition(track.getUri(), 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent(
                            "com.valratro.hati.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.valratro.hati.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.valratro.hati.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                break;
            case 11:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent(
                            "com.valratro.hati.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.valratro.hati.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.valratro.hati.extra.AUTOPLAY",
                            true);
                    startService(intent);
                }
                break;
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent(
                            "com.valratro.hati.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.valratro.hati.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                break;
            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sets up the views, context menus and action bar, then picks the track to show from saved
     * state or the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast20360);
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            // A parse failure is swallowed, leaving the status text in the layout's colour.
            try {
                status.setTextColor(Color.parseColor("#bebebe"));
            } catch (IllegalArgumentException exc) {
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Scans activity_000_classes for an entry whose package-qualified name equals
        // com.valratro.hati.Podcast20360. If getPackageName() is com.valratro.hati and
        // "Podcast20360" is the third entry, classIndex becomes 2; no match leaves -1.
        if (classIndex == -1) {
            int classesId = R.array.activity_000_classes;
            int classesIds[] = {
                    classesId
            };
            for (int id : classesIds) {
                Resources res = getResources();
                String currentClassName = "com.valratro.hati.Podcast20360";
                String classNames[] = res.getStringArray(id);
                int index = 0;
                for (String className : classNames) {
                    if (currentClassName.equals(getPackageName() + "." + className)) {
                        classIndex = index;
                        break;
                    }
                    ++index;
                }
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeAsUp(actionBar, true, activityHelper.getParentIntent(this, "list"));
            if (classIndex >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, classIndex));
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(
                    R.drawable.podcast20360_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour with alpha 0x7f, about half opaque, laid over the background image.
            frosting.setBackgroundColor(0x7f333333);
        }
        // The restored index is shown only if a playlist is already present; otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        // With no restored track, the launching intent's TRACK_INDEX is shown after the playlist
        // is refreshed from the manager; a missing extra yields -1.
        if (currentTrack == -1 && playlist != null) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20360_PlaylistManager.getCurrentPlaylist();
                showTrack(trackNumber);
            }
        }
        ActivityLifecycleHelper.onCreate(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the menu each time it opens, from cache status and service state. A remote, uncached
     * track gets download, cancel, stream, pause and stop entries; any other track gets play,
     * pause and stop. Rewind needs bar progress above 0 and delete needs a cached copy. Without
     * both a cache service and a playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                boolean downloadAvailable = false;
                AudioItem track = playlist.getItem(currentTrack);
                if (track != null) {
                    if (track.isRemote() && !audioCache.isCached(getCurrentUri())) {
                        downloadAvailable = true;
                    }
                }
                if (downloadAvailable) {
                    if (cacheMenuEnabled) {
                        if (isDownloadable(getCurrentUri())) {
                            addMenuItem(menu, 11,
                                    R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean playingCurrentUri = false;
                    DownloadState status;
                    if (audioCache != null) {
                        status = audioCache.getStatus(getCurrentUri());
                        // Stream is offered only when the cache status is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
                        playingCurrentUri = status == DownloadState.STREAMING ||
                                status == DownloadState.DOWNLOADING ||
                                status == DownloadState.DOWNLOADED ||
                                status == DownloadState.PLAYING ||
                                status == DownloadState.PAUSED;
                    }
                    boolean streamAvailable = !playingCurrentUri;
                    if (streamAvailable) {
                        addMenuItem(menu, 14,
                                R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive()
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16,
                                    R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17,
                                    R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no service, isCurrentTrackActive is false, so the condition
                        // short-circuits before touching audioService and play is always added.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18,
                            R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19,
                            R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Id 0 builds the about dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps references to the four items that updateGotoMenu, updateDownloadMenu and
     * onPrepareOptionsMenu later show or hide. The share item stays only when showShare is true,
     * and then gets a plain-text ACTION_SEND intent describing the displayed track.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
                    String shareText = "";
                    String title = getTitle().toString();
                    String trackDescription = title;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            trackDescription = item.getTitle();
                            String artistString = item.getArtist();
                            String albumString = item.getAlbum();
                            String releaseDateString = item.getDate();
                            boolean hasArtist = false;
                            if (artistString != null) {
                                if (artistString.length() > 0) {
                                    hasArtist = true;
                                }
                            }
                            boolean hasAlbum = false;
                            if (albumString != null) {
                                if (albumString.length() > 0) {
                                    hasAlbum = true;
                                }
                            }
                            boolean hasReleaseDate = false;
                            if (releaseDateString != null) {
                                if (releaseDateString.length() > 0) {
                                    hasReleaseDate = true;
                                }
                            }
                            // Extra details go in parentheses, comma-separated, in the order
                            // artist, album, date. Title "Ep 5" with artist "A", no album and a
                            // parsable date gives "Ep 5 (A, date)"; a date that fails to parse is
                            // dropped, so a track whose only detail is such a date ends up as "Ep
                            // 5 ()".
                            if (hasArtist || hasAlbum || hasReleaseDate) {
                                String fullDescription = trackDescription;
                                fullDescription += " (";
                                if (hasArtist) {
                                    fullDescription += artistString;
                                    if (hasAlbum) {
                                        fullDescription += ", " + albumString;
                                    }
                                    if (hasReleaseDate) {
                                        Date date = DateParser.parse(releaseDateString);
                                        if (date != null) {
                                            fullDescription += ", " + DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    fullDescription += albumString;
                                    if (hasReleaseDate) {
                                        Date date = DateParser.parse(releaseDateString);
                                        if (date != null) {
                                            fullDescription += ", " + DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasReleaseDate) {
                                    Date date = DateParser.parse(releaseDateString);
                                    if (date != null) {
                                        fullDescription += DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                fullDescription += ")";
                                trackDescription = fullDescription;
                            }
                            // The shared text is the description, a space and the item's URI,
                            // wrapped by the listening_to string.
                            shareText = trackDescription + " ";
                            shareText += item.getUri();
                        }
                    } else {
                        // Without a playlist only the activity title is shared; a playlist with no
                        // item at currentTrack leaves shareText empty.
                        shareText = title;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                            shareText));
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The common items are added after the share decision, so removing share never touches
        // them.
        ActionBarHelper.addCommonItems(menuInflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Runs after super.onDestroy and drops both drawables, so the view no longer holds the
        // background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Switches to the manager's current playlist when it has one and keeps the old playlist
     * otherwise. The track is shown only when TRACK_INDEX is given; -1 keeps the one on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast20360_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Same actions as the context menu, identified by resource ids instead of the numbers 11
        // to 19.
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent("com.valratro.hati.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class));
                }
                break;
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent(
                            "com.valratro.hati.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.valratro.hati.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.valratro.hati.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent(
                            "com.valratro.hati.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.valratro.hati.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlayingPlaylistTrack()) {
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                audioCache.setPosition(track.getUri(), 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            // Jumps to the playlist's current index, with a toast when that index is -1 or there
            // is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                if (!ActionBarHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Runs before each display of the menu and recomputes visibility outright. Here cancel covers
     * both QUEUED and DOWNLOADING. When cacheMenuEnabled is false, the download, cancel and delete
     * items keep whatever visibility they had.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean listContainsCurrentService = playlist
                        .hasId(audioService.getPlaylistId());
                int index = playlist.getCurrentIndex();
                // For example, with the service on this playlist, a current index of 4 and a
                // displayed track of 2, the item is shown; when both are 2 it is hidden.
                gotoTrackItem.setVisible(listContainsCurrentService
                        && index != -1
                        && index != currentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (cacheMenuEnabled) {
            if (audioCache != null && playlist != null) {
                String uri = getCurrentUri();
                boolean downloadAvailable = false;
                AudioItem track = playlist.getItem(currentTrack);
                if (track != null) {
                    if (track.isRemote() && !audioCache.isCached(uri)) {
                        downloadAvailable = true;
                    }
                }
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadAvailable
                            && isDownloadable(uri));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadAvailable
                            && isQueuedOrDownloading(uri));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final Object retainObject = super.onRetainNonConfigurationInstance();
        return retainObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores currentTrack under the "Track" key that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist if missing and shows the right track, reads the play mode, binds both
     * services and registers the receivers. Each step is guarded by a flag or a null field that
     * onStop resets, so a start after a stop sets everything up again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        if (playlist == null) {
            playlist = Podcast20360_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex =
                            intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }
        // The default play mode is read on every start, so a preference changed while stopped
        // takes effect here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The binding intent carries the START action and player type 2, the same player type
            // every PLAY intent here uses.
            Intent intent = new Intent("com.valratro.hati.audio.action.START", null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.valratro.hati.AudioCache.action.START", null,
                            getApplicationContext(),
                            AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.hati.broadcast.STATE_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.POSITION_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.TRACK_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast20360_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.hati.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valratro.hati.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valratro.hati.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valratro.hati.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast20360_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.hati.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valratro.hati.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valratro.hati.AudioCache.broadcast.DELETED");
            filter.addAction("com.valratro.hati.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valratro.hati.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast20360_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // Refreshes the seek bar now; with no service bound yet, updateSeekBar returns without
        // changing anything.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // The cache is saved before unbinding, because unbinding nulls audioCache and would force
        // the SAVE_CACHE intent route.
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache("Podcast20360_cache.dat");
        } else {
            Intent intent = new Intent("com.valratro.hati.AudioCache.action.SAVE_CACHE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
            intent.putExtra("com.valratro.hati.extra.FILENAME", "Podcast20360_cache.dat");
            startService(intent);
        }
        // A pending bind is undone as well, since bindService has already registered the
        // connection; clearing the flags and service fields keeps later calls from using the old
        // binder.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so these views are looked up again after the next start.
        statusText = null;
        seekBar = null;
        ActivityLifecycleHelper.onStop(this);
    }

}
