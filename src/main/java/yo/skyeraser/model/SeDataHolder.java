package yo.skyeraser.model;

import yo.skyeraser.core.PhotoData;

/**
 * Holds the photo data that the editor's screens work on, and saves it.
 */
public interface SeDataHolder {
    PhotoData getPhotoData();

    void saveLandscape() throws java.io.IOException;
}
