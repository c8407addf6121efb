/*
 * Plays MIDI tracks through a single Player and drives the display's vibration, with music and
 * vibration each gated by a static flag. Both flags start from options[0] and options[1], each on
 * only when its value is 1. The constructor also stores the canvas in a static field that the
 * static vibrate methods use. Because of that, a SoundManager must exist before either vibrate
 * method is called.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
	private static GameCanvas canvas;
	private Player player;
	private static boolean musicEnabled = true;
	private static boolean vibrateEnabled = true;

	public SoundManager(GameCanvas gameCanvas) {
		canvas = gameCanvas;
		this.player = null;
		SoundManager.musicEnabled = GameUtils.options[0] == 1;
		SoundManager.vibrateEnabled = GameUtils.options[1] == 1;
	}

	/**
	 * Returns null when the resource cannot be opened or the player cannot be created. A returned
	 * player is already prefetched.
	 */
	private Player createPlayer(String resourcePath, String type) {
		Player result = null;
		InputStream stream;
		try {
			stream = getClass().getResourceAsStream(resourcePath);
			result = Manager.createPlayer(stream, type);
			result.prefetch();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns true when no player was open. Returns false only if stopping or freeing the player
	 * fails, and in that case the field is not cleared.
	 */
	final boolean closePlayer() {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.deallocate();
				this.player.close();
				this.player = null;
			}
			return true;
		} catch (MediaException e) {
			e.printStackTrace();
			return false;
		}
	}

	final void playMidi(boolean loop, int trackId) {
		if (!musicEnabled) {
			return;
		}
		
		// Track ids map to resource names, so trackId 1 becomes "/snd/1.mid".
		String resourcePath = new StringBuffer().append("/snd/").append(trackId).append(".mid").toString();
		try {
			try {
				player = createPlayer(resourcePath, "audio/midi");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (player != null) {
				player.realize();
				if (loop) {
					// A loop count of -1 repeats the track without end until the player is
					// stopped.
					player.setLoopCount(-1);
				}
				player.start();
			}
		} catch (MediaException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public static void vibrate(int millis) {
		if (!vibrateEnabled) {
			return;
		}
		canvas.midlet.display.vibrate(millis);
	}

	static void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	public static void stopVibration() {
		// Runs whatever the vibrate flag is set to. A duration of 0 stops any running vibration.
		canvas.midlet.display.vibrate(0);
	}

	final void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
		// Turning music off also stops and frees the current track.
		if (!enabled && player != null) {
			closePlayer();
		}
	}
}
