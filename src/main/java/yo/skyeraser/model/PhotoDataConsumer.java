package yo.skyeraser.model;

import yo.skyeraser.core.PhotoData;

/**
 * A screen that shows the editor's photo data once it is there.
 */
public interface PhotoDataConsumer {
    void onPhotoDataLoaded(PhotoData photoData);
}
