/*
 * A listener that receives a TrackInfo result and fills the owner's track-info fields from it and
 * from the track. It then clears the pending task and item, removes dialog 3 and shows dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250228_TrackInfoSearchListener implements TrackInfoListener {
   final Audio250228 owner;
   final AudioItem track;

   Audio250228_TrackInfoSearchListener(Audio250228 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.track.title;
      // A null result blanks artist, album and year with empty strings.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(2);
   }
}
