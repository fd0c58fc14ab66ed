/*
 * Loads every game asset from one binary resource stream and keeps the results in static arrays
 * and a vector. The readers share one DataInputStream and consume it in a fixed order: nine
 * sprites, then two font maps, then three sounds. The reading order must match the file layout
 * byte for byte. Most read errors are caught, which leaves null or partly filled entries rather
 * than failing. Callers get sprites through copy(), maps as the stored instances, and sounds as
 * MIDI players built on demand from the stored bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResManager {

	/**
	 * Sized to match the nine sprite records that loadSprites reads and releaseResources clears.
	 */
	private static SpriteAnimation[] sprites = new SpriteAnimation[9];
	private static FontRenderer[] maps = new FontRenderer[2];
	private static Vector sounds = new Vector();

	// types of sounds
	public static int SOUND_START = 0;
	public static int SOUND_PLAY = 1;
	public static int SOUND_END = 2;

	// sounds types
	private static byte[] soundTypes = new byte[3];

	// sounds looping
	private static byte[] soundLoops = new byte[3];

	// loads a resources
	public static void loadResources(GameMIDlet midlet) {
		// Each loader advances the shared stream, so swapping these calls would misread every
		// later record.
		InputStream is = midlet.getClass().getResourceAsStream(getResourcePath("game.res")); // binary data file
		DataInputStream dis = new DataInputStream(is);
		loadSprites(dis);
		loadMaps(dis);
		loadSounds(dis);
		try {
			dis.close();
		} catch (IOException ex) {
		}
	}

	// loads sounds
	private static void loadSounds(DataInputStream dis) {
		for (int i = 0; i < 3; i++) {
			sounds.addElement(readSoundData(dis, i));
		}
	}

	// loads specified sound
	private static byte[] readSoundData(DataInputStream dis, int index) {

		try {

			// read sound data
			soundTypes[index] = dis.readByte();
			soundLoops[index] = dis.readByte();
			// A sound record is a type byte, a loop-count byte, a four-byte length, then that many
			// bytes of data.
			int soundLen = dis.readInt();
			return readBytes(dis, soundLen);
		} catch (Exception ex) {
			return null;
		}
	}

	// loads a sprites
	private static void loadSprites(DataInputStream dis) {
		for (int i = 0; i < 9; i++) {
			sprites[i] = readSprite(dis);
		}
	}

	// loads map fonts
	private static void loadMaps(DataInputStream dis) {

		// read map
		maps[1] = readMap(dis);
		// The file stores the map for index 1 before the map for index 0.
		maps[0] = readMap(dis);
	}

	// load one sprite
	private static SpriteAnimation readSprite(DataInputStream dis) {

		SpriteAnimation sp = null;
		try {

			// read sprite
			byte columns = dis.readByte();
			byte rows = dis.readByte();
			sp = new SpriteAnimation(readImage(dis), columns, rows);
		} catch (IOException ex) {
		}
		return sp;
	}

	// returns path to resource
	public static String getResourcePath(String res) {
		return "/res/" + res;
	}

	// load one map font
	private static FontRenderer readMap(DataInputStream dis) {

		FontRenderer map = new FontRenderer();

		try {
			// A map record is a count byte followed by that many fonts; a negative count reads no
			// fonts.
			int bfCount = dis.readByte();
			while (bfCount-- > 0) {

				// read header
				short symFirstChar = dis.readShort();
				short symLastChar = dis.readShort();
				short rows = dis.readShort();
				short columns = dis.readShort();
				// The array holds one entry per character; for example, first 32 and last 126
				// gives 126 - 32 + 1 = 95 entries.
				int[] symPix = readIntArray(dis, symLastChar - symFirstChar + 1);
				Image symImg = readImage(dis);
				BitmapFont bf = new BitmapFont(symImg, symPix, symFirstChar, symLastChar, rows, columns);
				map.addFont(bf);
			}
		} catch (IOException ex) {
		}
		return map;
	}

	// reads a image
	private static Image readImage(DataInputStream dis) {

		Image img = null;
		try {

			// An image is a four-byte length followed by encoded bytes handed to
			// Image.createImage.
			int imgLen = dis.readInt();
			byte[] bytes = readBytes(dis, imgLen);
			img = Image.createImage(bytes, 0, bytes.length);
		} catch (IOException ex) {
		}
		return img;
	}

	// process a bytes
	private static byte[] readBytes(DataInputStream dis, int length) {

		int read = 0;
		int received = 0;
		byte[] bytes = new byte[length];
		try {
			// read may return fewer bytes than asked, so the loop repeats until the array is full
			// or read returns a negative value.
			while ((read >= 0) && (received < bytes.length)) {
				read = dis.read(bytes, received, bytes.length - received);
				received += read;
			}
		} catch (IOException ex) {
		}
		return bytes;
	}

	// processes an integer array
	private static int[] readIntArray(DataInputStream dis, int size) {

		int[] array = new int[size];
		int pos = 0;
		try {
			while (size-- > 0) {
				// readByte is signed, so each stored entry lies in -128..127.
				array[pos++] = dis.readByte();
			}
		} catch (IOException ex) {
		}
		return array;
	}

	// return the sprite for specified index
	public static SpriteAnimation getSprite(int index) {
		// Returns copy() of the stored sprite instead of the stored entry itself.
		return sprites[index].copy();
	}

	// return the map
	public static FontRenderer getMap(int index) {
		return maps[index];
	}

	// clears resources
	public static void releaseResources() {

		// clear sprites
		System.out.println("ResManager.releaseResources()");
		for (int i = 0; i < 9; i++) {
			sprites[i] = null;
		}

		// clear maps
		maps[0] = null;
		maps[1] = null;
	}

	// creates a player for playing specified sound
	public static Player createPlayer(int soundId) {

		Player p = null;
		byte[] bytes = (byte[]) sounds.elementAt(soundId);
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// Only type 0 is handled; any other type byte throws with the sound id in the message.
		switch (soundTypes[soundId]) {
			case 0: // MIDI
			{
				String format = "audio/midi";
				try {
					p = Manager.createPlayer(bais, format);
					// The player is realized and prefetched first because SoundManager.setVolume
					// skips players that are still UNREALIZED.
					p.realize();
					p.prefetch();
					p.setLoopCount(soundLoops[soundId]);
					SoundManager.setVolume(SettingsStore.getMode(), p);
				} catch (Exception ex) {
					// On any failure the stack trace is printed and null is returned.
					ex.printStackTrace();
					p = null;
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown sound type: " + soundId);
		}
		return p;
	}
}
