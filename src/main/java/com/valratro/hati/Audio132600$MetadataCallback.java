package com.valratro.hati;

final class Audio132600$MetadataCallback implements MetadataListener {
    final Audio132600 audio;
    final AudioItem item;

    Audio132600$MetadataCallback(final Audio132600 audioactivity, final AudioItem audioitem) {
        audio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata trackmetadata) {
        audio.onTrackInfoLoaded(item, trackmetadata);
    }

    @Override
    public final void onError(final String s, final int i) {
        final String s1 = (new StringBuilder("onError: ")).append(i).append(" for: ").append(s).toString();
        switch (i) {
            case -3:
            case -1:
                audio.lastErrorHtml = s;
                break;
            default:
                break;
        }
    }
}
