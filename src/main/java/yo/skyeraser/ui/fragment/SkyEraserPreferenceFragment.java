/*
 * Edits the landscape's name in a single text field that is the whole view. The field is filled
 * when the photo data arrives, and from then on each edit writes straight into the held landscape
 * info, so nothing needs saving when the screen is left.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import rs.lib.locale.RsLocale;

import yo.skyeraser.core.PhotoData;

/**
 * The landscape's properties: its name, written to the landscape info as it is typed.
 */
public class SkyEraserPreferenceFragment extends SkyEraserBaseFragment implements TextWatcher {
    private EditText myNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myNameView = new EditText(getActivity());
        myNameView.setHint(RsLocale.get("Name"));
        return myNameView;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        myNameView.setText(photoData.landscapeInfo.getName());
        // Added after setText, so filling the field does not itself write the name back.
        myNameView.addTextChangedListener(this);
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Properties");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Writes to the activity's photo data, which a later save stores.
        getPhotoData().landscapeInfo.setName(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
