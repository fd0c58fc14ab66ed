import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	// display to vibrate
	private static Display display = null;

	// instance of music thread
	private static MusicThread musicThread = null;

	private SoundManager() {
	}

	// initializes a display
	public static void setDisplay(Display dspl) {
		display = dspl;
	}

	// stops music playing
	public static void stopMusic() {
		if (musicThread != null) {
			musicThread.releasePlayer();
		}
	}

	// menu music
	public static void playMenuMusic() {
		// play menu music
		playPlayer(ResManager.createPlayer(ResManager.SOUND_START));
	}

	// game play music
	public static void playGameMusic() {
		playPlayer(ResManager.createPlayer(ResManager.SOUND_PLAY));
	}

	// play pending live music
	public static void playPendingMusic() {
		// The end music plays only when GameScreen.ready is set, and the flag is cleared either
		// way so it plays at most once.
		if (GameScreen.ready) {
			playPlayer(ResManager.createPlayer(ResManager.SOUND_END));
		}
		GameScreen.ready = false;
	}

	// vibrate the mobile phone
	public static void vibrate() {
		if (display != null && SettingsStore.getVibration()) {
			display.vibrate(300);
		}
	}

	// sets volume to the player
	public static void setVolume(int mode, Player player) {
		// Mode 0 to 3 maps to volume 0, 33, 66 or 100; integer division drops the remainder.
		int level = 100 * mode / 3;
		// Volume can only be set on a realized, open player; otherwise the call does nothing.
		if (player != null && player.getState() != Player.UNREALIZED && player.getState() != Player.CLOSED) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	// plays a player sound
	private static void playPlayer(Player player) {
		if (SettingsStore.getMode() != 0) {

			// The current player is stopped before the new one is queued so two tracks never play
			// together.
			if (musicThread != null) {
				if (musicThread.isPlaying()) {
					musicThread.releasePlayer();
				}
			} else {
				// The first player is handed to the constructor and queued again below; run sets
				// it as active either way.
				musicThread = new MusicThread(player);
			}
			musicThread.queuePlayer(player); // queue the player
		}
	}

	// returns a new volume's value
	public static int volumeFor(int curVal) {
		// Toggles between silent (0) and full volume (3); any non-zero value goes to 0.
		return curVal == 0 ? 3 : 0;
	}
}
