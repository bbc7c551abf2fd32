/*
 * Support-library twin of the framework loader: on start it passes the constructor's intent to
 * PhotoDataLoadHelper.load on a background thread and delivers the resulting PhotoData, or null.
 */
package yo.skyeraser.loader.support;

import android.content.Context;
import android.content.Intent;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.loader.PhotoDataLoadHelper;

public class PhotoDataFromIntentLoader extends android.support.v4.content.AsyncTaskLoader<PhotoData> {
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
        // Forces a new load on each start, so no earlier result is reused.
        forceLoad();
    }

    @Override
    public PhotoData loadInBackground() {
        return myLoadHelper.load(myIntent);
    }
}
