/*
 * Runs a playlist screen. It lists the tracks of one playlist, binds to a playback service and
 * mirrors that service's state in a seek bar, time labels and play/pause buttons. Playback
 * requests go to the service as intents. When the resource arrays mark the playlist as expandable,
 * a separate playlist manager service loads, expands and saves it, and its results come back as
 * broadcasts to registered receivers; otherwise the playlist is built in place from the arrays.
 * Row context menus can set a track as a ringtone, notification or alarm sound, share it, manage
 * cached downloads or open a track info dialog that a background loader fills. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the screen's playlist and the
 * service's. Binding and receivers are set up in onStart and released in onStop, while list
 * position and dialog text survive recreation through the saved bundle.
 */
package com.valratro.hati;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for the play, pause, previous and next buttons and for
 * the shuffle and repeat boxes; onClick tells them apart by view id.
 */
public class Audio132600 extends SherlockListActivity implements View.OnClickListener {
    private static boolean autoStartEnabled = true;
    /**
     * Static, so every instance shares it and it outlives recreation; saveListPosition writes the
     * service position here, clamped at 0.
     */
    private static int savedPosition;
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. It is null whenever it is not registered, and onStart and onStop use that to
     * decide whether to act.
     */
    private Audio132600$PlaylistManagerReceiver playlistReceiver;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view in
     * onSaveInstanceState, restored in onCreate and applied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. onPrepareDialog hides a section whenever its
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 opens and is saved across
     * recreation, so onCreate can tell that a fetch was under way. It is cleared when a result or
     * an error arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Background load currently feeding the track info dialog; onDestroy cancels it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URI that isNewHtml compares against: a live stream with this URI is not fetched again and
     * gets empty metadata. It is volatile, so a write from any thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the manager must expand the playlist. The playlist is then
     * loaded, refreshed and saved through that service instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList may start track 0 on an idle service. refreshList and
     * clearResumeSync reset it.
     */
    boolean needsResumeSync;
    private boolean configRetained;
    /**
     * List scroll state taken from the saved bundle. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action captured in onCreateOptionsMenu. It stays null before the menu exists and
     * whenever the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it at that point.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh action at all.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes, both for row taps and for
     * context menu items.
     */
    private int listOffset;
    Playlist playlist;
    AudioCache audioCache;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title line survives
     * recreation.
     */
    String statusText;
    AudioService audioService;
    private Audio132600$AudioServiceReceiver audioServiceReceiver;
    boolean audioCacheBound;
    AudioCacheService audioCacheService;
    private Audio132600$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once.
     */
    int themeId = -1;
    private PlayerType playerType;
    private Toast toast;
    /**
     * serviceBound and serviceBindRequested together guard bindService. onStart binds only when
     * neither is set, and onStop unbinds when either one is.
     */
    boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;
    boolean currentTimeHidden;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Loader
     * callbacks use it to run UI work there.
     */
    private final Handler mainHandler;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives a periodic tick runnable; the static helpers below start and stop it.
     */
    ProgressController progressController;
    /**
     * Posted on the seek bar with a one-second delay. enqueueSeekBarRunnable removes pending
     * copies before posting it again.
     */
    Runnable progressUpdater;

    /**
     * Defaults are the stream player type, every context menu feature enabled and no binding yet.
     * The connections and runnables are built here with a reference back to this activity, so they
     * already exist when onStart binds.
     */
    public Audio132600() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareTrackEnabled = true;
        this.shareMenuEnabled = true;
        this.currentTimeHidden = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.audioConnection = new Audio132600$AudioServiceConnection(this);
        this.cacheConnection = new CacheServiceConnection(this);
        this.progressController = new ProgressController(new Audio132600$ProgressTickRunnable(this));
        this.progressUpdater = new ProgressRunnable(this);
    }

    /**
     * Thin wrapper around DisplayFormats.formatTime for helper classes that only hold this
     * activity type.
     */
    static String formatTime(int time) {
        return DisplayFormats.formatTime(time);
    }

    // Fills the track info fields from the stream metadata of the given item.
    static void applyStreamMetadata(Audio132600 activity, AudioItem item, StreamMetadata metadata) {
        // The empty check compares by reference with the object StreamMetadata.empty() returns.
        // Null or that object takes the else branch, which shows only the item title and no stream
        // section.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty stream title, the dialog title is the item title, an empty line,
            // then the stream title. For example, Radio and Song give Radio, a blank line, Song.
            if(metadata.getStreamTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Builds five lines joined by the platform line separator: online or offline from a
            // non-zero status, current and unique listeners, peak listeners, max listeners, and
            // bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners())).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        // This path sets no tag data. Artist, album and year are emptied so onPrepareDialog hides
        // their sections, while the description still comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and the file that
     * service maps the URI to exists on disk. Any missing piece gives false rather than an error.
     */
    static boolean isCached(Audio132600 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    static void syncServicePlaylist(Audio132600 activity, Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist
        // yet, the new one is handed over as it is.
        if(activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the screen's own playlist, no index mapping is
                // needed; only the playback state is copied before the hand-over.
                if(!servicePlaylist.isSameAs(activity.playlist)) {
                    // A service playlist that does not match the new one belongs to other content.
                    // The method returns, so the service keeps what it has.
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Starts from the service's index. If that index is -1, or its item differs
                    // from the service's current item, the current item is looked up in the new
                    // playlist, first as an item and then by URI. Example: service index 3 with
                    // the current item found at 5 in the new list gives 5; with no current item
                    // the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the new playlist, such as -1, leaves that playlist's
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The handed-over playlist takes the playback state the service reported, so both
                // agree.
                newPlaylist.setPlaybackState(activity.audioService.getPlaybackState());
            }

            activity.audioService.setPlaylist(newPlaylist);
            // Player type 0 is the only value this screen sends to the service, here and in every
            // play request.
            activity.audioService.setPlayerType(0);
        }
    }

    /**
     * Stops the tick and makes the current-time label visible again. Nothing happens until the
     * label has been looked up.
     */
    static void stopProgressController(Audio132600 activity) {
        if(activity.progressController != null && activity.currentTimeView != null) {
            activity.progressController.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets the bar to zero and the
     * current-time label to 0:00.
     */
    static void resetSeekBar(Audio132600 activity) {
        if(activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }

        if(activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTime("0:00");
    }

    static void startProgressController(Audio132600 activity) {
        if(activity.progressController != null) {
            activity.progressController.start();
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist objects.
     */
    static void updatePlaylistUi(Audio132600 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    // The playback position that this screen last saw, from which a newly handed playlist starts.
    static int getSavedPosition() {
        return savedPosition;
    }

    /**
     * Cancels the pending auto-start check in refreshList.
     */
    static void clearResumeSync(Audio132600 activity) {
        activity.needsResumeSync = false;
    }

    /**
     * Plays index 0 through playTrackAt, which also hands the playlist to the service.
     */
    static void playFirstTrack(Audio132600 activity) {
        activity.playTrackAt(0);
    }

    static void clearAudioCache(Audio132600 activity) {
        activity.audioCache = null;
    }

    // A newly filled track info dialog opens at its top.
    static void resetTrackInfoScroll(Audio132600 activity) {
        activity.trackInfoScrollY = 0;
    }

    // The dialog shows what the load found: the screen holds no loader any longer.
    static void clearTrackInfoLoader(Audio132600 activity) {
        activity.trackInfoLoader = null;
    }

    /**
     * Swaps the playlist shown by the current adapter, which must be a PlaylistRowAdapter. Before
     * refreshList creates the adapter, this does nothing.
     */
    final void setPlaylistAdapter(Playlist newPlaylist) {
        PlaylistRowAdapter adapter = (PlaylistRowAdapter) this.getListAdapter();
        if (adapter != null) {
            adapter.setPlaylist(newPlaylist);
        }
    }

    /**
     * Redraws the rows, for example after the current index or the cache state changed. It does
     * nothing before an adapter exists.
     */
    final void updateTrackList() {
        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Starts or stops the seek bar's updates from the service.
    final void enqueueSeekBarRunnable(boolean start) {
        // Removing first means repeated calls never stack extra copies of the updater. Passing
        // start=false only cancels.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
            if (start) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
    }

    final void enqueueSetPlaybackControlsRunnable() {
        // Posted rather than run directly, so callers on any thread can use it. The buttons show
        // pause only when the service is playing this screen's playlist.
        this.mainHandler.post(() -> this.updatePlayPauseButtons(this.audioService != null && this.audioService.isPlaying()));
    }

    final void enqueueSetPlayingTextRunnable() {
        // While the service is not prepared, the update is skipped and the title line keeps its
        // previous text.
        this.mainHandler.post(() -> {
            if (this.audioService != null && this.audioService.isPrepared()) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The shared lifecycle helper sees the back press before the activity finishes.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play first hands the screen's playlist to the service.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.setPlayerType(0);
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The service is asked to play the playlist's current index, or index 0 when
                    // there is no playlist.
                    intent.putExtra("com.valratro.hati.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == R.id.prev) {
                    // When the service is playing this playlist, moving to the previous track is
                    // left to the service. Otherwise only the playlist's current index moves and
                    // the list is redrawn to show it; playback does not start.
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.moveToNext(AdvanceType.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle_box) {
                    // Toggles between the two modes, and the toast text names the new state.
                    if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat_box) {
                    // Repeat cycles from OFF to one track, then to all tracks, then back to OFF.
                    RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * A menu item id is a list row position and its group id selects the action, so the playlist
     * index is the position plus listOffset. An id of -1 goes to super, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int index = this.listOffset + itemId;
            Intent intent;
            AudioItem audioItem;
            switch(menuItem.getGroupId()) {
            case 1:
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
                // only while that feature is enabled.
                if(this.ringtoneEnabled) {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // Share text comes from the item's tags. If formatNowPlaying gives an empty
                // string, a listening-to line with the app name is used instead.
                if(!this.shareTrackEnabled) {
                    break;
                }

                String shareText;
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        shareText = this.formatNowPlaying(audioItem);
                        if(shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, ActionBarHelper.getAppName(this, this.themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }

                if(intent != null) {
                    this.startActivity(intent);
                }
                break;
            // Group 6 records the item and opens the progress dialog; onPrepareDialog for id 3
            // then starts the matching loader.
            case 6:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a remote track that is not a live stream, with and without
            // autoplay. A connected cache service is called directly; otherwise a download intent
            // starts the cache service.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                        // The break skips the intent path once the connected service has taken the
                        // request.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.getUri(), false, true);
                            break;
                        }

                        intent = new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("com.valratro.hati.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.getUri(), false, false);
                            break;
                        }

                        intent = new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("com.valratro.hati.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            // Cancelling needs the connected cache service; without it the request is dropped.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
                this.playTrackAt(index);
                break;
            case 15:
                this.playTrackAt(index);
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. Auto-resume is switched off before the request is sent.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.setPlayerType(0);
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.setPlayerType(0);
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart rewinds the playing track to 0 and clears its saved cache position. For any
            // other track it only clears the saved position, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.setPlayerType(0);
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if(changed) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.getUri());
                            break;
                        }

                        intent = new Intent("com.valratro.hati.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                        this.startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }

            // Every handled group returns true, even when its feature was off or nothing happened.
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place, so the controls keep the ids
            // that later findViewById calls use.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)controls.findViewById(R.id.track_title);
                if(titleView != null) {
                    // parseColor throws IllegalArgumentException for a bad string; the catch
                    // leaves the layout's default color.
                    try {
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        ;
                    }
                }
            }
        }

        // Any button may be missing from the layout, so each lookup is null-checked before the
        // listener is set.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // The theme is looked up only once; -1 marks it as unset.
        if(this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageResource(R.drawable.audio132600_background_image);
        }

        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            // This is an ARGB value with alpha 0x7F, so the frosting layer lets the background
            // image partly show through.
            frosting.setBackgroundColor(0x7F333333);
        }

        // Dialog and title state come back from the bundle. restoringTrackInfo records that a
        // track info fetch was running when the old instance went away.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // There are three start paths. If the manager is idle and the playlist is expandable, the
        // manager is asked to load it. If the playlist is not expandable, it is built directly and
        // shown. If the manager is busy, this screen waits for its broadcast and only restores the
        // refresh state.
        this.needsResumeSync = false;
        if(!Audio132600_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132600_track_types, R.array.Audio132600_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 while track info is on screen or being fetched, and one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) otherwise. It travels with the load
                // request to the manager.
                long maxAge = this.showingTrackInfo || restoringTrackInfo?0L:DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable comes straight from the file, title,
                // description and type arrays, with the stored shuffle and repeat modes.
                this.playlist = (new PlaylistBuilder(this)).setPath("Audio132600/playlist_583129_341420_132600").setTracks(this, R.array.Audio132600_track_files, R.array.Audio132600_track_titles, R.array.Audio132600_track_descriptions, R.array.Audio132600_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            // A fresh start during a running load still decides whether the refresh action is
            // needed; a restore already read that from the bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132600_track_types, R.array.Audio132600_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // When the manager is expanding, the spinner is requested now. If the menu is not
            // built yet, the request is deferred through refreshProgressPending.
            if(Audio132600_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys change music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        ScreenHelper.init(this);
        // Records the display rotation at creation time.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Each added item uses the row position as its id and a group that onContextItemSelected maps
     * to an action. Rows outside the playlist get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + this.listOffset;
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only when the row has an item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone radio as well as its feature flag; notification,
            // alarm and share need only their flags.
            if(this.ringtoneEnabled && this.isCellularDevice()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareTrackEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Id 0 is the about dialog, 2 the track info result and 3 the fetch progress; 1 and any other
     * id go to super. Managed dialogs are created once here and refreshed in onPrepareDialog on
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 0:
            return DialogFactory.createAboutDialog(this);
        case 1:
        default:
            return super.onCreateDialog(id);
        case 2:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // text and scroll views.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog is handled by a listener that holds this activity.
            progressDialog.setOnCancelListener(new Audio132600$ProgressCancelListener(this));
            return progressDialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(actionProvider != null) {
                    actionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
                    actionProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonItems(inflater, menu, false);

        // Captures the refresh item and shows the spinner if it was asked for earlier. When
        // refresh is not needed, the item is removed and the reference cleared, so
        // showRefreshProgress will defer instead.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshProgressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info load and drops references. The background image's
        // drawables are cleared so the view lets go of them.
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if(this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Row position plus listOffset gives the playlist index; negative indexes are ignored.
        int index = this.listOffset + position;
        if(index >= 0) {
            this.playTrackAt(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding so the refreshed list can return to it.
            this.saveListPosition();
            this.expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            this.startActivity(this.createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // Going to the current track only shows a message here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // List position and playback state are saved on every pause, so a recreated screen or a
        // later refreshList can restore them.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the result dialog from the trackInfo fields. Artist, album, year, stream and
        // description each have a heading, a rule and a text view; all three are shown when the
        // string is non-empty and hidden otherwise.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title shows a placeholder instead of hiding the section.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Views missing from the layout are skipped one at a time, so a layout without
                // some of them still works.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description. It is
                        // posted so it runs after layout.
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Audio132600$RestoreScrollRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if(id == 3) {
            // Id 3 starts the loader for the pending item. Live streams fetch stream metadata,
            // assets read their file descriptor, and any other item loads from its URI.
            AudioItem audioItem = this.pendingTrackItem;
            if(audioItem != null) {
                if(audioItem.getType().isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and reports empty
                    // metadata at once, which gives a dialog with the title only.
                    if(!this.isNewHtml(audioItem.getUri())) {
                        this.onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                    } else {
                        Audio132600$MetadataCallback metadataCallback = new Audio132600$MetadataCallback(this, audioItem);
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataCallback);
                        this.trackInfoLoader = metadataLoadTask;
                        metadataLoadTask.execute(audioItem.getUri());
                    }
                } else {
                    Audio132600$TrackInfoCallback trackInfoCallback = new Audio132600$TrackInfoCallback(this, audioItem);
                    // Items that are not streams use the tag loaders; the callback carries the
                    // item the result belongs to.
                    if(audioItem.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(trackInfoCallback);
                        this.trackInfoLoader = assetLoadTask;

                        try {
                            // Asset paths are relative to the playlist folder when there is one,
                            // so folder a and file b.mp3 open a/b.mp3.
                            String filename = audioItem.getUri();
                            String audioFolder = this.playlist.getFolder();
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            // The descriptor is opened before the task starts, so a missing asset
                            // fails here rather than inside the task.
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetLoadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteLoadTask remoteLoadTask = new RemoteLoadTask(trackInfoCallback);
                        this.trackInfoLoader = remoteLoadTask;
                        remoteLoadTask.execute(audioItem.getUri());
                    }
                }
            } else if(this.mainHandler != null) {
                this.mainHandler.post(new NoTrackRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                // Any mode other than one track or all tracks checks the OFF item.
                switch(repeatMode) {
                case OFF:
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager here. An expanded status triggers a
        // fresh expand, a saved status reloads with a one-day age limit, and any other status does
        // nothing.
        if(this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio132600_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list view.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied after super.onResume and then dropped, so it is used only once.
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the platform asks to retain state across a configuration change; onPause resets
        // it.
        this.configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list scroll state is stored both in the bundle and in listState.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is saved only while the dialog is showing. Otherwise no
        // offset is stored, and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.refreshActionBar(this.getSupportActionBar(), this.themeId);
        // The default play mode preference is read again on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds at most once per start; the START intent also carries player type 0.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.valratro.hati.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // A receiver is registered only when none is held. onStop unregisters each one and sets it
        // to null, so a start after a stop registers again.
        if(this.audioServiceReceiver == null) {
            // Playback service broadcasts cover state, now-playing text, position, track changes
            // and errors.
            filter = new IntentFilter("com.valratro.hati.broadcast.STATE_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.POSITION_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.TRACK_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio132600$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results of setting a ringtone: success or error.
            filter = new IntentFilter("com.valratro.hati.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valratro.hati.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio132600$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valratro.hati.Audio132600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valratro.hati.Audio132600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio132600$PlaylistManagerReceiver(this);
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with the service; while no service is connected, the seek
        // bar is disabled.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(this.playlistExpandable && !Audio132600_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // trackTitleView and seekBar are dropped so they are looked up again after a restart. The
        // spinner is hidden and its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * Builds the title followed by whichever of artist, album and year exist, in parentheses and
     * joined by commas, then the URI for remote items. With no title, it uses the URI alone or
     * nothing. Example: title Song, artist A, no album, year 1999, remote URI u gives Song (A,
     * 1999) u. The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if(item != null) {
            text = item.getTitle();
            if(text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Uses the service's now-playing text while it is prepared, skipping the no-track placeholder,
     * and appends the current item's URI when that item is remote.
     */
    private Intent createShareIntent() {
        String text = "";
        if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            // Comparing with the no_track string keeps the placeholder out of the shared text.
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + currentItem.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatNowPlaying(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0?this.getString(R.string.listening_to, ActionBarHelper.getAppName(this, this.themeId)):text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshProgressPending = false;
        } else {
            this.refreshProgressPending = true;
        }

    }

    /**
     * The pending flag is always cleared, so a hidden spinner does not come back when the menu is
     * rebuilt.
     */
    final void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up every time because onStop clears it. The bar is enabled only while the
     * service holds this playlist. Its maximum is the duration, and a position or duration of -1
     * shows as 0:00.
     */
    final void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // An unprepared service leaves the bar at 0 but still enabled.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(DisplayFormats.formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(DisplayFormats.formatTime(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Only a playing service starts the one-second progress tick.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new seek listener is attached on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Looks the label up the first time and caches it; a layout without the label makes this a
     * no-op.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label.
     */
    final void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * True when the telephony service is unavailable or reports a phone type other than
     * PHONE_TYPE_NONE. Only a manager that reports no radio gives false.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null URI or for one equal to lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The current index is set even when playback cannot start. Playback needs an adapter item at
     * that index and a connected service. The playlist is then handed over, auto-resume is turned
     * off, and the play intent carries the index.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        if(this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.setPlayerType(0);
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valratro.hati.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next title update looks the view up again.
            this.trackTitleView = null;
            // When not yet bound, the activity binds using the play intent; otherwise the controls
            // refresh at once.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Exactly one of play and pause is visible: pause appears only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The checks run in order: external storage must be mounted, a playlist must exist, the index
     * must be valid and hold an item, the item must not be a live stream, and a ringtone needs a
     * phone radio. Each failure shows a toast. Success hands the item, the folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }

            if(audioItem != null) {
                if(audioItem.getType().isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if(this.isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                    intent.putExtra("com.valratro.hati.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The stored preference wins and defaults to OFF when unset. The playlist and then the service
     * are consulted only if the preferences object is missing.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // This is the same named preferences file that setRepeatMode and setShuffleMode write.
        SharedPreferences preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if(playlistMode == null) {
            if(this.playlist != null) {
                playlistMode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the screen's playlist, shuffling it when shuffle is turned on, and then
     * to the service's playlist.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service playlist is shuffled again only when there is no screen playlist or its
            // order differs from the screen's. This avoids a second shuffle when the two already
            // share an order.
            if(mode == PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The mode is stored with commit, which writes synchronously before the toast appears.
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator, stores the mode and
     * shows the toast if one was given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Any unknown mode shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
            case OFF:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }

    }

    /**
     * Any unknown mode shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }

    }

    /**
     * Stores the first visible row and its top offset, plus the playlist's state and current
     * index. It also records the service position in the static savedPosition, clamped so -1
     * becomes 0.
     */
    private void saveListPosition() {
        int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        int top = firstChild == null?0:firstChild.getTop();
        // getPreferences is private to this activity, while the shuffle and repeat modes use a
        // named shared file.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if(this.isPlayingThisPlaylist()) {
                    savedPosition = Math.max(this.audioService.getPosition(), 0);
                }
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * Asks the playlist manager to load the stored file and passes the age limit with the request;
     * results come back as the manager's broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valratro.hati.Audio132600.PlaylistManager.action.LOAD", null, this, Audio132600_PlaylistManager.class);
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Audio132600_playlist.json");
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds a playlist with path and modes but no tracks and registers it as the manager's
     * current playlist. It then sends the array resource ids so the manager can fill and save it,
     * and shows the spinner.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.valratro.hati.Audio132600.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio132600_PlaylistManager.class);
        Playlist newPlaylist = (new PlaylistBuilder(this)).setPath("Audio132600/playlist_583129_341420_132600").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
        if(newPlaylist != null) {
            Audio132600_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132600_track_files);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132600_track_titles);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132600_track_descriptions);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132600_track_types);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Audio132600_playlist.json");
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }

    }

    /**
     * Creates the row adapter the first time and afterwards only swaps its playlist. It then
     * restores the scroll position that saveListPosition stored.
     */
    void refreshList(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistRowAdapter(this, this.playlist, R.layout.audio_list_row_audio132600));
            } else {
                PlaylistRowAdapter adapter = (PlaylistRowAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                // The defaults 0 and 0 put the list at its top on the first run.
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // A pending resume sync plays track 0 when the service is idle, or when it is stopped
            // on some other playlist. Because && binds tighter than ||, idle alone is enough. The
            // flag is cleared either way.
            if(this.needsResumeSync && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isIdle() || this.audioService.isStopped() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.needsResumeSync = false;
            }
        }

    }

    /**
     * Clears the loader and the pending item first, then posts the result to the main thread for
     * the dialog.
     */
    void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new TrackInfoRunnable(this, item, metadata));
        }

    }

    /**
     * Sets the manager's current playlist before the service starts, so the SAVE request writes
     * this screen's playlist.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.valratro.hati.Audio132600.PlaylistManager.action.SAVE", null, this, Audio132600_PlaylistManager.class);
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Audio132600_playlist.json");
        Audio132600_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when the service and the playlist both exist and the screen's playlist matches the
     * service's.
     */
    final boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

}
