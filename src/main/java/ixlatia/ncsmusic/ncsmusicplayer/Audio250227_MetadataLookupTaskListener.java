package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Forwards a metadata lookup result for this item to the activity. Any other failure code leaves
 * lastBadHtml as it was.
 */
final class Audio250227_MetadataLookupTaskListener
  implements MetadataLookupTask.ResultListener
{
  final Audio250227 audio;
  final AudioItem item;

  Audio250227_MetadataLookupTaskListener(Audio250227 audio, AudioItem item)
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
    // only these failure codes keep the stream's URI
    switch (code)
    {
    case MetadataLookupTask.ERROR_BAD_STATUS_LINE:
    case MetadataLookupTask.ERROR_NOT_STATUS_PAGE:
      audio.lastBadHtml = uri;
      break;
    default:
      break;
    }
  }
}
