package ixlatia.ncsmusic.ncsmusicplayer;

/** Displays playlist item info if available. */
final class Audio250066_MetadataLookupTaskListener implements MetadataLookupTask.ResultListener
{
	final AudioItem item;
	final Audio250066 owner;

	Audio250066_MetadataLookupTaskListener( Audio250066 owner, AudioItem item )
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onResult( LoadResult loadResult )
	{
		owner.showTrackInfo( item, loadResult );
	}

	@Override
	public final void onError( String uri, int errorCode )
	{
		// Only codes -3 and -1 keep the stream URI. Every other code is ignored.
		switch ( errorCode )
		{
			case MetadataLookupTask.ERROR_BAD_STATUS_LINE:
			case MetadataLookupTask.ERROR_NOT_STATUS_PAGE:
				owner.lastBadHtml = uri;
				break;
		}
	}
}
