package yo.skyeraser.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ImmersiveModeHelper {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Hides the navigation bar until the user swipes it back (API 19+), or shows it again.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setImmersiveMode(Activity activity, ViewGroup decorView, boolean enabled) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        decorView.setSystemUiVisibility(enabled ? IMMERSIVE_FLAGS : 0);
    }
}
