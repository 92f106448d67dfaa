/*
 * A Runnable that, when run, removes dialog 3 from its owner, clears the owner's pending lookup,
 * and fills the owner's track-info fields from the track's title and description, with blanks
 * elsewhere. It then shows dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250228_ShowItemTrackInfo implements Runnable {
   final Audio250228 owner;
   final AudioItem track;

   Audio250228_ShowItemTrackInfo(Audio250228 owner, AudioItem track) {
      this.owner = owner;
      this.track = track;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.track.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
