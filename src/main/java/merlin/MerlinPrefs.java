package merlin;

import java.util.prefs.Preferences;

/** The user's preferences, kept between runs of the program. */
public class MerlinPrefs {
  /** The folder that files were last opened from. */
  public static final String OPEN_DIR_PREF = "openDir";

  private static final Preferences PREFS = Preferences.userNodeForPackage(MerlinPrefs.class);

  /** The preference's value; null when it has none. */
  public static String get(String key) {
    return PREFS.get(key, null);
  }

  public static void set(String key, String value) {
    PREFS.put(key, value);
  }
}
