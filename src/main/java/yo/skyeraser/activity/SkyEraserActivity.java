/*
 * Drives the editor through one photo loader and a fixed order of fragments. onCreate either
 * starts the loader on the intent's URI or, for ACTION_OPEN_ANY, first asks for a file and makes
 * that file's URI the activity intent before restarting the loader. onLoadFinished picks the first
 * fragment by whether the photo is new. Fragments read the loaded PhotoData through SeDataHolder
 * and report each finished screen through onAccept, and back presses reach the shown fragment
 * first.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.IOException;

import rs.lib.locale.RsLocale;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.loader.support.PhotoDataFromIntentLoader;
import yo.skyeraser.model.SeDataHolder;
import yo.skyeraser.ui.fragment.OnAcceptListener;
import yo.skyeraser.ui.fragment.SkyEraserBaseFragment;
import yo.skyeraser.ui.helper.FragmentTransactionHelper;

/**
 * The sky editor. It loads the photo of its intent's URI, then shows crop, horizon and sky eraser
 * for a new photo, or the sky eraser for a landscape file, and finishes RESULT_OK with the saved
 * landscape file's URI as data.
 */
public class SkyEraserActivity extends AppCompatActivity implements SeDataHolder, OnAcceptListener,
    LoaderManager.LoaderCallbacks<PhotoData> {
    public static final String ACTION_OPEN_ANY = "action_open_any";
    private static final int LOADER_PHOTO = 0;
    private static final int RC_OPEN_ANY = 1;

    private PhotoIO myPhotoIO;
    private PhotoData myPhotoData;
    /**
     * Set once saveLandscape succeeds, so step 3 does not save a second time; opening another file
     * resets it.
     */
    private boolean myIsSaved = false;

    public static void openNewPhoto(Activity activity, String url, int requestCode) {
        Intent intent = new Intent(activity, SkyEraserActivity.class);
        intent.setData(Uri.parse(url));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPhotoIO = new PhotoIO(this);
        // For ACTION_OPEN_ANY nothing loads until the picker returns a file.
        if (ACTION_OPEN_ANY.equals(getIntent().getAction())) {
            openAny();
        } else {
            getSupportLoaderManager().initLoader(LOADER_PHOTO, null, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a new open-any request acts here; getIntent keeps the old intent, and any other new
        // intent leaves the open photo as it is.
        if (ACTION_OPEN_ANY.equals(intent.getAction())) {
            openAny();
        }
    }

    /**
     * Lets the user pick any file; onActivityResult loads it.
     */
    private void openAny() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, RC_OPEN_ANY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_OPEN_ANY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // onCreateLoader reads getIntent(), so the picked URI must become the activity's
            // intent before the loader restarts. Clearing the data and the saved flag keeps the
            // new file from counting as loaded or saved.
            setIntent(new Intent(this, SkyEraserActivity.class).setData(data.getData()));
            myPhotoData = null;
            myIsSaved = false;
            getSupportLoaderManager().restartLoader(LOADER_PHOTO, null, this);
        } else if (requestCode == RC_OPEN_ANY && myPhotoData == null) {
            finish();
        }
    }

    @Override
    public Loader<PhotoData> onCreateLoader(int id, Bundle args) {
        return new PhotoDataFromIntentLoader(this, myPhotoIO, getIntent());
    }

    @Override
    public void onLoadFinished(Loader<PhotoData> loader, PhotoData photoData) {
        // The loader reads its intent again on every start: the first result is the one to keep.
        getSupportLoaderManager().destroyLoader(LOADER_PHOTO);
        // A null result means the photo could not be read.
        if (photoData == null) {
            Toast.makeText(this, RsLocale.get("Can't load photo"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        myPhotoData = photoData;
        // A new photo starts at the crop screen and moves on through onAccept; a landscape file
        // goes straight to the sky eraser.
        if (photoData.isNewPhoto()) {
            FragmentTransactionHelper.toCutFrameFragment(getSupportFragmentManager(), true);
        } else {
            FragmentTransactionHelper.toSkyEraserFragment(getSupportFragmentManager(), true);
        }
    }

    @Override
    public void onLoaderReset(Loader<PhotoData> loader) {
    }

    @Override
    public PhotoData getPhotoData() {
        return myPhotoData;
    }

    @Override
    public void saveLandscape() throws IOException {
        // If save throws, myIsSaved stays false, because the flag is set only after save returns.
        myPhotoIO.save(myPhotoData);
        myIsSaved = true;
    }

    @Override
    public void onAccept(int step) {
        // Step 1 opens the horizon screen, step 2 the sky eraser, and step 3 saves if needed and
        // finishes; any other value does nothing.
        if (step == 1) {
            FragmentTransactionHelper.toCutHorizonFragment(getSupportFragmentManager());
        } else if (step == 2) {
            FragmentTransactionHelper.toSkyEraserFragment(getSupportFragmentManager(), false);
        } else if (step == 3) {
            if (!myIsSaved) {
                try {
                    saveLandscape();
                } catch (IOException e) {
                    Toast.makeText(this, RsLocale.get("Can't save landscape"), Toast.LENGTH_SHORT).show();
                    // After a failed save no result is set and the editor stays open for another
                    // try.
                    return;
                }
            }
            setResult(RESULT_OK, new Intent().setData(myPhotoData.uri));
            finish();
        }
    }

    private SkyEraserBaseFragment getShownFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Only a SkyEraserBaseFragment in the content container gets back and focus events;
        // anything else counts as no fragment.
        return fragment instanceof SkyEraserBaseFragment ? (SkyEraserBaseFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        SkyEraserBaseFragment fragment = getShownFragment();
        // A fragment that returns true has consumed the press, and the activity does nothing more.
        if (fragment != null && fragment.handleBackPressed()) return;
        super.onBackPressed();
    }

    /**
     * The user confirmed leaving the shown screen: back goes on as it would.
     */
    public void onBackConfirmed() {
        // Calls the superclass directly, so the shown fragment's handleBackPressed is not asked
        // again.
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SkyEraserBaseFragment fragment = getShownFragment();
        if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
    }
}
