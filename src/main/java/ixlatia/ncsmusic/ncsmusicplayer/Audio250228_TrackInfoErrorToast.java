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
      // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
