/*
 * A sound-playing service built on AudioService. It gives its notification and pending intent
 * fixed ids, defines its own action strings, and leaves the track and state callbacks empty.
 * Incoming intents are routed by action to the inherited play, pause, skip, stop, rewind and URL
 * methods. Audio focus is taken as transient with ducking allowed. Playing again while a sound is
 * already playing restarts it from zero. Once the player is prepared, the state becomes Playing
 * and the notification shows the current text.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final int getNotificationId()
	{
		return 1;
	}

	@Override
	final int getRequestCode()
	{
		return 2;
	}

	@Override
	protected final void onTrackChanged(String title)
	{
	}

	@Override
	protected final void onPreparing()
	{
	}

	@Override
	public final String getPlayAction()
	{
		return "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.STOP";
	}

	/**
	 * Next and previous map to the SKIP and REWIND strings, which onStartCommand sends to skip()
	 * and rewind().
	 */
	@Override
	public final String getNextAction()
	{
		return "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.SKIP";
	}

	@Override
	public final String getPreviousAction()
	{
		return "ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.REWIND";
	}

	@Override
	final void tryToGetAudioFocus()
	{
		// Focus is asked for only when it is not already held and a helper exists, so a repeat
		// call makes no second request.
		if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null)
		{
			// This is a transient gain that lets other apps duck instead of stop, and the state
			// changes only if the request is granted.
			if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
				audioFocus = AudioService.AudioFocus.Focused;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing. These literals must stay in step with
		// the get*Action strings, or those actions will be ignored.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("ixlatia.ncsmusic.ncsmusicplayer.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY; // Don't restart automatically.
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this same service instance.
		return new CacheBinder<SoundboardService>(this);
	}
	@Override
	public void onPrepared(MediaPlayer player)
	{
		setPlayerState(AudioService.PlayerState.Playing);

		// The text is the now-playing text plus a localized status in parentheses, for example
		// "Title (Playing)".
		updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

		showNotification();
	}

	@Override
	protected final void onPlaying()
	{
	}

	@Override
	protected final void onPaused()
	{
	}

	@Override
	protected final void onStopped()
	{
	}

	@Override
	protected final void onProgressUpdate(String id, long position)
	{
	}

	@Override
	final void play(Intent intent)
	{
		// Restart the current sound from the beginning if it is already playing
		if (playerState == AudioService.PlayerState.Playing && this.player != null)
		{
			// The seek happens only if the player reports SEEK_TO support. Otherwise super.play
			// runs without rewinding first.
			if (this.player.supports(PlayerController.Capability.SEEK_TO))
				this.player.seekTo(0);
		}
		super.play(intent);
	}


}
