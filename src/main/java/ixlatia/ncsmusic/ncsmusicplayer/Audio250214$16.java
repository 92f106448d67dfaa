package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214$16
    implements MetadataLookupTask.ResultListener
{
    final Audio250214 audio;
    final AudioItem val$track;

    /**
     * Passes the lookup result on to showTrackInfo for val$track.
     */
    @Override
    public final void onDataLoaded(LoadResult loadresult)
    {
        Audio250214.showTrackInfo(audio, val$track, loadresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the failure text in lastBadHtml; other codes are ignored.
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

    Audio250214$16(Audio250214 audio250214, AudioItem audioitem)
    {
        audio = audio250214;
        val$track = audioitem;
    }
}
