package rs.lib;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * What the app needs to know of the device it runs on, read from the system.
 */
public class DeviceProfile {
    public static boolean isTablet = (Resources.getSystem().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
