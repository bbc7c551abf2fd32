package yo.skyeraser.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a bitmap in the cache folder under a tag, so that another activity can show it.
 */
public class PhotoManager {
    public static void keepBitmap(Context context, Bitmap bitmap, String tag) throws IOException {
        FileOutputStream out = new FileOutputStream(getFile(context, tag));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * @return the bitmap kept under the tag, or null.
     */
    public static Bitmap getBitmap(Context context, String tag) {
        return BitmapFactory.decodeFile(getFile(context, tag).getPath());
    }

    private static File getFile(Context context, String tag) {
        return new File(context.getCacheDir(), tag + ".png");
    }
}
