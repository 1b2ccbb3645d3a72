/*
 * Drives a podcast episode list screen that shows a playlist built from track resource arrays and
 * lets the user play, download, share or inspect each track. The playlist is built directly or
 * handled by a playlist manager service that loads, expands and saves it as a JSON file. Playback
 * runs through a bound AudioService and caching through a bound AudioCacheService. Both services
 * are bound in onStart and unbound in onStop, together with four broadcast receivers that carry
 * service events back into the activity. Most actions are intents started on those services, while
 * the fields hold the shared state: the playlist, the service references, the text for the track
 * info dialog and flags such as a pending refresh spinner. List position, repeat mode and dialog
 * state go to preferences or the instance bundle so they survive restarts and rotation.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.io.File;
import java.io.IOException;

/**
 * A list activity with an ActionBarSherlock action bar; it also takes taps on its own transport
 * and indicator buttons through View.OnClickListener.
 */
public class Podcast20360 extends SherlockListActivity
        implements View.OnClickListener {

    // Misc.
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the theme has not been resolved yet. onCreate looks it up once, and the value then
     * feeds the action bar, menu and share-text helpers.
     */
    int themeStyle = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so each new repeat message replaces the
     * text of one toast instead of stacking new toasts.
     */
    private Toast statusToast = null;

    // AudioService and playlist
    AudioService audioService;
    /**
     * Cleared together with serviceBindRequested in onStop, and either flag being set is enough
     * for onStop to unbind. bindAudioService and playTrack bind only while this is false.
     */
    boolean audioServiceBound = false;
    /**
     * Set before bindService is called, so a bind still waiting for its connection callback is
     * neither requested twice nor left bound when onStop runs.
     */
    private boolean serviceBindRequested = false;
    /**
     * When set, the next updateListAdapter call that has both a playlist and a bound service may
     * start track 0, and then clears the flag; onCreate resets it to false.
     */
    boolean needsPlaylistSync;
    /**
     * May be null until onCreate builds it or the playlist manager supplies it, so most handlers
     * check it before use.
     */
    Playlist playlist;

    AudioCache audioCache;

    // Download and streaming audio cache
    AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set in onStart before binding, so a bind that is still pending is unbound in onStop and a
     * second onStart does not bind again.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    // Broadcast receiver
    private AudioServiceReceiver audioReceiver;

    // Set ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the playlist manager's load, save, expand and error broadcasts,
     * then unregistered and nulled in onStop so the next onStart registers it afresh.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    String trackInfoTitle;
    /**
     * This field and the other trackInfo strings hold the text for the track info dialog.
     * setTrackInfo fills them, onPrepareDialog shows each one or hides its section when it is null
     * or empty, and the instance bundle carries them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of dialog 2, created in onCreateDialog and read again in onPrepareDialog
     * and onSaveInstanceState; it stays null until the dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Saved in the bundle. When it comes back true, onCreate does not age the saved playlist, and
     * onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, saved so that onCreate can put it back on the title
     * view after recreation.
     */
    private String statusText;
    /**
     * The description scroll offset in dialog 2. It is captured from the live scroll view in
     * onSaveInstanceState and read back in onCreate, with a default of 0.
     */
    int trackInfoScrollY;

    /**
     * Null whenever the options menu has not been built or the refresh item was removed;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for an expandable playlist; it decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * show it later; it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * shareMenuEnabled adds a Share entry to each row's context menu. shareActionEnabled decides
     * whether the action bar gets a ShareActionProvider or loses its share item.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = false;

    /**
     * List view state from onRestoreInstanceState, held until onResume applies it once and clears
     * it.
     */
    private Parcelable listState;

    // Track indicator view
    private TextView trackTitleView;

    // Offset of the first playlist item within the list
    private int playlistOffset;

    // Track loading (for getting metadata)
    TrackInfoLoader trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. It is set from the context menu, saved in the
     * bundle, and cleared by onTrackInfoReady or on an asset error.
     */
    AudioItem loadingItem;

    // Playlist loading
    PlaylistLoadTask playlistLoadTask;
    /**
     * True when the track resources go through the playlist manager. It gates the refresh action,
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Seekbar
    SeekBar seekBar;
    TextView timeCurrentView;

    // Configuration state bundle
    private boolean retainingConfig;

    // Time handler
    private final Handler handler = new Handler();

    // Track last screen rotation
    private int lastRotation = -1;

    // The current background image, if any
    private ImageView backgroundImage;

    /**
     * URI of a live stream that isNewHtml treats as already bad, so its metadata is not fetched
     * again. It is volatile so a write from any thread is seen by the UI thread's reads, and it is
     * kept across recreation in the bundle.
     */
    volatile String lastBadHtml;

    boolean playlistLoaded = false;

    /**
     * Static, so it is shared by every instance; it gates the download entries of the context
     * menu.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Each of these flags enables one of the ringtone, notification and alarm context actions.
     * onContextItemSelected ignores groups 1 to 3 while the matching flag is false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    private ServiceConnection audioServiceConnection = new AudioConnection(this);

    // Blinks the current time while playback is paused
    private ProgressController progressController = new ProgressController(new Podcast20360$ProgressTickRunnable(this));

    Runnable positionUpdater = new PositionUpdater(this);

    private static String formatTime(int time) {
        return DisplayFormats.formatTime(time);
    }

    /**
     * Builds the "listening to" text for a track: its title with artist, album and date (if any)
     * followed by its URI.
     */
    private String getListeningText(AudioItem item) {
        // Present parts are joined as "title (artist, album, date)" with ", " between them. For
        // example, title "Intro", artist "Ann", no album and a date give "Intro (Ann, <formatted
        // date>)", then a space and the item's URI.
        String listeningTo;
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // With none of the three parts present, the title stays bare with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            // DateParser parses the date, and DateUtils renders it as a date only,
                            // with no time of day and with abbreviated names.
                            text += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            text += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        text += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = text + ")";
                }

                listeningTo = (title.length() > 0 ? title + " " : title) + item.getUri();
            } else {
                // Without a title, the URI alone is used, or an empty string when the URI is
                // missing too.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.getUri();
                } else {
                    listeningTo = "";
                }
            }
        } else {
            listeningTo = "";
        }

        // The result is always the listening_to string with the chosen text substituted as its
        // argument.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Hands the selected item to SetRingtoneService after refusing, with a toast, each case it
     * cannot handle: no mounted external storage, no playlist, an index outside the playlist, a
     * live stream, or a ringtone on a device without telephony. The outcome is reported later
     * through the RINGTONE_SET or ERROR broadcasts that onStart registers for.
     */
    private void setRingtone(int index, int type) {
        boolean mediaAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // External storage must be mounted; getRingtoneTypeName supplies the sound type word for
        // the message.
        if (!mediaAvailable) {
            String name = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields null here, which leads to the "could not get selected item"
            // toast.
            AudioItem item =
                    playlist.isValidIndex(index) ?
                            playlist.getItem(index) :
                            null;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    String name =
                            getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                } else {

                    boolean onCellNetwork;
                    TelephonyManager manager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone, so only a device that reports
                    // PHONE_TYPE_NONE is refused. Notification and alarm sounds are allowed either
                    // way.
                    if (manager != null) {
                        onCellNetwork =
                                TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
                    } else {
                        onCellNetwork = true;
                    }
                    if (!onCellNetwork && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valratro.hati.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.valratro.hati.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * as an extra. Nothing is returned here; the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeInMillisecs) {
        // Load playlist using the playlist manager service
        Intent intent = new Intent("com.valratro.hati.Podcast20360.PlaylistManager.action.LOAD", null,
                this, Podcast20360_PlaylistManager.class);
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Podcast20360_playlist.json");
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on first use. Later calls swap in the current playlist and, if
     * bound, the cache service, so the same adapter is kept. It then restores the scroll position
     * stored by savePlaybackState and performs any pending playlist sync. The defaults 0 and 0 put
     * the list at the top.
     */
    void updateListAdapter(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache is not pushed, so a cache set earlier stays on the adapter
                    // until onStop clears it.
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            // Restore the list scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback restarts from track 0 when the service is
                // stopped, or when it is paused on another playlist. A paused service on this
                // playlist, or a playing one, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrack(0);
                }
                // The sync request is consumed even when nothing was started.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Ends a track info fetch by clearing the task and the loading item at once. It then posts
     * TrackInfoReadyRunnable to the handler, which was created with the activity, so the dialog
     * work runs on the UI thread even if this is called from another thread.
     */
    void onTrackInfoReady(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        loadingItem = null;
        if (handler != null) {
            handler.post(new TrackInfoReadyRunnable(this, item, metadata));
        }
    }

    /**
     * With stream metadata, the title gains two line separators and the stream title, e.g.
     * "Morning Show", a blank line, then "Song A". The status block then lists online or offline,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata,
     * or with the shared empty instance (compared by identity), the status text is empty so
     * onPrepareDialog hides it. Artist, album and year are always blanked, and the description is
     * copied from the item.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(),
                            metadata.getUniqueListeners())).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Applies the mode in three places: the bound service, the local playlist and the REPEAT_MODE
     * entry of a shared preferences file, so the choice is stored whether or not a service is
     * bound. commit writes synchronously. A null or empty message skips the toast, which is how
     * the options menu entries set the mode silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences preferences = getSharedPreferences("com.valratro.hati.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache assigns to that URI.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; in that case onPrepareDialog reports empty
     * metadata instead of starting a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts playback of one playlist index through AudioService. The item is read from the list
     * adapter, so an adapter must already be set. A saved cache position of 0 or more is passed as
     * SEEK_TO so playback resumes there. With no service reference nothing is sent, even though
     * the playlist's current index has already moved.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valratro.hati.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the last saved position, if any
                int position = audioCacheService.getPosition(item.getUri());
                if (position >= 0) {
                    intent.putExtra("com.valratro.hati.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binding with the same play intent covers a play that comes before onStart's bind has
            // completed; serviceBindRequested makes onStop unbind it.
            if (!audioServiceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Replaces the service's playlist with a newly loaded one while keeping its current track. If
     * the service holds a playlist other than this activity's, that playlist must match the new
     * one or nothing changes. The current index is then kept when it still points at the service's
     * current item; otherwise the item is looked up by identity and then by URI. For example,
     * index -1 with the service playing b and a new list [a, x, b] gives index 2. The repeat mode
     * is copied from the service.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isSameAs(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(2);
        }
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * playlist with the same path and owner, built without setTracks, is registered as the
     * manager's current playlist. The resource ids travel as extras, and the manager is told to
     * save the result to the JSON file. The refresh spinner is started here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.valratro.hati.Podcast20360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20360_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setPath("Podcast20360/podcast_playlist_583129_341420_20360")
                .setLoadMode(PlaylistLoadMode.MANUAL)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClass("com.valratro.hati.Podcast20360_Episode")
                .build();
        if (newPlaylist != null) {
            Podcast20360_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast20360_track_files);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast20360_track_titles);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast20360_track_descriptions);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast20360_track_types);
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Podcast20360_playlist.json");
            intent.putExtra("com.valratro.hati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder returns null, the manager is never asked, and the list is refreshed
            // with the playlist already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = PlaylistMode.SEQUENTIAL;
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

    /**
     * Stores the first visible row and its top offset in pixels, which updateListAdapter later
     * passes to setSelectionFromTop. For example, row 12 scrolled 30 px above the top gives
     * listIndex 12 and listTop -30. With a playlist it also records the playback state name and
     * the current index. getPreferences uses a file private to this activity.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether the service is playing, paused or
     * stopped. The prev and next buttons use it to choose between commanding the service and
     * moving the local cursor.
     */
    final boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * With a prepared service, the text is the now-playing text inside listening_to (unless it
     * equals the no_track placeholder), followed by the current item's URI. Otherwise the
     * playlist's current item is described through getListeningText. If both yield nothing, the
     * app name is shared inside listening_to instead.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = getListeningText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. When the menu does not exist yet,
     * the request is only remembered.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Show it once the options menu has been created
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a recreated menu does not restart the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * The task reference is kept so that onStop can cancel it.
     */
    private void loadPlaylist() {
        playlistLoadTask = new PlaylistLoadTask(this);
        if (playlistLoadTask != null) {
            playlistLoadTask.execute();
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before the SAVE intent,
     * because only the file name travels in the intent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.valratro.hati.Podcast20360.PlaylistManager.action.SAVE", null, this,
                Podcast20360_PlaylistManager.class);
        intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", "Podcast20360_playlist.json");
        Podcast20360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void bindAudioService() {
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and the player type extra go with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.valratro.hati.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getListView and the findViewById lookups below.
        setContentView(R.layout.audio_list);

        // The theme is resolved once; the -1 sentinel avoids repeating the lookup.
        if (themeStyle == -1) {
            themeStyle = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }

        ListView list = getListView();
        // Registering the list makes long presses open the per-row menu built by
        // onCreateContextMenu.
        this.registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(
                    R.drawable.podcast20360_background_image);
        }
        // A tint drawn over the background image; setBackgroundColor takes a packed ARGB int.
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }

        // Restore app state if it was saved
        boolean restoreLocalDialog = false;
        // Only present after recreation; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            loadingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A dialog needs restoring when track info was being shown or was still loading.
            restoreLocalDialog = showingTrackInfo || (loadingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistSync = false;
        // While the manager reports a load in progress, no new load is started and no playlist is
        // built here.
        if (!Podcast20360_PlaylistManager.isLoading(this)) {

            // Expandable playlists go through the playlist manager. Otherwise the playlist is
            // built straight from the four resource arrays and shown at once.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast20360_track_types,
                            R.array.Podcast20360_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit of one day applies only when no dialog is being restored;
                // otherwise 0 is passed.
                long maxAgeInMillisecs = 0;
                if (!showingTrackInfo &&     // Never age saved playlist when showing track info
                        !restoreLocalDialog) {  // Never age saved playlist if loading track info
                    // Reload a saved playlist that is older than a day
                    maxAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistIfStale(maxAgeInMillisecs);
            } else {
                // Create playlist directly since not using the playlist manager
                playlist = new PlaylistBuilder(this)
                        .setPath("Podcast20360/podcast_playlist_583129_341420_20360")
                        .setTracks(this, R.array.Podcast20360_track_files,
                                R.array.Podcast20360_track_titles,
                                R.array.Podcast20360_track_descriptions,
                                R.array.Podcast20360_track_types)
                        .setLoadMode(PlaylistLoadMode.MANUAL)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClass("com.valratro.hati.Podcast20360_Episode")
                        .build();
                updateListAdapter(list);
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {

                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast20360_track_types,
                                R.array.Podcast20360_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is underway, the spinner is requested now and appears once the menu
            // exists.
            if (Podcast20360_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use media/ringer volume for this application
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        ScreenHelper.init(this);

        // Remember the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * This method is called when the sending activity has finished, with the
     * result it supplied.
     *
     * @param requestCode The original request code as given to startActivity().
     * @param resultCode  From sending activity as per setResult().
     * @param data        From sending activity as per setResult().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Called when the user hits the Back key.
     */
    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Handles taps on the transport and indicator controls. Play, pause and stop are sent as
        // service intents and do nothing until the service is bound.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Play resumes the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the service.
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.valratro.hati.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.valratro.hati.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous or next
            // track. Otherwise only the local cursor moves and the list redraws, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(AdvanceType.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle_box) {
            String shuffleTitle = null;
            PlaylistMode shuffleMode = getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                    PlaylistMode.SHUFFLE :
                    PlaylistMode.SEQUENTIAL;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                shuffleTitle = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleTitle = getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat_box) {

            // Each tap moves through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode. No playlist counts as OFF, so the first tap then sets
            // ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This hook is called whenever an item in your context menu is selected.
     *
     * @param item The context menu item that was selected. @return boolean Return
     *             false to allow normal context menu processing to proceed, true to
     *             consume it here.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Each entry carries its action in the group id and its list row in the item id, as
        // onCreateContextMenu added them. The row is shifted by playlistOffset to a playlist index
        // before dispatch. Unknown groups, or an item id of -1, go to the superclass.
        Intent intent = null;
        boolean adapterChanged = false;
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            // Convert the list position into the playlist position
            position += playlistOffset;

            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 act only while their menu flag is enabled.
                    if (ringtoneMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Shares the chosen row's item rather than the playing one; an empty text
                    // falls back to the app name.
                    if (shareMenuEnabled) {

                        // Create an intent and use it to start the chooser
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(position);
                            if (current != null) {
                                String listeningTo = getListeningText(current);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ActionBarHelper.getAppName(this, themeStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads loadingItem to choose and start the fetch.
                            loadingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {

                        // Get item from playlist instead and ignore the one in context menu
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads apply only to remote, non-live items. With a bound cache the
                        // call is direct; otherwise a DOWNLOAD intent starts the cache service.
                        // Group 11 sets autoplay and group 12 does not, in both the direct call's
                        // last argument and the intent extra.
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.getType().isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent audioCacheIntent =
                                        new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                audioCacheIntent.putExtra("com.valratro.hati.extra.FROM_URI",
                                        audioItem.getUri());
                                audioCacheIntent.putExtra("com.valratro.hati.extra.AUTOPLAY", true);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {

                        // Get item from playlist instead and ignore the one in context menu
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.getType().isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent audioCacheIntent =
                                        new Intent("com.valratro.hati.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                audioCacheIntent.putExtra("com.valratro.hati.extra.FROM_URI",
                                        audioItem.getUri());
                                audioCacheIntent.putExtra("com.valratro.hati.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {

                        // Get item from playlist instead and ignore the one in context menu
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Stream (14) and play (15) both start the row through playTrack.
                case 14:

                    playTrack(position);
                    break;

                case 15:

                    playTrack(position);
                    break;

                case 16:

                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track; auto-resume is switched off before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(
                                audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(2);
                            audioService.setAutoResume(false);
                            intent =
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:

                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(
                                audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(2);
                            audioService.setAutoResume(false);
                            intent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 18:

                    // Rewind seeks the service to 0 when this row is current there. With a bound
                    // cache it resets the saved position to 0 in either case, then redraws the
                    // list.
                    if (audioService != null && playlist != null) {

                        boolean currentPlaylist =
                                playlist.matches(
                                        audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(2);
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            adapterChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                adapterChanged = true;
                            }
                        }
                        if (adapterChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    if (playlist != null) {

                        // Get item from playlist instead and ignore the one in context menu
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                            } else {
                                Intent audioCacheIntent = new Intent("com.valratro.hati.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                audioCacheIntent.putExtra("com.valratro.hati.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;

                default:

                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the context menu for a playlist item.
     *
     * @param menu     The menu to populate.
     * @param view     The view that the menu is being built for.
     * @param menuInfo Extra information about the item for which the context
     *                 menu should be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries reflect the row's state. Without a bound cache service, only Track info and
        // Share can appear.
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Convert the list position into the playlist position
        int position = info.position;
        // Menu item ids keep the list row; onContextItemSelected adds the offset again.
        position += playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // The first branch covers a remote, non-local item that is not yet cached.
                // Download, cancel, stream and transport entries are chosen from its download
                // state.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.getUri())) {

                    if (showDownloadOptions) {
                        DownloadState state;
                        // The assignment inside the condition stores the status for the
                        // comparisons that follow. Download is offered unless the item is queued,
                        // downloading, downloaded or playing, and download-and-play is also
                        // withheld while streaming.
                        boolean download = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.getUri())) != DownloadState.QUEUED
                                && state != DownloadState.DOWNLOADING
                                && state != DownloadState.DOWNLOADED
                                && state != DownloadState.PLAYING;
                        if (download) {
                            if (audioCacheService.getStatus(item.getUri()) !=
                                    DownloadState.STREAMING) {
                                menu.add(11, info.position,
                                        0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, info.position,
                                    0, R.string.audio_context_menu_download);
                        }

                    }

                    // Cancel appears only while a download is running.
                    boolean cancelable = audioCacheService != null &&
                            audioCacheService.getStatus(item.getUri()) ==
                                    DownloadState.DOWNLOADING;
                    if (cancelable) {
                        menu.add(13, info.position,
                                0, R.string.audio_context_menu_cancel_download);
                    }

                    DownloadState state;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamingPossible = audioCacheService != null
                            && (state = audioCacheService.getStatus(item.getUri())) != DownloadState.STREAMING
                            && state != DownloadState.DOWNLOADING
                            && state != DownloadState.DOWNLOADED
                            && state != DownloadState.PLAYING;

                    if (streamingPossible) {
                        menu.add(14, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // playlistOK means the service holds this playlist with this row current.
                    // Pause then needs the service playing; stop needs it playing or paused.
                    boolean playlistOK = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (playlistOK && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playlistOK && (audioService.isPlaying() || audioService.isPaused())) {

                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);

                        // Rewind appears when the service position is above 0, or otherwise when
                        // the cache holds a saved position above 0 for the item.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // The second branch covers local or cached items and uses the playlist's own
                    // playback state. Play is offered unless the row is current on the service and
                    // the state is Playing. Pause is offered while playing or preparing, stop
                    // unless stopped, and delete when the item is cached.
                    boolean playlistOK = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    PlaybackState currentState = playlist.getPlaybackState();

                    if (!playlistOK || currentState != PlaybackState.Playing) {
                        menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (playlistOK) {
                        if (currentState == PlaybackState.Playing ||
                                currentState == PlaybackState.Preparing) {

                            menu.add(16, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (currentState != PlaybackState.Stopped) {

                            menu.add(17, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(19, info.position,
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row while enabled.
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a dialog is being created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // Dialog ids: 0 is About, 2 is Track info, and 3 is the progress dialog shown while track
        // info loads; other ids go to the superclass.
        switch (id) {

            case 0:

                dialog = DialogFactory.createAboutDialog(this);
                break;

            case 2:

                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown; it is inflated without a parent and handed to the builder.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Podcast20360$TrackInfoOkListener(this))
                        .setOnCancelListener(new Podcast20360$TrackInfoCancelListener(this));
                dialog = dialogBuilder.create();
                break;

            case 3:

                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Podcast20360$ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share and refresh are removed, not hidden, when disabled, so later lookups of those ids
        // in this menu find nothing.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
                    // The share intent is built once here, from the state at the time the menu is
                    // created.
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonItems(inflater, menu, true);
        // A spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can happen either because
     * the activity is finishing (someone called finish() on it), or because the system is
     * temporarily destroying this instance of the activity to save space.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // cancel(true) allows a running fetch to be interrupted, and the reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        loadingItem = null;

        audioService = null;

        // Clears both drawables so the image view no longer references them.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * This method will be called when an item in the list is selected.
     *
     * @param listView The ListView where the click happened
     * @param view     The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Opens the episode screen at the tapped row's playlist index. The playlist is published
        // to the manager first, and the start goes through ActivityLifecycleHelper.runAction.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen in the task to the top instead
        // of stacking another one.
        int adjPosition = position + playlistOffset;

        if (adjPosition >= 0) {
            Intent intent = new Intent(this, Podcast20360_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", adjPosition);
            Podcast20360_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityLifecycleHelper.runAction(this, new ActivityStartAction(this, intent));

        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * This hook is called whenever an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, or left with processed set to false, are offered to
        // ActionBarHelper and then to the superclass.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.preferences:

                // Display preferences activity
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The list position is saved first, so it is stored before the playlist is
                // rebuilt.
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on: {
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                processed = false;
                break;
            }

            case R.id.repeat_mode_off:

                // Repeat changes from the menu need a playlist and show no toast.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:

                // Opens the episode screen at the current track only when the service holds this
                // playlist and a track is selected; otherwise a toast is shown.
                if (playlist != null && audioService != null) {

                    boolean currentPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentPlaylist && currentTrack != -1) {

                        // Start the detail activity and pass it the track index
                        Intent playerIntent = new Intent(this, Podcast20360_Episode.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast20360_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playerIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                break;

            default:
                processed = false;
        }
        if (!processed) {
            processed = ActionBarHelper.handleMenuItem(this, item);
            if (!processed) {

                processed = super.onOptionsItemSelected(item);
            }
        }
        return processed;
    }

    @Override
    protected void onPause() {

        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // Saves the list position each time the screen leaves the foreground, so a later
        // updateListAdapter can restore it.
        savePlaybackState();

        retainingConfig = false;

    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on every show. Each section's heading, divider and text are either
        // shown with the field's text or all hidden when the field is null or empty.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View view = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // A missing title still shows, using a placeholder string.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    // Hide Artist
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    // Hide Album
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    // Hide Year
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    // Hide it
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    // Hide description
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after the current work,
                        // once the new description text is in place.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Podcast20360$RestoreScrollRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == 3) {

            // Dialog 3 starts the fetch for loadingItem. Live streams load stream metadata unless
            // the URI was marked bad, in which case empty metadata is reported at once. Asset
            // items open a file descriptor from the app's assets, and all other items go through
            // RemoteLoadTask. Each task is kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem item = this.loadingItem;
            if (item != null) {

                if (item.getType().isLiveStream()) {
                    if (isNewHtml(item.getUri())) {
                        final Podcast20360$MetadataCallback callback =
                                new Podcast20360$MetadataCallback(this, item);
                        final MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    } else {
                        onTrackInfoReady(item, StreamMetadata.empty());
                    }
                } else {
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            String name = item.getUri();

                            // Asset names are relative to the playlist folder when one is set; for
                            // example, folder "audio" and name "ep1.mp3" open "audio/ep1.mp3".
                            String rootFolder =
                                    playlist.getFolder();

                            if (rootFolder != null && !"".equals(rootFolder)) {
                                String path =
                                        (rootFolder + "/" + name);

                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(afd);
                            } else {
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            }
                        } catch (IOException e) {

                            // A missing asset ends the fetch: the task and item are cleared and
                            // AssetErrorRunnable is posted to the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            loadingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteLoadTask task = new RemoteLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // Without an item nothing is fetched; NoItemRunnable is posted instead.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = true;

        MenuItem menuItem = null;

        // Go to current track is visible only while the service holds this playlist and its
        // current index is not -1, the same test its handler makes.
        menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                // Don't allow this action unless the current playlist is playing and there is
                // a selected track
                boolean currentPlaylist = playlist.matches(
                        audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean enable = currentPlaylist && currentTrack != -1;
                menuItem.setVisible(enable);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu) && result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
        // SAVED one reloads the saved file when it is older than a day, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status =
                    Podcast20360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized from a previously saved state,
     * in which case the Bundle argument will contain list state that was retrieved in onSaveInstanceState().
     *
     * @param savedInstanceState the data most recently supplied in onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Applied once and cleared, so a later resume does not jump back to this position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     *
     * @return Object the data to pass through to the replacement activity
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list view's state goes into the bundle for onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // Written only while a fetch is pending, so onCreate reads null otherwise.
        if (loadingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", loadingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view. Without that view, no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These key names differ from the field names and must stay in step with the reads in
        // onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ActionBarHelper.refreshActionBar(getSupportActionBar(), themeStyle);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Services are bound and receivers registered here and released in onStop, so each visible
        // period holds one binding of each service and one registration of each receiver.
        bindAudioService();

        // The flag pair prevents a second bind while the first is still pending.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.valratro.hati.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // it, which keeps start and stop paired.
        if (audioCacheReceiver == null) {
            IntentFilter receiveFilter =
                    new IntentFilter("com.valratro.hati.AudioCache.broadcast.DOWNLOADED");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.STATUS_CHANGE");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.DELETED");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.LOADED");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.CANCELLED");
            receiveFilter.addAction("com.valratro.hati.AudioCache.broadcast.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, receiveFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter receiveFilter = new IntentFilter("com.valratro.hati.broadcast.STATE_CHANGED");
            receiveFilter.addAction("com.valratro.hati.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiveFilter.addAction("com.valratro.hati.broadcast.POSITION_CHANGED");
            receiveFilter.addAction("com.valratro.hati.broadcast.TRACK_CHANGED");
            receiveFilter.addAction("com.valratro.hati.broadcast.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, receiveFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiveFilter =
                    new IntentFilter("com.valratro.hati.SetRingtoneService.RINGTONE_SET");
            receiveFilter.addAction("com.valratro.hati.SetRingtoneService.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, receiveFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiveFilter =
                    new IntentFilter("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiveFilter.addAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiveFilter.addAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiveFilter.addAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiveFilter.addAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiveFilter);
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving.
        if (playlistExpandable && !Podcast20360_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running playlist load is cancelled with interruption and its reference dropped.
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding when only a bind request is outstanding keeps the bind and unbind calls
        // balanced.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter drops its cache reference before the cache service is unbound.
            adapter.setCache(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped and the spinner cleared, so the next start looks the views
        // up afresh and a recreated menu does not resume the spinner.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);

    }

}
