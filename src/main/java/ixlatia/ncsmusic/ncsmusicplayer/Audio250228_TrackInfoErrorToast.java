/*
 * Runnable for Audio250228 that closes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast in place of dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250228_TrackInfoErrorToast implements Runnable {
   final Audio250228 owner;

   Audio250228_TrackInfoErrorToast(Audio250228 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
