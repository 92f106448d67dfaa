package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250217_MetadataLookupTaskListener
    implements MetadataLookupTask.ResultListener
{
    private final AudioItem item;
    private final Audio250217 audio;
    
    Audio250217_MetadataLookupTaskListener (final Audio250217 audio, final AudioItem audioItem)
    {
        super ();
        this.audio = audio;
        this.item = audioItem;

    }

    @Override
    public final void onResult (final LoadResult result)
    {
        // Passes the result on together with the item captured at construction.
        this.audio.showTrackInfo (this.item, result);
    }
    
    /**
     * Only codes -3 and -1 keep the failed stream's URI; each call overwrites the previous one, and
     * other codes are ignored.
     */
    @Override
    public final void onError (final String uri, final int code)
    {
        // Keep the URI reported with the codes -3 and -1
        switch (code)
        {
            case MetadataLookupTask.ERROR_BAD_STATUS_LINE:
            case MetadataLookupTask.ERROR_NOT_STATUS_PAGE:
            {
                this.audio.lastBadHtml = uri;
                break;
            }
        }
    }
    
}
