/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcasts limited to this package. LOAD reads a playlist file,
 * rejects it if it is older than a maximum age, and stores the result in the static
 * currentPlaylist. EXPAND rebuilds that playlist with tracks from four string-array resources and
 * can then save it, and SAVE writes currentPlaylist to a file, so both rely on an earlier LOAD or
 * setCurrentPlaylist call. Each status change goes through setStatus, which mirrors it into
 * SharedPreferences for readStatus and the is* helpers. CANCEL is acted on in onStartCommand on
 * the main thread, which is why the task fields are volatile.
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

/** PlaylistManager loads, expands and saves playlists. */
public class Podcast20360_PlaylistManager extends IntentService {
	
	// Currently loaded and expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with any caller in the
	 * same process.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Task for loading and saving playlist files
	private volatile PlaylistFile playlistFile;
	
	// Task for expanding a playlist
	private volatile PlaylistBuilder expander;
	
	// Set when cancellation of the current tasks has been requested
	private volatile boolean cancelRequested;
	
	// Read the current status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// Falls back to UNKNOWN when the preferences hold no STATUS key; a stored value that is
		// not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs ;
		prefs = caller.getSharedPreferences(
				"com.valratro.hati.Podcast20360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String value = prefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		return result;
	}  // readStatus()
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even after the service
	 * has stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.LOADING 
				|| state == PlaylistStatus.EXPANDING);
	}  // isLoading()
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}  // isExpanding()
	
	/**
	 * EXPANDING counts here as in isLoading, so during an expand both isLoading and isSaving
	 * return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING 
				|| state == PlaylistStatus.EXPANDING);
	}  // isSaving()
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}  // setCurrentPlaylist()
	
	public Podcast20360_PlaylistManager() {
		super("Podcast20360_PlaylistManager");
	}  // ctor
	
	@Override public void onCreate() {
		super.onCreate();
	}  // onCreate()
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if intent's action is to cancel the current task; best
		// placed here because onHandleIntent() will block.
		if (intent != null && "com.valratro.hati.Podcast20360.PlaylistManager.action.CANCEL".equals(
				intent.getAction())) {
			// The flag also covers a LOAD whose PlaylistFile does not exist yet; it stays true for
			// the rest of this instance's life.
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then passes
		// over.
		return super.onStartCommand(intent, flags, startId);
	}  // onStartCommand()
	
	@Override public void onDestroy() {
		// The file task is cancelled unless the status is SAVING, so a save in progress is not
		// interrupted; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}  // onDestroy()
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valratro.hati.Podcast20360.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.valratro.hati.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
						"com.valratro.hati.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty FILENAME skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Check if the task has been cancelled while it is loading
					// the playlist.
					if (cancelRequested || playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// The loaded playlist replaces currentPlaylist before PLAYLIST_LOADED
							// is sent, so receivers can read it through getCurrentPlaylist.
							Intent loaded = new Intent();
							loaded.setAction(
									"com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							loaded.setPackage(getPackageName());
							Podcast20360_PlaylistManager.setCurrentPlaylist(playlist);
							loaded.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", 
									fileName);
							sendBroadcast(loaded);
						}
					} else {
						// Without cancellation, a null playlist sends PLAYLIST_NOT_LOADED carrying
						// the status loadPlaylist left, such as STALE or NOT_FOUND.
						Intent loaded = new Intent();
						loaded.setAction(
								"com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						loaded.setPackage(getPackageName());
						loaded.putExtra("com.valratro.hati.PlaylistManager.extra.STATUS", 
								status.name());
						loaded.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", 
								fileName);
						sendBroadcast(loaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.valratro.hati.Podcast20360.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// With no current playlist, the final else reports ERROR_EXPANDING with neither
				// file name nor id.
				Playlist thisPlaylist = Podcast20360_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					String playlistId = thisPlaylist.getId();
					// Each resource-ID extra defaults to 0; getStringArray needs a real
					// string-array ID and throws Resources.NotFoundException otherwise.
					int filesId = intent.getIntExtra(
							"com.valratro.hati.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.valratro.hati.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.valratro.hati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.valratro.hati.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(
							"com.valratro.hati.PlaylistManager.extra.FILENAME");
					// A null FILENAME also passes this test, and savePlaylist then reports
					// ERROR_SAVING; an empty name leaves saveAfterExpanding false.
					if (!"".equals(fileName)) {
						saveAfterExpanding = 
								intent.getBooleanExtra(
										"com.valratro.hati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
										false);
					}
					Playlist playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.getId());
					} else if (thisPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in the expander field so a CANCEL arriving
							// during build() can call cancel() on it.
							expander = new PlaylistBuilder(thisPlaylist.getId(), 
									thisPlaylist.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] details = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(trackTypesId);
								playlist = expander.withUrl(thisPlaylist.getUrl())
										.withAuthor(thisPlaylist.getAuthor())
										.withDescription(thisPlaylist.getDescription())
										.withImage(thisPlaylist.getImageUrl())
										.withTracks(files, titles, details, types)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a build cancelled midway is
					// reported as CANCELLED_EXPANDING even if it returned a playlist. When only
					// cancelRequested is set, the earlier branch has already broadcast the error
					// and the final else is skipped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast PLAYLIST_EXPANDED and store the
							// expanded playlist in currentPlaylist
							Intent expanded = new Intent();
							expanded.setAction(
									"com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							expanded.setPackage(getPackageName());
							Podcast20360_PlaylistManager.setCurrentPlaylist(playlist);
							expanded.putExtra("com.valratro.hati.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.getId());
							sendBroadcast(expanded);
						}
						// The save runs after PLAYLIST_EXPANDED is sent and moves the status on to
						// SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) savePlaylist(playlist, fileName);
					} else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valratro.hati.Podcast20360.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(
						"com.valratro.hati.PlaylistManager.extra.FILENAME");
				// If no playlist is current or FILENAME is null or empty, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Podcast20360_PlaylistManager.getCurrentPlaylist(), fileName);
			} else if ("com.valratro.hati.Podcast20360.PlaylistManager.action.CANCEL".equals(
					intent.getAction())) {
				// Do nothing - intent is captured in onStartCommand()
			}
		}
	}  // onHandleIntent()
	
	// Tasks should call this method instead of assigning to status field so
	// that other components can retrieve the current state of the PlaylistManager
	// via SharedPreferences.
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(
				"com.valratro.hati.Podcast20360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously, so a readStatus call made right after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}  // setStatus()
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		// The current status name lets receivers tell which phase failed; file name and playlist
		// id are added only when non-null.
		intent.putExtra("com.valratro.hati.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)  intent.putExtra(
				"com.valratro.hati.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)  intent.putExtra(
				"com.valratro.hati.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}  // broadcastError()
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from just before the read. With the default maxAge of 86,400,000
				// ms, a timestamp 25 hours old gives lapsed 90,000,000, so the status becomes
				// STALE and null is returned. A future timestamp (lapsed < 0) is STALE too, and a
				// maxAge of 0 or less skips the age check.
				long basisTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// If the file task failed or was cancelled without throwing, null is returned and
				// the status stays LOADING.
				if (!playlistFile.hasFailed() && !playlistFile.isCancelled()) {
					long lapsed = basisTime - playlistFile.timestamp;
					if (maxAge > 0 && (lapsed < 0 || lapsed > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other read errors: NOT_FOUND versus
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return result;
	}  // loadPlaylist()
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Only a successful save returns early; invalid arguments and an IOException both fall
		// through to ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new task replaces playlistFile, so a CANCEL now sets the state of this save
			// task.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)  return;
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valratro.hati.Podcast20360.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(getPackageName());
				intent.putExtra("com.valratro.hati.PlaylistManager.extra.FILENAME", 
						fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}  // savePlaylist()
	
}  // class Podcast20360_PlaylistManager
