package yo.skyeraser.utils;

import android.content.Context;

public class SkyEraserUtils {
    /**
     * Package of the standalone sky editor application; inside this app the editor is a part.
     */
    public static final String SKY_ERASER_PACKAGE = "yo.skyeraser";

    public static boolean isSkyEraserApplication(Context context) {
        return SKY_ERASER_PACKAGE.equals(context.getPackageName());
    }
}
