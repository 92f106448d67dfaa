package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214_MetadataLookupTaskListener
    implements MetadataLookupTask.ResultListener
{
    final Audio250214 audio;
    final AudioItem item;

    /**
     * Passes the lookup result on to showTrackInfo for the item.
     */
    @Override
    public final void onResult(LoadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the failed stream's URI in lastBadHtml; other codes are ignored.

        switch(code)
        {
        default:
            return;

        case MetadataLookupTask.ERROR_BAD_STATUS_LINE: 
        case MetadataLookupTask.ERROR_NOT_STATUS_PAGE: 
            audio.lastBadHtml = uri;
            break;
        }
    }

    Audio250214_MetadataLookupTaskListener(Audio250214 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
