package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * What the editor works on: the landscape's info, its photo (downscaled by sampleSize from the
 * full-size photo), the sky mask (transparent where the sky is removed) and the file it comes from.
 */
public class PhotoData {
    public LandscapeInfo landscapeInfo;
    public Uri uri;
    public Bitmap photo;
    public Bitmap mask;
    public int sampleSize = 1;
    public Rect crop;
    /**
     * True for a plain picture, false for a landscape file that was saved before.
     */
    public boolean newPhoto = true;

    public PhotoData(LandscapeInfo landscapeInfo, Uri uri) {
        this.landscapeInfo = landscapeInfo;
        this.uri = uri;
    }

    public PhotoData(PhotoData other) {
        landscapeInfo = other.landscapeInfo;
        uri = other.uri;
        photo = other.photo;
        mask = other.mask;
        sampleSize = other.sampleSize;
        crop = other.crop;
        newPhoto = other.newPhoto;
    }

    public boolean isNewPhoto() {
        return newPhoto;
    }
}
