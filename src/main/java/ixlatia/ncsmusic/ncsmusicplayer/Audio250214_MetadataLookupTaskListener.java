package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214_MetadataLookupTaskListener
    implements MetadataLookupTask.ResultListener
{
    final Audio250214 audio;
    final AudioItem val$track;

    /**
     * Passes the lookup result on to showTrackInfo for val$track.
     */
    @Override
    public final void onResult(LoadResult loadresult)
    {
        audio.showTrackInfo(val$track, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failed stream's URI in lastBadHtml; other codes are ignored.

        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    Audio250214_MetadataLookupTaskListener(Audio250214 audio250214, AudioItem audioitem)
    {
        audio = audio250214;
        val$track = audioitem;
    }
}
