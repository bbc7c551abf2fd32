package yo.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Finds the pixels of a photo that are near a picked colour. Mode 1 compares the composite
 * distance of the two colours (hue, saturation and value together, 0 to 100) with the composite
 * threshold; mode 2 compares hue (degrees), saturation (0 to 1) and value (0 to 255) each with its
 * own threshold.
 */
public class ColorKiller {
    public static final int MODE_COMPOSITE = 1;
    public static final int MODE_CHANNELS = 2;

    private final int myMaskColor;
    private float myHue = 20;
    private float mySaturation = 0.3f;
    private float myValue = 60;
    private int myCompositeThreshold = 20;

    public ColorKiller(int maskColor) {
        myMaskColor = maskColor;
    }

    public float getHue() {
        return myHue;
    }

    public void setHue(float hue) {
        myHue = hue;
    }

    public float getSaturation() {
        return mySaturation;
    }

    public void setSaturation(float saturation) {
        mySaturation = saturation;
    }

    public float getValue() {
        return myValue;
    }

    public void setValue(float value) {
        myValue = value;
    }

    public int getCompositeThreshold() {
        return myCompositeThreshold;
    }

    public void setCompositeThreshold(int threshold) {
        myCompositeThreshold = threshold;
    }

    public boolean isNear(int pixel, int color, int mode) {
        float[] a = new float[3];
        float[] b = new float[3];
        Color.colorToHSV(pixel, a);
        Color.colorToHSV(color, b);
        float hue = Math.abs(a[0] - b[0]);
        hue = Math.min(hue, 360 - hue);
        float saturation = Math.abs(a[1] - b[1]);
        float value = Math.abs(a[2] - b[2]);
        if (mode == MODE_CHANNELS) {
            return hue <= myHue && saturation <= mySaturation && value * 255 <= myValue;
        }
        double composite = Math.sqrt((hue / 180) * (hue / 180) + saturation * saturation + value * value) / Math.sqrt(3) * 100;
        return composite <= myCompositeThreshold;
    }

    /**
     * @return a bitmap of the photo's size, in the mask colour where a pixel inside area (any
     * pixel of it that is not transparent) is near the colour, transparent elsewhere.
     */
    public Bitmap kill(Bitmap photo, Bitmap area, int color, int mode) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        int[] pixels = new int[width * height];
        int[] areaPixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        area.getPixels(areaPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.alpha(areaPixels[i]) != 0 && isNear(pixels[i], color, mode) ? myMaskColor : Color.TRANSPARENT;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
