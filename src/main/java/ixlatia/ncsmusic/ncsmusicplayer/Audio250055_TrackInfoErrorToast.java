/*
 * Runnable for Audio250055 that closes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; dialog 2 is not opened.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250055_TrackInfoErrorToast
	implements Runnable
{
	final Audio250055 activity;
	
	Audio250055_TrackInfoErrorToast(Audio250055 activity)
    {
        this.activity = activity;
    }

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
