package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250228_MetadataLookupTaskListener implements MetadataLookupTask.ResultListener {
   final Audio250228 owner;
   final AudioItem track;

   Audio250228_MetadataLookupTaskListener(Audio250228 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.owner.showTrackInfo(this.track, result);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only these two codes keep the stream URI in lastBadHtml. The first falls through to the same
      // assignment, and other codes are ignored.
      switch (code) {
         case MetadataLookupTask.ERROR_BAD_STATUS_LINE:
         case MetadataLookupTask.ERROR_NOT_STATUS_PAGE:
            this.owner.lastBadHtml = uri;
         default:
      }
   }
}
