/*
 * Declares one callback, onSkipSkyErasure, taking nothing and returning nothing.
 */
package yo.skyeraser.ui.fragment;

public interface OnActionListener {
    public void onSkipSkyErasure();
}
