package com.valratro.hati;

/** The kind of source a track comes from, as the track type arrays name it. */
enum TrackType {
    ASSET, FILE, REMOTE, STREAM, PLAYLIST, PODCAST;

    /** The type a track type array names ("asset", "stream", ...); an unknown name is a remote file. */
    static TrackType fromName(String name) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return REMOTE;
    }

    boolean isLiveStream() {
        return this == STREAM;
    }

    /** A remote playlist or podcast feed that the playlist manager expands into tracks. */
    boolean isExpandable() {
        return this == PLAYLIST || this == PODCAST;
    }
}
