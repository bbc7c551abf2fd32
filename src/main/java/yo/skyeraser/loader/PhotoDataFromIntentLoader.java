/*
 * Android framework loader that, once started, passes the constructor's intent to
 * PhotoDataLoadHelper.load on a background thread and delivers its PhotoData, or null when the
 * helper cannot load it.
 */
package yo.skyeraser.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;

public class PhotoDataFromIntentLoader extends AsyncTaskLoader<PhotoData> {
    public static final String LOG_TAG = "PhotoDataFromIntentLoader";
    private final PhotoDataLoadHelper myLoadHelper;
    private final Intent myIntent;

    public PhotoDataFromIntentLoader(Context context, PhotoIO photoIO, Intent intent) {
        super(context);
        myLoadHelper = new PhotoDataLoadHelper(photoIO, context);
        myIntent = intent;
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh load, with no check for an earlier result.
        forceLoad();
    }

    @Override
    public PhotoData loadInBackground() {
        return myLoadHelper.load(myIntent);
    }
}
