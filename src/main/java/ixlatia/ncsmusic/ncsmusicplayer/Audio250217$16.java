package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250217$16
    implements MetadataLookupTask.ResultListener
{
    private final AudioItem item;
    private final Audio250217 audio;
    
    Audio250217$16 (final Audio250217 audio, final AudioItem audioItem)
    {
        super ();
        this.audio = audio;
        this.item = audioItem;

    }

    @Override
    public final void onResult (final LoadResult result)
    {
        // Passes the result on together with the item captured at construction.
        Audio250217.access$3100 (this.audio, this.item, result);
    }
    
    /**
     * Only states -3 and -1 keep the text; each call overwrites the previous text, and other
     * states are ignored.
     */
    @Override
    public final void onStateChanged (final String lastFailedHtml, final int state)
    {
        // Keep the text reported with the states -3 and -1
        switch (state)
        {
            case -3:
            case -1:
            {
                this.audio.lastFailedHtml = lastFailedHtml;
                break;
            }
        }
    }
    
}
