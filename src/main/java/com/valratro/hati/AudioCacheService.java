/*
 * Android service that owns the in-memory audio cache map, passes every AudioCache call through to
 * it, and starts separate services to download files and to load or save the map. Loading and
 * saving are asynchronous: loadCache and saveCache record the file name and a flag and start the
 * worker, and the receiver classes clear that state when the worker replies. requestCache switches
 * files by saving the current map first and loading the requested one from the saver's reply, and
 * a successful load replaces cache with the returned map. Outgoing broadcasts are addressed to
 * this app's package with the default category, and cache is null after onDestroy, which every
 * accessor guards against.
 */
package com.valratro.hati;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Replaced wholesale by the loader receiver and set to null in onDestroy.
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * The file the current map belongs to and is saved to; empty means no file yet, in which case
	 * requestCache loads instead of saving.
	 */
	String loadedFileName = "";
	/**
	 * Null until onCreate sets it to an empty string.
	 */
	String loadingFileName;
	String savingFileName;
	/**
	 * File requested while the current map is still being saved; loaded once the saver replies.
	 */
	String pendingFileName = "";
	boolean loading;
	boolean saving;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();
    /**
     * Only stored here; the map's own listener is the relay installed in onCreate, not this value.
     */
    CacheListener listener;

    @Override
    public final CacheItem getItem(String uri)
    {
        // Each accessor falls back to a neutral value (empty item, empty string, -1, 0, NONE or
        // false) when cache is null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, DownloadState status)
    {
        if (cache != null)
            cache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, DownloadState status)
    {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String path)
    {
        if (cache != null)
            cache.setFilePath(uri, path);
    }

    @Override
    public final void setPlayable(String uri, boolean playable)
    {
        if (cache != null)
            cache.setPlayable(uri, playable);
    }

    @Override
    public final boolean contains(String uri)
    {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final int getProgress(String uri)
    {
        return cache != null ? cache.getProgress(uri) : -1;
    }

    @Override
    public final DownloadState getStatus(String uri)
    {
        return cache != null ? cache.getStatus(uri) : DownloadState.NONE;
    }

    @Override
    public final String getFilePath(String uri)
    {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri)
    {
        return cache != null ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri)
    {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public final int getPosition(String uri)
    {
        return cache != null ? cache.getPosition(uri) : 0;
    }

    @Override
    public final void setPosition(String uri, int position)
    {
        if (cache != null)
            cache.setPosition(uri, position);
    }

    /**
     * Two separate map updates, position first and status second.
     */
    public final void setPositionAndState(String uri, int position, DownloadState status)
    {
        setPosition(uri, position);
        setStatus(uri, status);
    }

    /**
     * Used for both load and save cancellation, so listeners see the same action for either.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * A request for the name already being saved is dropped, but a different name starts a second
     * save and replaces savingFileName, so only the later save's reply is acted on. With nothing
     * loaded, loadedFileName is empty and no save starts.
     */
    final void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires cache to be an AudioCacheMap.
            intent.putExtra("com.valratro.hati.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.valratro.hati.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Requires a non-null cache although it is not read here, so no load starts after onDestroy; a
     * second request for the file already loading is dropped.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valratro.hati.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // A load started directly also satisfies a pending request for the same file.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Returns false only when the map is null, the uri is null or empty, or the uri is not cached;
     * a cached entry with an empty path still returns true. A file already missing from disk is
     * handled at once by marking the entry unplayable and READY, while an existing file is deleted
     * by DeleteCacheTask, whose callback receives the uri and path.
     */
    public final boolean deleteCache(String uri)
    {
        boolean notDownloading = true;
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri))
        {
            String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0)
            {
                if (!new File(filePath).exists())
                {
                    cache.setPlayable(uri, false);
                    cache.setStatus(uri, DownloadState.READY);
                } else
                    new DeleteCacheTask(new DeleteFinishedCallback(this, uri, filePath)).execute(filePath);
            }

        } else
            notDownloading = false;
        return notDownloading;
    }

    /**
     * Returns true when a cached file was found or a download was started, and false when offline
     * or given a null map or empty uri.
     */
    public final boolean download(String uri, boolean forceDownload, boolean autoPlay)
    {
        boolean downloading = true;
        if (cache != null && uri != null && uri.length() > 0)
        {
            // forceDownload skips this check and always goes to the network.
            if (!forceDownload && cache.isCached(uri))
            {
                String file = cache.getFilePath(uri);
                // A cached entry whose file has vanished falls through to a fresh download.
                if (new File(file).exists())
                {
                    cache.setStatus(uri, DownloadState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(getPackageName());
                    intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
                    intent.putExtra("com.valratro.hati.extra.TO_PATH", file);
                    intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkChecker.isOnline(this))
            {
                cache.setStatus(uri, DownloadState.QUEUED);
                // The mkdirs result is not checked; it ensures the directory exists before the
                // downloader writes into it.
                new File(cache.getCacheDirectory()).mkdirs();
                String filePath = cache.getTempPath(uri);
                // The entry points at the temp path while downloading, and TO_PATH is read back
                // from the map.
                cache.setFilePath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
                intent.putExtra("com.valratro.hati.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.valratro.hati.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
                // forceDownload only bypasses the cache check above; the downloader is always told
                // OVERWRITE false.
                intent.putExtra("com.valratro.hati.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.valratro.hati.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
            } else
                downloading = false;
        } else
            downloading = false;
        return downloading;
    }

    public final void requestCache(String fileName)
    {
        // Example: with a.dat loaded, requesting b.dat sets pending to b.dat and saves a.dat, and
        // the saver's reply for a.dat then loads b.dat; requesting a.dat again only clears any
        // pending name.
        if (fileName != null && fileName.length() > 0)
            if (loadedFileName == null || loadedFileName.length() == 0)
                loadCache(fileName);
            else if (!fileName.equals(loadedFileName))
            {
                // The current cache is saved first; the requested one is loaded once saving ends
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else
                pendingFileName = "";
    }

    public final void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            DownloadState status = cache.getStatus(uri);
            // Only queued or active downloads are sent a cancel request; any other status is left
            // alone.
            if (status == DownloadState.DOWNLOADING || status == DownloadState.QUEUED)
            {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // A null or EMPTY map is swapped for a fresh one so the listener and later writes have a
        // real map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheRelay(this));
        // Each receiver is registered once, and the load and save flags are reset when their
        // receiver registers.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.valratro.hati.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valratro.hati.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valratro.hati.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valratro.hati.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerPrivateReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.valratro.hati.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valratro.hati.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valratro.hati.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerPrivateReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.valratro.hati.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valratro.hati.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valratro.hati.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerPrivateReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On API 33 and later receivers are registered as not exported, so other apps cannot send
        // them these actions; older versions lack the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to it is not handled
     * here. saveCache needs a non-null cache, which is why cache is cleared only after it runs.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // With no file loaded, loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.valratro.hati.AudioCache.action.START"))
            return START_NOT_STICKY;
        else if (action.equals("com.valratro.hati.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the extra is
            // missing or empty.
            if(file == null || file.length() == 0)
                file = "com.valratro.hati_cache.dat";
            saveCache(file);
        } else if (action.equals("com.valratro.hati.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
            if(file == null || file.length() == 0)
                file = "com.valratro.hati_cache.dat";
            loadCache(file);
        } else
            if (action.equals("com.valratro.hati.AudioCache.action.SET_ITEM"))
        {
            // START and SET_ITEM do nothing beyond starting the service.
            return START_NOT_STICKY;
        } else if (action.equals("com.valratro.hati.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.valratro.hati.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.valratro.hati.extra.AUTOPLAY", false);
            download(fromUri, forceDownload, autoPlay);
        } else if (action.equals("com.valratro.hati.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    final void broadcastDownloaded(String uri, String path, boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", path);
        intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", uri);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.ERROR_MESSAGE", errorMessage);
        // The uri travels under the FILE key, the same key broadcastFileError uses for a file
        // name.
        intent.putExtra("com.valratro.hati.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        // An empty FILE value marks an error not tied to any file.
        intent.putExtra("com.valratro.hati.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, DownloadState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        // The status is sent as its enum name, so receivers parse it back by name.
        intent.putExtra("com.valratro.hati.extra.STATUS", status.name());
        intent.putExtra("com.valratro.hati.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        // Sent only after the loader receiver has replaced the map.
        intent.putExtra("com.valratro.hati.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

}
