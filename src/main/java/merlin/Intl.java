package merlin;

/**
 * Translation of user-visible text. The English text is the key, and there is no other language
 * yet, so the text is returned as it is.
 */
public class Intl {
  public static String intl(String s) {
    return s;
  }
}
