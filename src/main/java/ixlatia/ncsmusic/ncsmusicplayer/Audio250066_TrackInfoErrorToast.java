/*
 * Runnable that closes dialog 3 and tells the user, in a long toast, that track info could not be
 * fetched.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250066_TrackInfoErrorToast implements Runnable 
{
	final Audio250066 owner;
	
	Audio250066_TrackInfoErrorToast( Audio250066 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );

		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
