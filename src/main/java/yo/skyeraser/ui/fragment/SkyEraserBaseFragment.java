package yo.skyeraser.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.model.SeDataHolder;

/**
 * A screen of the sky editor. Its activity holds the photo data, which reaches the screen through
 * onPhotoDataLoaded once onViewCreated has returned.
 */
public abstract class SkyEraserBaseFragment extends Fragment implements PhotoDataConsumer {
    private final Handler myHandler = new Handler();
    private View myProgressView;
    private TextView myToastView;

    public SeDataHolder getSeDataHolder() {
        return (SeDataHolder) getActivity();
    }

    public PhotoData getPhotoData() {
        return getSeDataHolder().getPhotoData();
    }

    protected OnAcceptListener getOnAcceptListener() {
        return (OnAcceptListener) getActivity();
    }

    protected boolean requiresPhotoData() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (requiresPhotoData()) {
            requestPhotoData();
        }
    }

    /**
     * Delivers the held photo data to onPhotoDataLoaded after the current call returns.
     */
    protected void requestPhotoData() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null && getPhotoData() != null) {
                    onPhotoDataLoaded(getPhotoData());
                }
            }
        });
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        setActionBarTitle();
    }

    protected abstract String getTitle();

    protected void setActionBarTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
    }

    /**
     * Shows a hint in the given section until hideToast, or the next hint, takes it away.
     */
    protected void showToast(ViewGroup section, String text) {
        hideToast();
        if (section == null) return;
        myToastView = new TextView(getActivity());
        myToastView.setText(text);
        myToastView.setTextColor(0xFFFFFFFF);
        myToastView.setBackgroundColor(0xB0000000);
        myToastView.setPadding(24, 16, 24, 16);
        section.addView(myToastView);
    }

    protected void hideToast() {
        if (myToastView != null && myToastView.getParent() != null) {
            ((ViewGroup) myToastView.getParent()).removeView(myToastView);
        }
        myToastView = null;
    }

    protected void initBase(View view) {
        myProgressView = view.findViewById(R.id.progress);
    }

    protected void showProgressView() {
        myProgressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgressView() {
        myProgressView.setVisibility(View.GONE);
    }

    protected boolean isProgressViewVisible() {
        return myProgressView != null && myProgressView.getVisibility() == View.VISIBLE;
    }

    /**
     * @return true when the screen has dealt with back itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public boolean isAllowedToExit() {
        return true;
    }

    /**
     * Asks the user to confirm leaving the screen; yes leaves as back would. Nothing is asked
     * while the screen does not allow leaving.
     */
    protected void showBackWarning() {
        if (!isAllowedToExit()) return;
        new AlertDialog.Builder(getActivity())
            .setMessage(RsLocale.get("Leave this screen? Your changes here will be lost."))
            .setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SkyEraserActivity) getActivity()).onBackConfirmed();
                }
            })
            .setNegativeButton(RsLocale.get("No"), null)
            .show();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Saves the landscape file; with notify, onLandscapeSaved follows.
     */
    protected void saveLandscape(boolean notify) {
        try {
            getSeDataHolder().saveLandscape();
        } catch (IOException e) {
            Toast.makeText(getActivity(), RsLocale.get("Can't save landscape"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (notify) {
            onLandscapeSaved();
        }
    }

    protected void onLandscapeSaved() {
    }
}
