package com.valratro.hati;

final class MetadataCallback implements MetadataListener {

    final Audio125300 audio;
    final AudioItem item;

    MetadataCallback(final Audio125300 context, final AudioItem audioitem) {
        audio = context;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata trackmetadata) {
        Audio125300.showTrackInfo(audio, item, trackmetadata);
    }

    @Override
    public final void onError(final String s, final int i) {
        final String s1 = (new StringBuilder("onError: ")).append(i).append(" for: ").append(s).toString();
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;

            default:
                break;
        }
    }
}
