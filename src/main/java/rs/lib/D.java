package rs.lib;

import android.util.Log;

/**
 * Debug switches and logging.
 */
public class D {
    private static final String LOG_TAG = "rs";

    /**
     * A beta build shows the "Open..." row in the landscape organizer.
     */
    public static boolean beta = true;

    /**
     * A debug build shows the editor's experimental tools.
     */
    public static boolean debug = false;

    public static void p(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void severe(Throwable e) {
        Log.e(LOG_TAG, e.getMessage(), e);
    }
}
