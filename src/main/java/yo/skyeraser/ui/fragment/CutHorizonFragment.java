/*
 * Horizon-level screen fragment. When photo data loads, it gives an unset horizon level a default
 * of half the photo height and hands the data to a HorizonView. For new photos it shows a forward
 * menu item that passes 2 to the accept listener. A hint toast appears on every start.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.ui.view.HorizonView;

public class CutHorizonFragment extends SkyEraserBaseFragment implements PhotoDataConsumer {
    /**
     * Text passed through RsLocale.get before it is shown in the guide toast.
     */
    private static final String STRING_SET_HORIZON_LEVEL = "Установите уровень горизонта";

    private HorizonView myHorizonView;
    /**
     * -1 means no menu is inflated until a new photo loads.
     */
    private int myOptionsMenuRes = -1;
    private ViewGroup myGuideSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_horizon_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (myOptionsMenuRes > 0) {
            inflater.inflate(myOptionsMenuRes, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.forward) {
            getOnAcceptListener().onAccept(2);
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onPhotoDataLoaded uses myHorizonView, so it expects a created view.
        myHorizonView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        myHorizonView = view.findViewById(R.id.horizon_image_view);
        myGuideSection = view.findViewById(R.id.guide_section);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        showToast(myGuideSection, RsLocale.get(STRING_SET_HORIZON_LEVEL));
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Horizon level");
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        if (photoData.isNewPhoto()) {
            myOptionsMenuRes = R.menu.forward;
            getActivity().invalidateOptionsMenu();
        }
        if (!photoData.landscapeInfo.isHorizonLevelSet()) {
            // Integer arithmetic on the bitmap height: height 1001 with sampleSize 2 gives
            // 1001/2=500, then 500*2=1000.
            photoData.landscapeInfo.setHorizonLevel(photoData.photo.getHeight() / 2 * photoData.sampleSize);
        }
        myHorizonView.setPhotoData(photoData);
    }
}
