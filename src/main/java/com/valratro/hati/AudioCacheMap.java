/*
 * Holds the download cache's entries in a LinkedHashMap keyed by URI, in insertion order, and
 * writes them to and reads them from a Parcel for AudioCacheSaver and AudioCacheLoader. Reading an
 * unknown URI returns a fresh empty CacheItem that is not stored, while every setter first creates
 * and stores the entry. Only status changes reach the listener.
 */
package com.valratro.hati;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/** The download cache's entries: for each URI its status, progress, file, and saved playback position. */
final class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * One shared instance, created with no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Gets, or creates and stores, the entry, so after a setter on a new URI, contains returns
     * true.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Unlike entry, this does not add a missing URI, so writes to the returned item are lost;
        // getProgress on an unknown URI returns the default -1.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.valratro.hati/cache/audio";
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, DownloadState status) {
        // Progress is stored before the status, so a listener told of the change already sees the
        // new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, DownloadState status) {
        CacheItem item = entry(uri);
        // Setting the same status twice notifies the listener only once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public void setPlayable(String uri, boolean playable) {
        entry(uri).playable = playable;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).isCached();
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public DownloadState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /** Where the downloader writes a file until it is whole. */
    @Override
    public String getPartialPath(String uri) {
        return getTempPath(uri) + ".part";
    }

    /** The cache file for a URI: named by the URI's hash, with the URI's extension. */
    @Override
    public String getTempPath(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        int slash = uri.lastIndexOf('/');
        int dot = uri.lastIndexOf('.');
        if (dot > slash && dot > uri.length() - 6) {
            name += uri.substring(dot);
        }
        return getCacheDirectory() + "/" + name;
    }

    @Override
    public int getPosition(String uri) {
        return getItem(uri).position;
    }

    @Override
    public void setPosition(String uri, int position) {
        entry(uri).position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the entry count, then for each entry its URI, status name, progress, file path,
        // playable as 0 or 1, and position; createFromParcel must read them in this order. The
        // listener is not written, so a decoded map has none.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeInt(item.playable ? 1 : 0);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // Going through entry means a URI repeated in the data keeps a single entry
                // holding the later values.
                CacheItem item = map.entry(in.readString());
                // valueOf throws on a name that no DownloadState constant has.
                item.status = DownloadState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.playable = in.readInt() != 0;
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
