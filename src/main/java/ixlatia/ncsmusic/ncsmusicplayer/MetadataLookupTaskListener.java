package ixlatia.ncsmusic.ncsmusicplayer;

/** Receives the result of a track's metadata lookup. */
final class MetadataLookupTaskListener implements MetadataLookupTask.ResultListener {
    final Audio250044 audio;
    final AudioItem item;

    MetadataLookupTaskListener(Audio250044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public void onError(String lastBadHtml, int discardingReason) {
        // Only reasons -3 and -1 keep the stream URI as the failed one. All other reasons drop it.
        switch (discardingReason) {
            case -3:
            case -1:
                audio.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
