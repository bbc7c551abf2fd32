/*
 * Rotates the held photo and, when there is one, its mask by the same angle so they stay aligned,
 * replacing the bitmaps in the photo data.
 */
package yo.skyeraser.ui.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.SeDataHolder;

/**
 * Turns the held photo and its mask by 90 degrees.
 */
public class PhotoOperations {
    public static void rotateLeft(SeDataHolder holder) {
        rotate(holder.getPhotoData(), -90);
    }

    public static void rotateRight(SeDataHolder holder) {
        rotate(holder.getPhotoData(), 90);
    }

    private static void rotate(PhotoData photoData, int degrees) {
        photoData.photo = rotate(photoData.photo, degrees);
        if (photoData.mask != null) {
            photoData.mask = rotate(photoData.mask, degrees);
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The copy yields a mutable ARGB_8888 bitmap; width and height swap, so a 2000x1500 photo
        // becomes 1500x2000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
    }
}
