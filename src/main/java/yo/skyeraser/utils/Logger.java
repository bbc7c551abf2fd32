/*
 * Static wrappers over android.util.Log for verbose and error messages.
 */
package yo.skyeraser.utils;

import android.util.Log;

public class Logger {
    public static void v(String tag, String format, Object... args) {
        // With no arguments the text is logged unformatted, so a stray percent sign cannot make
        // String.format throw.
        Log.v(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
