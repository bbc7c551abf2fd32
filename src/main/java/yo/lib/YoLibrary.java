package yo.lib;

import android.os.Environment;

import java.io.File;

public class YoLibrary {
    /**
     * Folder under external storage where imported pictures are kept.
     */
    public static String landscapePictureCacheExternalStoragePath = "yo/landscape_pictures";

    /**
     * Folder under external storage where landscape files (.yla) are kept.
     */
    public static String landscapeExternalStoragePath = "yo/landscapes";

    public static File getLandscapeFolder() {
        return new File(Environment.getExternalStorageDirectory(), landscapeExternalStoragePath);
    }
}
