/*
 * Crop screen fragment that shows the loaded photo in a CropImageView and keeps the view's photo
 * pivot and undisclosed size, per screen orientation, inside the photo's LandscapeInfo. When photo
 * data arrives, onPhotoDataLoaded posts a runnable that applies the stored info for the current
 * orientation and sets up the view. storeOrientationParams writes the view's state back on
 * forward, on stop for existing photos, and before an orientation change. Rotating clears those
 * params and requests the data again, so the view is set up afresh. A static flag limits the pinch
 * hint to once until the next onStop.
 */
package yo.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.Size;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.ui.helper.PhotoOperations;
import yo.skyeraser.utils.Logger;

public class CutFrameFragment extends SkyEraserBaseFragment implements CropImageView.CropEventListener, PhotoDataConsumer {
    private static final String LOG_TAG = "CutFrameFragment";
    private CropImageView myCropImageView;
    private int myCurrentOrientation;
    private Handler myHandler;

    private ViewGroup myPreviewContainer;
    /**
     * Static, so shared by all instances of this fragment; onStop resets it.
     */
    private static boolean ourPinchToastShown = false;
    private View myGuideSection;


    /**
     * Both buttons rotate the held photo, drop the stored pivot and scale, which no longer match,
     * then request new photo data whose arrival reruns view setup in onPhotoDataLoaded.
     */
    private View.OnClickListener myOnRotateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rotate_left) {
                PhotoOperations.rotateLeft(getSeDataHolder());
                resetPivotAndScale();
                requestPhotoData();
            } else if (id == R.id.rotate_right) {
                PhotoOperations.rotateRight(getSeDataHolder());
                resetPivotAndScale();
                requestPhotoData();
            } else {
                Logger.e(LOG_TAG, "Unsupported view " + v.toString());
            }
        }
    };

    /**
     * Stays -1, meaning no menu is inflated, until a new photo loads and sets the forward menu.
     */
    private int myOptionsMenuRes = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected boolean requiresPhotoData() {
        // Clears the held photo's crop each time this is called, so the data holder must already
        // hold photo data here.
        getSeDataHolder().getPhotoData().crop = null;
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myCropImageView = view.findViewById(R.id.editor_view);

        view.findViewById(R.id.rotate_left).setOnClickListener(myOnRotateClick);
        view.findViewById(R.id.rotate_right).setOnClickListener(myOnRotateClick);

        // Created on the thread running onViewCreated; onDestroyView removes its pending
        // callbacks.
        myHandler = new Handler();

        Configuration configuration = getResources().getConfiguration();
        setCurrentOrientation(configuration.orientation);

        myPreviewContainer = view.findViewById(R.id.preview_container);

        myCropImageView.setCropEventListener(this);

        myGuideSection = view.findViewById(R.id.guide_section);
    }

    /**
     * Keeps the field and the view in step; storeOrientationParams and getLandscapeOrientationInfo
     * both choose their slot by this field.
     */
    private void setCurrentOrientation(int orientation) {
        Logger.v(LOG_TAG, "setCurrentOrientation: orientation=%d", orientation);
        myCurrentOrientation = orientation;
        myCropImageView.setCurrentOrientation(myCurrentOrientation);
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Crop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (myOptionsMenuRes > 0) {
            inflater.inflate(myOptionsMenuRes, menu);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PhotoData photoData = getPhotoData();

        // New photos save params only on forward, so stopping skips them; existing photos save on
        // every stop.
        if (photoData != null && !photoData.isNewPhoto()) {
            storeOrientationParams();
        }

        ourPinchToastShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Saves the current orientation's params before passing 1 to the accept listener.
        if (item.getItemId() == R.id.forward) {
            storeOrientationParams();
            getOnAcceptListener().onAccept(1);
            result = true;
        }
        return result;
    }

    /**
     * Copies pivot and undisclosed size from the view into the landscape or portrait slot of
     * LandscapeInfo; any other orientation value stores nothing.
     */
    private void storeOrientationParams() {
        Logger.v(LOG_TAG, "storeOrientationParams: orientation=%d", myCurrentOrientation);
        LandscapeInfo landscapeInfo = getSeDataHolder().getPhotoData().landscapeInfo;
        PointF photoPivot = myCropImageView.getPhotoPivot();
        Size undisclosedSize = myCropImageView.getUndisclosedSize();

        LandscapeInfo.OrientationInfo orientationInfo = new LandscapeInfo.OrientationInfo();
        orientationInfo.setPivot(new Point(photoPivot.x, photoPivot.y));
        orientationInfo.setUndisclosedSize(undisclosedSize);

        switch (myCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeInfo.setLandscapeInfo(orientationInfo);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                landscapeInfo.setPortraitInfo(orientationInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes a pending setup runnable so it cannot run after myCropImageView is nulled below.
        myHandler.removeCallbacksAndMessages(null);
        myCropImageView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_frame_fragment, container, false);
    }

    @Override
    public void onImageScale() {
        hideToast();
    }

    /**
     * Requires loaded photo data; resets display-mode params on its LandscapeInfo and clears the
     * view's orientation info.
     */
    private void resetPivotAndScale() {
        Logger.v(LOG_TAG, "resetPivotAndScale");
        PhotoData photoData = getPhotoData();
        photoData.landscapeInfo.resetDisplayModeParams();
        myCropImageView.setLandscapeOrientationInfo(null);
    }

    private LandscapeInfo.OrientationInfo getLandscapeOrientationInfo() {
        final PhotoData photoData = getPhotoData();
        LandscapeInfo landscapeInfo = photoData.landscapeInfo;
        LandscapeInfo.OrientationInfo result;

        // Any value other than portrait, including undefined, reads the landscape slot, whereas
        // storeOrientationParams skips such values.
        if (myCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            result = landscapeInfo.getPortraitInfo();
        } else {
            result = landscapeInfo.getLandscapeInfo();
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.v(LOG_TAG, "onConfigurationChanged: orientation=%d", newConfig.orientation);
        // Order matters: params are saved under the old orientation first, then the field switches
        // and the new orientation's stored info is applied; swapping the first two calls would
        // save under the new orientation.
        storeOrientationParams();
        setCurrentOrientation(newConfig.orientation);
        applyLandscapeOrientationInfo();
    }


    private void applyLandscapeOrientationInfo() {
        Logger.v(LOG_TAG, "applyLandscapeOrientationInfo");
        LandscapeInfo.OrientationInfo landscapeOrientationInfo = getLandscapeOrientationInfo();

        myCropImageView.setLandscapeOrientationInfo(landscapeOrientationInfo);
    }

    @Override
    public void onPhotoDataLoaded(final PhotoData photoData) {
        Logger.v(LOG_TAG, "onPhotoDataLoaded");

        // A new photo gets the forward menu, and the options menu is rebuilt so it appears.
        if (photoData.isNewPhoto()) {
            myOptionsMenuRes = R.menu.forward;
            getActivity().invalidateOptionsMenu();
        }

        // With no view, setup is skipped; the base class still receives the data below.
        if (myCropImageView != null) {
            // Runs on the handler created in onViewCreated, after this callback returns, unless
            // onDestroyView drops it first.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyLandscapeOrientationInfo();
                    myCropImageView.setRealPhotoSampleSize(photoData.sampleSize);
                    myCropImageView.setup(photoData.photo, myCurrentOrientation);
                    showToast();
                }
            });
        }

        super.onPhotoDataLoaded(photoData);
    }

    /**
     * Shows the hint only if no instance has shown it since the last onStop.
     */
    private void showToast() {
        if (!ourPinchToastShown) {
            showToast((ViewGroup) myGuideSection, RsLocale.get("Pinch to zoom"));
            ourPinchToastShown = true;
        }
    }
}
