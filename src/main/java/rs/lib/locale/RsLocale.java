package rs.lib.locale;

/**
 * Texts of the user interface. No translation tables ship, so a key is its own text.
 */
public class RsLocale {
    public static String get(String key) {
        return key;
    }
}
