package yo.skyeraser.ui.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import yo.skyeraser.ui.fragment.CutFrameFragment;
import yo.skyeraser.ui.fragment.CutHorizonFragment;
import yo.skyeraser.ui.fragment.SkyEraserFragment;
import yo.skyeraser.ui.fragment.SkyEraserPreferenceFragment;

/**
 * Shows the editor's screens. A first screen replaces whatever is shown; any other goes on the
 * back stack, so back returns to the screen before.
 */
public class FragmentTransactionHelper {
    public static void toCutFrameFragment(FragmentManager fm, boolean first) {
        show(fm, new CutFrameFragment(), first);
    }

    public static void toCutHorizonFragment(FragmentManager fm) {
        show(fm, new CutHorizonFragment(), false);
    }

    public static void toSkyEraserFragment(FragmentManager fm, boolean first) {
        show(fm, new SkyEraserFragment(), first);
    }

    public static void toSkyEraserPreferenceFragment(FragmentManager fm) {
        show(fm, new SkyEraserPreferenceFragment(), false);
    }

    private static void show(FragmentManager fm, Fragment fragment, boolean first) {
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction().replace(android.R.id.content, fragment);
        if (!first) transaction.addToBackStack(null);
        transaction.commit();
    }
}
