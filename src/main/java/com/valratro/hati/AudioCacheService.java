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
	AudioCache cache = new AudioCacheMap();
	String loadedFileName = "";
	String loadingFileName;
	String savingFileName;
	String pendingFileName = "";
	boolean loading;
	boolean saving;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();
    CacheListener listener;

    @Override
    public final CacheItem getItem(String s)
    {
        CacheItem item;
        if (cache != null)
            item = cache.getItem(s);
        else
            item = CacheItem.empty();
        return item;
    }

    @Override
    public final String getCacheDirectory()
    {
        String s;
        if (cache != null)
            s = cache.getCacheDirectory();
        else
            s = "";
        return s;
    }

    @Override
    public final void setListener(CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    @Override
    public final void setProgress(String s, int i)
    {
        if (cache != null)
            cache.setProgress(s, i);
    }

    @Override
    public final void setProgressAndStatus(String s, int i, DownloadState downloadstate)
    {
        if (cache != null)
            cache.setProgressAndStatus(s, i, downloadstate);
    }

    @Override
    public final void setStatus(String s, DownloadState downloadstate)
    {
        if (cache != null)
            cache.setStatus(s, downloadstate);
    }

    @Override
    public final void setFilePath(String s, String s1)
    {
        if (cache != null)
            cache.setFilePath(s, s1);
    }

    @Override
    public final void setPlayable(String s, boolean flag)
    {
        if (cache != null)
            cache.setPlayable(s, flag);
    }

    @Override
    public final boolean contains(String s)
    {
        boolean flag;
        if(cache != null)
            flag = cache.contains(s);
        else
            flag = false;
        return flag;
    }

    @Override
    public final boolean isCached(String s)
    {
        boolean flag;
        if(cache != null)
            flag = cache.isCached(s);
        else
            flag = false;
        return flag;
    }

    @Override
    public final int getProgress(String s)
    {
        int progress;
        if(cache != null)
            progress = cache.getProgress(s);
        else
            progress = -1;
        return progress;
    }

    @Override
    public final DownloadState getStatus(String s)
    {
        DownloadState downloadstate;
        if(cache != null)
            downloadstate = cache.getStatus(s);
        else
            downloadstate = DownloadState.NONE;
        return downloadstate;
    }

    @Override
    public final String getFilePath(String s)
    {
        String s1;
        if (cache != null)
            s1 = cache.getFilePath(s);
        else
            s1 = "";
        return s1;
    }

    @Override
    public final String getPartialPath(String s)
    {
        String s1;
        if (cache != null)
            s1 = cache.getPartialPath(s);
        else
            s1 = "";
        return s1;
    }

    @Override
    public final String getTempPath(String s)
    {
        String s1;
        if (cache != null)
            s1 = cache.getTempPath(s);
        else
            s1 = "";
        return s1;
    }

    @Override
    public final int getPosition(String s)
    {
        int position;
        if (cache != null)
            position = cache.getPosition(s);
        else
            position = 0;
        return position;
    }

    @Override
    public final void setPosition(String s, int position)
    {
        if (cache != null)
            cache.setPosition(s, position);
    }

    public final void setPositionAndState(String s, int position, DownloadState downloadstate)
    {
        setPosition(s, position);
        setStatus(s, downloadstate);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    final void saveCache(String s)
    {
        if (s != null && s.length() > 0 && cache != null && !s.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.valratro.hati.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.valratro.hati.extra.FILENAME", s);
            saving = true;
            savingFileName = s;
            startService(intent);
            return;
        } else
        {
            return;
        }
    }

    final void loadCache(String s)
    {
        if (s != null && s.length() > 0 && cache != null && !s.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valratro.hati.extra.FILENAME", s);
            loading = true;
            loadingFileName = s;
            startService(intent);
            if (s.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    public final boolean deleteCache(String s)
    {
        boolean notDownloading = true;
        if (cache != null && s != null && s.length() > 0 && cache.isCached(s))
        {
            String filePath = cache.getFilePath(s);
            if (filePath != null && filePath.length() > 0)
            {
                if (!new File(filePath).exists())
                {
                    cache.setPlayable(s, false);
                    cache.setStatus(s, DownloadState.READY);
                } else
                    new DeleteCacheTask(new DeleteFinishedCallback(this, s, filePath)).execute(new String[]{filePath});
            }

        } else
            notDownloading = false;
        return notDownloading;
    }

    public final boolean download(String s, boolean forceDownload, boolean autoPlay)
    {
        boolean downloading = true;
        if (cache != null && s != null && s.length() > 0)
        {
            if (!forceDownload && cache.isCached(s))
            {
                String file = cache.getFilePath(s);
                if (new File(file).exists())
                {
                    cache.setStatus(s, DownloadState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.valratro.hati.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setPackage(getPackageName());
                    intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
                    intent.putExtra("com.valratro.hati.extra.TO_PATH", file);
                    intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkChecker.isOnline(this))
            {
                cache.setStatus(s, DownloadState.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                String s1 = cache.getTempPath(s);
                cache.setFilePath(s, s1);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
                intent.putExtra("com.valratro.hati.extra.TO_PATH", cache.getFilePath(s));
                intent.putExtra("com.valratro.hati.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.valratro.hati.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.valratro.hati.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
            } else
                downloading = false;
        } else
            downloading = false;
        return downloading;
    }

    public final void requestCache(String s)
    {
        if (s != null && s.length() > 0)
            if (loadedFileName == null || loadedFileName.length() == 0)
                loadCache(s);
            else if (!s.equals(loadedFileName))
            {
                // The current cache is saved first; the requested one is loaded once saving ends
                pendingFileName = s;
                saveCache(loadedFileName);
            } else
                pendingFileName = "";
    }

    public final void cancelDownload(String s)
    {
        if (cache != null && s != null && s.length() > 0)
        {
            DownloadState downloadstate = cache.getStatus(s);
            if (downloadstate == DownloadState.DOWNLOADING || downloadstate == DownloadState.QUEUED)
            {
                Intent intent = new Intent("com.valratro.hati.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
                startService(intent);
            }
            return;
        }
    }

    final void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheRelay(this));
        if (downloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.valratro.hati.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.valratro.hati.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.valratro.hati.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.valratro.hati.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerPrivateReceiver(downloaderReceiver, intentfilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.valratro.hati.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("com.valratro.hati.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("com.valratro.hati.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerPrivateReceiver(saverReceiver, intentfilter1);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.valratro.hati.AudioCacheLoader.broadcast.LOADED");
            intentfilter2.addAction("com.valratro.hati.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter2.addAction("com.valratro.hati.AudioCacheLoader.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerPrivateReceiver(loaderReceiver, intentfilter2);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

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
        saveCache(loadedFileName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        String action = intent.getAction();
        if (action.equals("com.valratro.hati.AudioCache.action.START"))
            return START_NOT_STICKY;
        else if (action.equals("com.valratro.hati.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.valratro.hati.extra.FILENAME");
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
            return START_NOT_STICKY;
        } else if (action.equals("com.valratro.hati.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.valratro.hati.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.valratro.hati.extra.AUTOPLAY", false);
            download(fromUri, forceDownload, autoPlay);
        } else if (action.equals("com.valratro.hati.AudioCache.action.DELETE"))
        {
            String s = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
            deleteCache(s);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    final void broadcastDownloaded(String s, String s1, boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", s1);
        intent.putExtra("com.valratro.hati.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FROM_URI", s);
        intent.putExtra("com.valratro.hati.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valratro.hati.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String s, DownloadState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.STATUS", status.name());
        intent.putExtra("com.valratro.hati.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.valratro.hati.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.putExtra("com.valratro.hati.extra.FILENAME", s);
        sendBroadcast(intent);
    }

}
