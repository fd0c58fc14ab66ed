/*
 * Loads localized strings into one static table for the whole program and looks them up by key. A
 * bundle resource is read as alternating UTF key and value strings until the stream ends.
 * loadLocale tries the bundle named by the locale's first two letters and falls back to the
 * Russian bundle only when that resource cannot be opened. Keys already in the table are
 * overwritten by a later bundle.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class LocaleStrings {
	
	private static Hashtable entries;
	
	static {
		entries = new Hashtable();
	}
	
	public static void loadLocale(GameMIDlet m, String locale) {
		// first we check main locale
		String cleanLocale;
		boolean bundleLoaded = false;
		if (locale != null)
			cleanLocale = locale.substring(0, 2);
		else
			cleanLocale = "ru";
		
		bundleLoaded = loadBundle(m, ResManager.getResourcePath(cleanLocale
				+ ".res"));  
		
		// if none found, we load russian
		if (!bundleLoaded) {
			loadBundle(m, ResManager.getResourcePath("ru.res"));
		}
	}
	
	private static boolean loadBundle(GameMIDlet m, String path) {
		InputStream is = m.getClass().getResourceAsStream(path);
		if (is == null)
			return false;
		try {
			DataInputStream dis = new DataInputStream(is); 
			String key, value;
			while ((key = dis.readUTF()) != null
					&& (value = dis.readUTF()) != null) {
				LocaleStrings.entries.put(key, value);
			}
		} catch (EOFException eof) {
			// break out on end of file
		} catch (IOException e) {
			
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return true;
	}
	
	public static String getString(String key) {
		String result; 
		if ((result = (String)entries.get(key)) == null) {
				// A missing key returns a visible marker instead of null.
				return "NOTFOUND:" + key;
		} else {
			return result;
		}
	}

}
