/*
 * Shows a playlist in a list and turns button taps, row clicks and menu choices into intents for
 * the audio, cache, ringtone and playlist manager services, mirroring the audio service's state in
 * a seek bar, time labels and play/pause buttons. onCreate builds the views and either builds a
 * fixed playlist from array resources or asks the playlist manager service to load one. onStart
 * binds the audio service and registers three broadcast receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them, so the two must stay paired. Shuffle and repeat choices
 * live in one shared preference file that getShuffleMode and getRepeatMode read back. Static
 * package methods take an instance and read or change its package-visible fields, such as the
 * trackInfo strings that dialog 2 renders.
 */
package com.valratro.hati;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
 * Acts as its own click listener for every music control, and onClick tells them apart only by the
 * tapped view's id, so new controls need both a listener in onCreate and a branch there.
 */
public class Audio125300 extends SherlockListActivity implements View.OnClickListener {
    static private boolean enabledFlag = true;
    /**
     * Static, so one value is shared by every instance and outlives a recreated activity;
     * savePlaybackPosition writes it, clamped to at least 0, only while the service holds this
     * screen's playlist.
     */
    private static int savedPosition;

    /**
     * Playlist to be played.
     */
    Playlist playlist;

    AudioCache audioCache;

    /**
     * Play and pause buttons.
     */
    private ImageButton playButton, pauseButton;

    // Theme
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * -1 means the theme is not yet resolved; onCreate resolves it once, and the value is then
     * passed to applyTheme, refreshActionBar and getAppName.
     */
    int themeId = -1;

    /**
     * Seek bar.
     */
    SeekBar seekBar;

    /**
     * Text view for current time indicator.
     */
    TextView currentTimeView;

    /**
     * Text view for total time indicator.
     */
    private TextView totalTimeView;

    /**
     * Text view for current track.
     */
    private TextView trackTitleView;

    /**
     * Background image.
     */
    private ImageView backgroundImage;

    /**
     * Track being prepared for display in Track Info dialog, null if none.
     */
    AudioItem pendingItem;

    /**
     * Is Track Info dialog showing?
     */
    boolean showingTrackInfo;

    /**
     * Used for retrieving track info.
     */
    TrackInfoLoader loadTask;

    /**
     * Async task used for retrieving track info.
     */
    private TrackInfoTask trackInfoTask;

    /**
     * View for Track Info dialog.
     */
    private View trackInfoView;

    /**
     * Title from metadata.
     */
    String trackInfoTitle;

    /**
     * Album from metadata.
     */
    String trackInfoAlbum;

    /**
     * Artist from metadata.
     */
    String trackInfoArtist;

    /**
     * Year from metadata.
     */
    String trackInfoYear;

    /**
     * Shoutcast metadata.
     */
    String trackInfoShoutcast;

    /**
     * Track description from metadata.
     */
    String trackInfoDescription;

    /**
     * Scroll position of Track Info dialog.
     */
    int trackInfoScrollY;

    /**
     * Compared with stream URLs before fetching stream info.
     */
    volatile String lastBadHtml;

    /**
     * Scroll state of list.
     */
    private Parcelable listState;

    /**
     * Position of list.
     */
    private static final int TOP_POSITION = 0;

    /**
     * Offset of list.
     */
    private static final int TOP_OFFSET = 0;

    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Sync with service when the list view is next updated.
     */
    boolean syncPending;

    /**
     * Configuration is currently changing.
     */
    private boolean configChanging;

    /**
     * Menu item for refresh.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether progress should start as soon as the refresh item becomes available,
     * and whether the refresh item is needed.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int playlistOffset;
    /**
     * Last text given to setTrackTitle; onSaveInstanceState saves it under StatusText and onCreate
     * puts it back in the title view, so the title survives recreation.
     */
    String statusText;

    boolean audioCacheBound;

    /**
     * Interface to running service.
     */
    AudioService audioService;

    /**
     * Receiver for intents from audio service.
     */
    private Audio125300$AudioServiceReceiver audioServiceReceiver;

    /**
     * Interface to running cache service.
     */
    AudioCacheService audioCacheService;

    /**
     * Receiver for intents from ringtone service.
     */
    private Audio125300$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for intents from playlist manager service.
     */
    private Audio125300$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Type of player.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Onscreen feedback.
     */
    private Toast toast = null;

    /**
     * Indicates whether service is bound.
     */
    boolean serviceBound = false;

    /**
     * Indicates whether binding to the service has been requested.
     */
    private boolean serviceBindRequested = false;

    /**
     * Whether user is permitted to set ringtone.
     */
    private boolean ringtoneAllowed = true;

    /**
     * Whether user is permitted to set notification sound.
     */
    private boolean notificationAllowed = true;

    /**
     * Whether user is permitted to set alarm sound.
     */
    private boolean alarmAllowed = true;

    /**
     * Whether sharing is allowed
     */
    private boolean shareAllowed = true;

    /**
     * Whether the share menu item is visible.
     */
    private boolean shareMenuVisible = true;

    /**
     * Whether the current time is hidden: it blinks while playback is paused.
     */
    boolean currentTimeHidden = false;

    /**
     * Handler used to perform actions on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of display used by activity.
     */
    private int displayRotation = -1;

    /**
     * Connection used to connect to audio service.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new Audio125300$CacheServiceConnection(this);

    /**
     * Reporting progress in audio playback.
     */
    ProgressController progressController = new ProgressController(new ProgressTickRunnable(this));

    /**
     * Responsible for updating progress.
     */
    Runnable progressRunnable = new SeekProgressRunnable(this);

    /**
     * Same formatting that updatePlaybackUi applies to the positions and durations reported by the
     * audio service.
     */
    static String formatTime(int time) {
        return DisplayFormats.formatTime(time);
    }

    // The playback position that this screen last saw, from which a newly handed playlist starts.
    static int getSavedPosition() {
        // Reads the static field, so the value can be one written by an earlier instance.
        return savedPosition;
    }

    static void showPlaylist(Audio125300 audio, ListView view) {
        // Rebinds the adapter, restores the saved scroll and may restart playback, all through
        // updateListView.
        audio.updateListView(view);
    }

    // Fill track info fields from stream metadata.
    static void setStreamTrackInfo(Audio125300 audio, AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // no metadata; any other object, even one with blank fields, takes the detailed path.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Two separators put a blank line between the item title and the stream title.
            String separator = System.getProperty("line.separator");
            // For example, item title Radio and stream title Song give Radio, a blank line, then
            // Song; an empty stream title leaves just Radio.
            if (metadata.getStreamTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getStreamTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Builds five lines, each from a string resource: online or offline (any nonzero
            // status counts as online), current and unique listeners, peak listeners, max
            // listeners, and bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(),
                            metadata.getUniqueListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            // Without metadata only the item title remains, and the empty Shoutcast text makes
            // onPrepareDialog hide that section.
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Stream items get no artist, album or year here; empty strings make onPrepareDialog hide
        // those three rows.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    static boolean isLoggingEnabled() {
        return true;
    }

    static boolean isCached(Audio125300 audio, String uri) {
        // True only with the cache service present, a non-empty URI, and an existing file at the
        // path the cache service gives for that URI; the first two checks short-circuit before any
        // file is touched.
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    static void showTrackInfo(Audio125300 audio, AudioItem item, StreamMetadata metadata) {
        // Clears the in-flight markers and posts the display to the UI thread through
        // postTrackInfo.
        audio.postTrackInfo(item, metadata);
    }

    // Hand the given playlist to the service, keeping its current track where possible.
    static void syncServicePlaylist(Audio125300 audio, Playlist newPlaylist) {
        // Does nothing at all without a service or a new playlist.
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // With no playlist in the service the index carry-over is skipped and newPlaylist is
            // handed over as it is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds this screen's playlist, the current index is not
                // carried over, though the playback state still is.
                if (!servicePlaylist.isSameAs(audio.playlist)) {
                    // A service playlist that does not match the new one is left alone: returning
                    // here skips setPlaylist, so unrelated playback keeps running.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's own current index; if that is -1 or no
                    // longer points at the item the service reports as current, the item is looked
                    // up in newPlaylist, first as an item and then by URI, and -1 is used when
                    // nothing is current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            // For example, an item playing at index 4 of the old list that sits at
                            // index 2 in the new one yields 2; a still-matching old index is
                            // reused unchanged.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an out-of-range value leaves
                    // newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play, pause or stop state onto the playlist that is about
                // to replace the service's.
                newPlaylist.setPlaybackState(audio.audioService.getPlaybackState());
            }
            // Reached whenever the service exists, even when it had no playlist, and forces player
            // type 0, the value every play path in this class uses.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.setPlayerType(0);
        }
    }

    static void showPlayPause(Audio125300 audio, boolean playingTrack) {
        // Pause appears only when a track plays and the service holds this playlist;
        // updatePlayPauseButtons does the check.
        audio.updatePlayPauseButtons(playingTrack);
    }

    static boolean isDebugEnabled() {
        return false;
    }

    static boolean isNewHtml(Audio125300 audio, String url) {
        return audio.isDifferentFromLastHtml(url);
    }

    static boolean isTracingEnabled() {
        return true;
    }

    static void resetTrackInfoScroll(Audio125300 audio) {
        audio.trackInfoScrollY = 0;
    }

    static boolean isVerboseEnabled() {
        return false;
    }

    static void clearPendingItem(Audio125300 audio) {
        audio.pendingItem = null;
    }

    static void clearLoadTask(Audio125300 audio) {
        audio.loadTask = null;
    }

    static void stopProgress(Audio125300 audio) {
        // Needs both the controller and the time view; after stopping, the label is forced visible
        // so the pause blink cannot leave it hidden.
        if (audio.progressController != null && audio.currentTimeView != null) {
            audio.progressController.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio125300 audio) {
        // Looks the seek bar up again because onStop sets the field to null; the time label is
        // zeroed even when no seek bar is found.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    static void startProgress(Audio125300 audio) {
        if (audio.progressController != null) {
            audio.progressController.start();
        }
    }

    static void updateModeIcons(Audio125300 audio) {
        // Both indicators come from the stored preferences, not from the playlist or the service.
        audio.updateShuffleIcon(audio.getShuffleMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio125300 audio) {
        // Index 0 is used both as playlist index and as adapter position by playTrackAt.
        audio.playTrackAt(0);
    }

    static void clearSyncPending(Audio125300 audio) {
        audio.syncPending = false;
    }

    static void clearAudioCache(Audio125300 audio) {
        audio.audioCache = null;
    }

    // Implements View.OnClickListener
    @Override
    public void onClick(View v) {
        Intent i;

        // A null view is ignored; otherwise the view id alone picks the action.
        if (v == null) return;

        int id = v.getId();

        // Play hands this screen's playlist to the service before starting it with the current
        // index (0 when there is no playlist); while audioService is null the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(0);
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.valratro.hati.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 0);
                startService(i);
            }

        } else if (id == R.id.pause) {
            // Pause and stop send only the service's own actions and do not check whether the
            // service holds this playlist.
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {
            // While the service holds this playlist, skipping is left to the service; otherwise
            // only the local current index moves and the list redraws, and no playback starts.
            if (isPlayingPlaylist()) {
                i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // With neither the service's playlist nor a local one, the user only gets an error
                // toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.moveToNext(AdvanceType.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL counts as on, so the tap always toggles between the
            // two named modes.
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode stores each
            // step and shows its message.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intent intent;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built once, as the menu is created, so its text names the track
        // current at that moment.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
                    intent = buildShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonItems(inflater, menu, false);

        // refreshMenuItem is kept only when a refresh action is needed; if showRefreshProgress ran
        // before the menu existed it set startProgressWhenReady, and the spinner is started here
        // instead.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Nulling the field keeps showRefreshProgress from touching an item that was removed
            // from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entry follows changes made through
        // the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any mode without its own entry falls back to the off item.
                RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Add context menu items for operations on item in playlist.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        AudioItem audioItem;

        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast relies on the menu coming from the list registered in onCreate; list positions
        // plus playlistOffset give playlist indices.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // For example, list position 2 with an offset of 1 gives playlist index 3.
        int index = info.position + playlistOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Each entry's item id carries the list position and its group id the action;
                // onContextItemSelected adds playlistOffset back to the id.
                menu.add(Menu.FIRST + 5, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the header falls back to a generic title and the info entry is
                // left out, but the sound and share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasPhone counts a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(Menu.FIRST, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Process selection of item in context menu for item in playlist.
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean used = false;
        Intent intent = null;

        // The item id is the list position stored by onCreateContextMenu; -1 means an entry not
        // created here, which goes to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            String title;

            // Converts the list position into a playlist index with the same offset used when the
            // menu was built.
            position += playlistOffset;
            switch (menuItem.getGroupId()) {
                case (Menu.FIRST):
                    // Permission flags are checked again, and the choice counts as handled even
                    // when it is not permitted.
                    if (ringtoneAllowed) setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    used = true;
                    break;

                case (Menu.FIRST + 1):
                    if (notificationAllowed)
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    used = true;
                    break;

                case (Menu.FIRST + 2):
                    if (alarmAllowed) setRingtone(position, RingtoneManager.TYPE_ALARM);
                    used = true;
                    break;

                // The shared text comes from formatNowPlaying for the chosen row; an empty result
                // is replaced with the app name inside the listening_to string.
                case (Menu.FIRST + 3):
                    if (shareAllowed) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                title = formatNowPlaying(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // An intent exists only when an item was found, so error paths just show
                        // their toast.
                        if (intent != null) startActivity(intent);
                    }
                    used = true;
                    break;

                // Stores the item, then shows dialog 3, whose onPrepareDialog starts a loader for
                // pendingItem.
                case (Menu.FIRST + 5):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    used = true;
                    break;

                // Only remote items that are not live streams are downloaded; with the cache
                // service present it is called directly, otherwise a DOWNLOAD intent starts it.
                // This group passes true for autoplay, the next group false.
                case (Menu.FIRST + 10):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument mirrors the AUTOPLAY extra sent on the intent
                                // path below.
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                intent = new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valratro.hati.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 11):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                intent = new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valratro.hati.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 12):
                    // Cancelling needs the cache service itself; unlike downloading and deleting
                    // there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 13):
                    // Both groups start playback at the chosen index.
                    playTrackAt(position);
                    used = true;
                    break;

                case (Menu.FIRST + 14):
                    playTrackAt(position);
                    used = true;
                    break;

                case (Menu.FIRST + 15):
                    // Pausing applies only when the service holds a matching playlist and the
                    // chosen row is its current track; auto-resume is switched off before the
                    // pause is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 16):
                    // Same guard as pause: only the current track of a matching playlist can be
                    // stopped from its row.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 17):
                    if (audioService != null && playlist != null) {
                        // Set only when a position was actually reset, so the list redraws only
                        // then.
                        boolean shouldReset = false;
                        // Reset player if the selected track is the one being played.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoResume(false);
                            // For the current track, the player is moved to 0 and, when the cache
                            // service exists, the stored resume position for its URI is cleared
                            // too.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            shouldReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            shouldReset = true;
                        }

                        // Reset list adapter.
                        if (shouldReset) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    used = true;
                    break;

                case (Menu.FIRST + 18):
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is absent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                            } else {
                                intent = new Intent("com.valratro.hati.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valratro.hati.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;

                default:
                    // Unknown groups go to the superclass, which decides whether the choice counts
                    // as handled.
                    used = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            used = super.onContextItemSelected(menuItem);
        }
        return used;
    }


    // Implements SherlockListActivity.onCreate().
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean valid;
        ListView listView;
        TextView textView;
        View view, v;
        ViewStub stub;
        LinearLayout contentLayout;
        Display display;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate music controls and set color of track title.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id of their own root view instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            v = stub.inflate();
            if (v != null) {
                textView = (TextView) v.findViewById(R.id.track_title);
                if (textView != null) {
                    // parseColor throws IllegalArgumentException for a malformed string; in that
                    // case the layout's color stays.
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            } else {
                // If inflation returns nothing the stub is hidden so no empty space is left.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while still null; updatePlayPauseButtons uses the same lazy
        // lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) indicatorBox.setOnClickListener(this);

        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) indicatorBox.setOnClickListener(this);

        // Resolve theme once per activity lifetime.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // Set up action bar.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar,
                    false,
                    activityHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Register list for context menu.
        listView = getListView();
        // Long presses on rows now reach onCreateContextMenu, whose cast depends on this list.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio125300_background_image);
        }

        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }

        // Restores the Track Info state that onSaveInstanceState wrote under the same keys; all
        // keys must stay identical in both methods.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Retrieve saved metadata in case we need to reshow it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // valid is true when an info request was pending or the dialog was showing; it decides
            // the playlist load age further down.
            valid = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put straight back into the title view, which also stores it
            // again in statusText.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            valid = false;
        }
        // Cleared on every creation; updateListView syncs with the service only while this is
        // true.
        syncPending = false;

        // When the playlist manager is already loading, no new load starts here; the flags are
        // recomputed only on a first start, since a restored bundle already carries them.
        if (!Audio125300_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager service asynchronously; fixed ones are
            // built right here from the four track arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio125300_track_types, R.array.Audio125300_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes one day as the maximum age when no Track Info request or dialog was
                // active, and 0 otherwise.
                loadPlaylist(!showingTrackInfo && !valid ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create and set playlist.
                playlist = new PlaylistBuilder(this).
                        setPath("Audio125300/playlist_583129_341420_125300").
                        setTracks(this, R.array.Audio125300_track_files,
                                R.array.Audio125300_track_titles,
                                R.array.Audio125300_track_descriptions,
                                R.array.Audio125300_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlaylistMode(getShuffleMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwnerClass(this.getClass().getName()).
                        build();
                updateListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio125300_track_types, R.array.Audio125300_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Starts the spinner or, before the menu exists, defers it through
            // startProgressWhenReady.
            if (Audio125300_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, contentLayout);

        // Apply screen settings.
        ScreenHelper.init(this);

        // The rotation stays -1 when no default display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }


    /**
     * Builds title (artist, album, year) from only the non-empty parts, appends the URI for remote
     * items, falls back to the URI when the title is empty, and wraps the result in listening_to;
     * a null item wraps an empty string. For example, title Song, artist A, no album and year 1999
     * give Song (A, 1999).
     */
    private String formatNowPlaying(AudioItem item) {
        String str = "";
        String title;
        String album, artist, year;

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                artist = item.getArtist();
                album = item.getAlbum();
                year = item.getYear();
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                if (artistAvailable || albumAvailable || yearAvailable) {
                    str = title + " (";
                    if (artistAvailable) {
                        str += artist;
                        if (albumAvailable) {
                            str += ", " + album;
                        }
                        if (yearAvailable) {
                            str += ", " + year;
                        }
                    } else {
                        if (albumAvailable) {
                            str += album;
                            if (yearAvailable) {
                                str += ", " + year;
                            }
                        } else if (yearAvailable) {
                            str += year;
                        }
                    }
                    str += ")";
                } else {
                    str = title;
                }
                if (item.isRemote()) {
                    // A space separates the label from the appended URI.
                    if (str.length() > 0) str += " ";
                    str += item.getUri();
                }
            } else {
                // An item without a title is named by its URI alone, or by nothing when the URI is
                // empty.
                String name = item.getUri();
                if (name != null && name.length() > 0) {
                    str = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, str);
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and that a plain ringtone has a phone radio; each
     * failure has its own toast, and only full success starts SetRingtoneService with the item,
     * folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Intent intent = null;

            if (playlist != null) {
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(index);
                if (validIndex) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.valratro.hati.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager types
            // passed by onContextItemSelected.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * as an extra; the manager's broadcasts are what playlistManagerReceiver is registered for in
     * onStart.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(Audio125300_PlaylistManager.Action.LOAD, null, this, Audio125300_PlaylistManager.class);
        intent.putExtra(Audio125300_PlaylistManager.Extra.FILENAME, "Audio125300_playlist.json");
        intent.putExtra(Audio125300_PlaylistManager.Extra.MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    // Show playlist in list view and restore its scroll position.
    private void updateListView(ListView lv) {
        PlaylistRowAdapter adapter;

        if (lv != null) {
            // Create adapter for list.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistRowAdapter(this, playlist, R.layout.audio_list_row_audio125300));
            } else {
                adapter = (PlaylistRowAdapter) getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Activity-private preferences written by savePlaybackPosition; the defaults put the
            // list at the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", TOP_POSITION);
                int listTop = preferences.getInt("listTop", TOP_OFFSET);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Only when a sync was requested: if the service is playing or paused a playlist that
            // does not match this one, playback restarts at index 0 of this one. The flag is
            // cleared either way.
            if (syncPending && playlist != null && audioService != null) {
                boolean isSubset = playlist.matches(audioService.getPlaylist());
                if ((audioService.isPlaying() || audioService.isPaused()) && !isSubset) {
                    playTrackAt(0);
                }
                syncPending = false;
            }
        }
    }

    /**
     * Clears the in-flight markers first, so onDestroy will not cancel a finished loader and a
     * saved state will not ask for the item again; the item and metadata then go to a
     * TrackInfoPoster on the UI thread.
     */
    private void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        loadTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new TrackInfoPoster(this, item, metadata));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Ids used here: 0 is the about box, 2 the Track Info view, 3 the progress dialog shown
        // while info loads; anything else goes to the superclass.
        switch (id) {
            case 0:
                dialog = DialogFactory.createAboutDialog(this);
                break;

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the loaders report no progress to this dialog.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    // Implements SherlockListActivity.onOptionsItemSelected().
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean used = false;

        // Shuffle choices leave used false, so the item still goes on to ActionBarHelper and the
        // superclass; repeat choices count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                used = true;
                break;

            case (R.id.refresh):
                // Saves scroll position and player state first, so updateListView can restore the
                // scroll once the expanded playlist is shown.
                savePlaybackPosition();
                expandPlaylist();
                used = true;
                break;

            case (R.id.share):
                startActivity(buildShareIntent());
                used = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
        }
        // Short-circuits, so later handlers run only when earlier ones did not claim the item.
        return used || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Implements SherlockListActivity.onPrepareDialog().
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView scrollView;
        View headingView, lineView;

        // Dialog 2 is refilled on every show; each optional field shows its heading, divider line
        // and text only when non-empty and otherwise hides all three.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title is replaced with the track_has_no_title string
                    // instead of being hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll is restored after layout by posting to the scroll view, and
                            // only when a description is shown.
                            scrollView.post(new RestoreScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the loader for pendingItem: live streams use MetadataLoadTask unless
            // the URI equals lastBadHtml, when empty metadata is posted at once; asset items are
            // opened from the playlist's folder; other items use RemoteLoadTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (isDifferentFromLastHtml(item.getUri())) {
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        // Stored in loadTask so onDestroy can cancel it.
                        loadTask = metadataTask;
                        metadataTask.execute(item.getUri());
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        loadTask = assetTask;
                        try {
                            String filename = item.getUri();
                            String folder = playlist.getFolder();
                            // For example, folder music and URI a.mp3 open music/a.mp3; a null or
                            // empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            // On an open failure the in-flight markers are cleared just as
                            // postTrackInfo does, and IoErrorPoster is posted to the UI thread
                            // instead.
                            ioe.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new IoErrorPoster(this, item));
                            }
                        }
                    } else {
                        RemoteLoadTask remoteTask = new RemoteLoadTask(callback);
                        loadTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item nothing is loaded and NoTrackPoster is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new NoTrackPoster(this));
                }
            }
        }
    }

    // Indicate state of shuffle mode.
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Any mode without its own icon shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    // Set shuffle mode and remember it.
    private void setShuffleMode(PlaylistMode mode, String msg) {
        Playlist servicePlaylist = null;
        SharedPreferences preferences;

        // The local playlist is reshuffled every time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports an order different from it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // Same preference file getShuffleMode reads; commit writes before returning, so a
        // following getShuffleMode sees the new mode.
        preferences = getSharedPreferences("com.valratro.hati.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user.
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    // Indicate state of repeat mode.
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    // Set repeat mode and remember it.
    private void setRepeatMode(RepeatMode mode, String msg) {
        SharedPreferences prefs;

        // Both the service and the local playlist get the mode, with no matching check, unlike
        // setShuffleMode, which updates the service's playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);
        // Same preference file getRepeatMode reads, under REPEAT_MODE.
        prefs = getSharedPreferences("com.valratro.hati.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user.
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    // Update play/pause buttons.
    private void updatePlayPauseButtons(boolean playingTrack) {
        // Pause shows only when a track plays and the service holds this playlist; in every other
        // case the play button shows.
        boolean displayPause = (playingTrack && this.isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if specified URL differs from the one last recorded.
    private boolean isDifferentFromLastHtml(String url) {
        boolean valid = false;

        // A null URL gives false; otherwise true unless it equals lastBadHtml, and a null
        // lastBadHtml never equals a non-null URL.
        if (url != null) {
            valid = !url.equals(lastBadHtml);
        }
        return valid;
    }

    // Start playback of track at specified position.
    private void playTrackAt(int position) {
        AudioItem item;

        // The index is set on the local playlist even when no service is available.
        if (playlist != null) playlist.setCurrentIndex(position);
        // The same number serves as a playlist index here and as an adapter position on this line.
        item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            final Intent intent;

            // Hands over this playlist, switches auto-resume off and then sends the play action
            // with the index.
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valratro.hati.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so updatePlaybackUi looks the title view up again and fills it from the
            // service's now-playing text.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Display message as temporary feedback in overlay.
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            // One Toast is created and reused, so successive messages update it instead of each
            // building a new one.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    // Returns user-friendly name of ringtone type.
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                // Any other type value is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Set total time indicator.
    private void setTotalTimeText(String str) {
        // The view is looked up on first use.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    // Set current time indicator.
    final void setCurrentTimeText(String str) {
        // stopProgress needs currentTimeView non-null, and this lookup is where it gets set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    // Ask the playlist manager to expand the playlist.
    final void expandPlaylist() {
        Intent intent = new Intent(Audio125300_PlaylistManager.Action.EXPAND, null, getApplicationContext(), Audio125300_PlaylistManager.class);
        // Builds a playlist without tracks, carrying only path, modes and owner, publishes it as
        // the manager's current playlist, then sends EXPAND with the four track array ids and the
        // JSON file name; the spinner runs until hideRefreshProgress.
        Playlist newPlaylist = new PlaylistBuilder(this).
                setPath("Audio125300/playlist_583129_341420_125300").
                setLoadMode(PlaylistLoadMode.AUTOMATIC).
                setPlaylistMode(getShuffleMode()).
                setRepeatMode(getRepeatMode()).
                setOwnerClass(this.getClass().getName()).
                build();
        if (newPlaylist != null) {
            Audio125300_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra(Audio125300_PlaylistManager.Extra.FILES_RES_ID, R.array.Audio125300_track_files);
            intent.putExtra(Audio125300_PlaylistManager.Extra.TITLES_RES_ID, R.array.Audio125300_track_titles);
            intent.putExtra(Audio125300_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, R.array.Audio125300_track_descriptions);
            intent.putExtra(Audio125300_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.Audio125300_track_types);
            intent.putExtra(Audio125300_PlaylistManager.Extra.FILENAME, "Audio125300_playlist.json");
            // Asks the manager to save the playlist to the same file once it is expanded.
            intent.putExtra(Audio125300_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the build yields no playlist, the old playlist is shown again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    // Update track title.
    final void setTrackTitle(String title) {
        // Stored even when no view is found, so onSaveInstanceState can still keep it.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Retrieves repeat mode.
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences;

        // The default name makes an unset preference give OFF; a stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Retrieves shuffle mode.
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        // Same file setShuffleMode writes; an unset preference gives SEQUENTIAL.
        SharedPreferences preferences = this.getSharedPreferences("com.valratro.hati.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            // A stored name that is not a PlaylistMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Save list scroll position, player state and current track.
    private void savePlaybackPosition() {
        // Saves the first visible row and its top pixel offset, the pair setSelectionFromTop takes
        // back in updateListView; for example, row 5 scrolled up by 12 pixels saves 5 and -12.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no rows drawn yet the offset is 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (isPlayingPlaylist()) {
                    // Runs only while the service holds this playlist; a negative position such as
                    // -1 is stored as 0.
                    savedPosition = Math.max(audioService.getPosition(), 0);
                }

                if (playlist != null) {
                    // The playback state is stored by enum name together with the current index.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // Returns true if service is playing this playlist, false otherwise.
    final boolean isPlayingPlaylist() {
        boolean playing = false;

        // True whenever the service holds a matching playlist, whatever its playback state.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                ) {
            playing = true;
        }
        return playing;
    }

    // Returns true if device has phone.
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so ringtone entries are still
        // offered then.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Create an intent used for sharing the current track.
    private Intent buildShareIntent() {
        String currentTrackLabel = "";
        String appName, str;
        Intent intent;
        AudioItem item;

        // Prefers the service's now-playing text while it is prepared, skipping the no_track
        // placeholder, and appends the URI of a remote current item; otherwise the playlist's
        // current item is formatted.
        if (audioService != null && audioService.isPrepared()) {
            str = audioService.getNowPlayingText();
            if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                currentTrackLabel = getString(R.string.listening_to, str);
            }
            item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (currentTrackLabel.length() > 0) currentTrackLabel += " ";
                currentTrackLabel += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            currentTrackLabel = formatNowPlaying(playlist.getCurrentItem());
        }
        // When neither source gave text, the share names the app instead.
        if (currentTrackLabel.length() == 0) {
            appName = ActionBarHelper.getAppName(this, themeId);
            currentTrackLabel = getString(R.string.listening_to, appName);
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, currentTrackLabel);
        return intent;
    }

    // Start action bar in-progress indicator.
    private void showRefreshProgress() {
        // Before the menu is built refreshMenuItem is null, so the request is remembered and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Stop action bar in-progress indicator.
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also drops a deferred start, so a spinner requested before the menu existed will not
        // appear later.
        startProgressWhenReady = false;
    }

    // Update playback UI elements.
    final void updatePlaybackUi() {
        // Looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the bar is
            // disabled.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max is the service duration, so progress values from getPosition use the
                    // same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when playTrackAt or onStop has cleared the title
                    // view.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position, and the bar and label show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(DisplayFormats.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(DisplayFormats.formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable is scheduled one second later only while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // A service that is not prepared leaves the bar at zero but still enabled.
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Save playlist.
    final void savePlaylist() {
        Intent intent = new Intent(Audio125300_PlaylistManager.Action.SAVE, null, this, Audio125300_PlaylistManager.class);
        intent.putExtra(Audio125300_PlaylistManager.Extra.FILENAME, "Audio125300_playlist.json");
        // The playlist is published to the manager's static slot before the save intent is sent.
        Audio125300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // Cancels an unfinished info loader with interruption allowed, then drops references to
        // it, the pending item and the service.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;


        // Drops both the image and background drawables from the view before releasing it.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + playlistOffset;
        // Negative indices, which a negative offset could produce, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // Save playback position.
        savePlaybackPosition();

        // Cleared here; onRetainNonConfigurationInstance sets it.
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded status reruns expansion,
        // a saved one reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio125300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list once and then drops it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is under way before deferring to the superclass.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Kept in the field as well as written to the bundle.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // Written only while a request is pending, so onCreate reads null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();
        ActivityLifecycleHelper.onStart(this);

        // Update action bar appearance.
        ActionBarHelper.refreshActionBar(getSupportActionBar(), themeId);

        // Reread from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds at most once per start cycle; onStop resets both flags.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to audio service.
            serviceBindRequested = true;
            Intent intent = new Intent("com.valratro.hati.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0, the same value the play paths set on the service.
            intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio state changes.
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, so each is registered once until onStop
            // unregisters it and sets it back to null.
            filter = new IntentFilter("com.valratro.hati.broadcast.STATE_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.POSITION_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.TRACK_CHANGED");
            filter.addAction("com.valratro.hati.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio125300$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver for ringtone service.
        if (ringtoneReceiver == null) {
            // Listens for both a successful ringtone set and an error from SetRingtoneService.
            filter = new IntentFilter("com.valratro.hati.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valratro.hati.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio125300$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        // Register receiver for playlist manager service.
        if (playlistManagerReceiver == null) {
            // Covers loaded, not loaded, saved, expanded and error broadcasts from the playlist
            // manager.
            filter = new IntentFilter(Audio125300_PlaylistManager.Broadcast.PLAYLIST_LOADED);
            filter.addAction(Audio125300_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
            filter.addAction(Audio125300_PlaylistManager.Broadcast.PLAYLIST_SAVED);
            filter.addAction(Audio125300_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
            filter.addAction(Audio125300_PlaylistManager.Broadcast.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio125300$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Show indicators and hook up events for music controls.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Audio125300_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Interrupt fetching of info.
        if (trackInfoTask != null) {
            // Cancels and drops the info task with interruption allowed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind from service.
        if (serviceBound || serviceBindRequested) {
            // Unbinds when a bind was only requested as well, so a bind still pending is undone
            // too.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receiver for audio state changes.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for ringtone service.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister receiver for playlist manager service.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget cached audio UI views.
        trackTitleView = null;
        // The seek bar and title view are looked up again on next use.
        seekBar = null;

        // Stops the spinner and drops any deferred start.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }
}
