/*
 * Asks the user how a newly picked photo should be used, then finishes with RESULT_OK and
 * EXTRA_OPEN_AS_PHOTO set. The Next button sets it to false, which makes
 * LandscapeOrganizerActivity send the photo to the sky eraser. The link text sets it to true,
 * which makes the caller import the photo directly as a landscape picture. Backing out sets no
 * result, which the caller treats as a cancel and drops its stored pick.
 */
package yo.host.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import rs.lib.DeviceProfile;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.skyeraser.ui.view.LinkableTextView;

public class NewPhotoWelcomeActivity extends AppCompatActivity implements View.OnClickListener,
	LinkableTextView.OnLinkClickListener {
	/**
	 * This locale key serves both as the visible link text and as the key for its click listener,
	 * so both uses must stay the same string.
	 */
	public static final String STRING_SET_PHOTO_AS_LANDSCAPE = "Установить фотографию пейзажем";

	public static final String EXTRA_OPEN_AS_PHOTO = "extra_open_as_photo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_photo_welcome_fragment);

		// On phones the title goes on the action bar next to a custom back arrow; on tablets it is
		// set on the activity.
		if (!DeviceProfile.isTablet) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
			getSupportActionBar().setTitle(RsLocale.get("Новый пейзаж"));
		}else{
			setTitle(RsLocale.get("Новый пейзаж"));
		}

		findViewById(R.id.next).setOnClickListener(this);

		LinkableTextView link = findViewById(R.id.link);
		String string = RsLocale.get(STRING_SET_PHOTO_AS_LANDSCAPE);
		// The whole text is the link, so a tap anywhere on it calls onLinkClick.
		link.setTextWithLink(string, string);
		link.addOnLinkClickListener(string, this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_OPEN_AS_PHOTO, false);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onLinkClick(View view, String url) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_OPEN_AS_PHOTO, true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
