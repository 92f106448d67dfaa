/*
 * Receives the outcome of a metadata lookup for one audio item on behalf of Audio250055: a result
 * goes to showTrackInfo with the item captured at construction.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250055_MetadataLookupTaskListener
implements MetadataLookupTask.ResultListener
{

	final Audio250055 activity;
	final AudioItem item;
	
	Audio250055_MetadataLookupTaskListener(Audio250055 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onResult(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 keep the stream URI in lastBadHtml; other codes are ignored.
		case MetadataLookupTask.ERROR_BAD_STATUS_LINE:
		case MetadataLookupTask.ERROR_NOT_STATUS_PAGE:
			// Each such error overwrites the previous value, so only the latest failing URI is
			// kept.
			activity.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}
}
