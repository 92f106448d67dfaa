/*
 * Routes the outcome of a metadata lookup for one AudioItem back to its Audio250116 activity.
 * Results go to showTrackInfo, and two error codes record the failing URI in the activity.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Keeps the activity and the item together, so each callback knows which item the lookup was for.
 */
final class Audio250116_MetadataLookupTaskListener implements ixlatia.ncsmusic.ncsmusicplayer.MetadataLookupTask.ResultListener
{
    final Audio250116 audio;
    final AudioItem item;

    Audio250116_MetadataLookupTaskListener(Audio250116 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Codes -3 and -1 both store the stream URI in lastBadHtml by falling through. Every other code
        // is ignored.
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
}
