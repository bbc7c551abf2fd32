package yo.skyeraser.utils;

/**
 * Holder for an action mode a screen may start; no screen starts one yet.
 */
public class ActionModeWrapper {
}
