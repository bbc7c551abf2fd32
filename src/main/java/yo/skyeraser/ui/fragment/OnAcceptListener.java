package yo.skyeraser.ui.fragment;

/**
 * Told when the user accepts an editor step: 1 crop, 2 horizon, 3 sky eraser (the last).
 */
public interface OnAcceptListener {
    void onAccept(int step);
}
