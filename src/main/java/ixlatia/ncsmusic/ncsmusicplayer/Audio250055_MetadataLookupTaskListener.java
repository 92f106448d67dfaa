package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250055_MetadataLookupTaskListener
implements MetadataLookupTask.ResultListener
{

	final Audio250055 activity;
	final AudioItem item;
	
	Audio250055_MetadataLookupTaskListener(Audio250055 audio250055, AudioItem audioitem)
    {
        activity = audio250055;
        item = audioitem;
    }

	@Override
	public final void onResult(LoadResult loadresult)
	{
		activity.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String htmlBade, int result)
	{
		switch (result)
		{
		// Only codes -3 and -1 keep the stream URI in lastBadHtml; other codes are ignored.
		case -3:
		case -1:
			activity.lastBadHtml = htmlBade;
			break;
		default:
			break;
		}
	}
}
