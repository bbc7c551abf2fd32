/*
 * Shows the list of landscapes to choose from and returns the chosen id to the caller in
 * EXTRA_SELECTED_ID, or null when the user backs out. The list may start with an "Open..." entry
 * that leads to storage permission, then the chooser run by BrowseForLandscapeControler, then
 * either a direct import or the NewPhotoWelcomeActivity screen and, from there, the sky eraser.
 * The picked chooser result is kept in myLastResult across these steps and is saved with instance
 * state, so it survives the activity being recreated while another screen is on top. Each branch
 * ends in done(), which sets the result and finishes.
 */
package yo.host.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.activity.SkyEraserActivity;

public class LandscapeOrganizerActivity extends AppCompatActivity {

	public static final String EXTRA_IDS = "ids";
	public static final String EXTRA_SELECTED_ID = "selectedId";
	public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
	public static final String EXTRA_OPEN_ENABLED = "openEnabled";

	/**
	 * Item id of the "Open..." entry; a click on it starts browsing instead of returning a
	 * selection.
	 */
	public static final String ID_OPEN = "#open";

	/**
	 * Request code used for the chooser; request code 2 is the welcome screen and 8 the sky
	 * eraser, all routed in onActivityResult.
	 */
	public static final int RC_GALLERY_LANDSCAPE_SELECTED = 1;
	private static final int RC_GALLERY_LANDSCAPE_NEW_PHOTO = 2;

	public static final int PRC_ATOMIC_BROWSE_PERMISSION = 1;

	private String EXTRA_LAST_RESULT = "extra_last_result";

	private BrowseForLandscapeControler myBrowseForLandscapeController;
	/**
	 * Every id the controller produces, whether a landscape file path or an imported picture id,
	 * ends this activity as the selection.
	 */
	private BrowseForLandscapeControler.OnSelect myOnFileLandscapeSelect = new BrowseForLandscapeControler.OnSelect() {
		public void run(String id) {
			done(id);
		}
	};
	private ListView myListView;
	private String myLocationResolvedId;
	private boolean myIsOpenEnabled = false;
	private Adapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> ids = getIntent().getStringArrayListExtra(EXTRA_IDS);
		String selectedId = getIntent().getStringExtra(EXTRA_SELECTED_ID);
		myLocationResolvedId = getIntent().getStringExtra(EXTRA_RESOLVED_LOCATION_ID);
		// The open entry is shown by default unless the caller passes false.
		myIsOpenEnabled = getIntent().getBooleanExtra(EXTRA_OPEN_ENABLED, true);

		setContentView(R.layout.landscape_organizer_layout);

		if (!DeviceProfile.isTablet) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(RsLocale.get("Landscapes"));

		myListView = findViewById(R.id.landscape_organizer_list);

		List<Item> items = new ArrayList<Item>();

		// The "Open..." entry appears only in beta builds, on API 12 or later, and when the caller
		// allows it, and it is always first in the list.
		if (D.beta && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && myIsOpenEnabled) {
			String name = RsLocale.get("Open") + "...";
			Item item = new Item(name, ID_OPEN);
			items.add(item);
		}

		// The "Default" entry carries a null id, so picking it returns null just like backing out;
		// its label names the location's own landscape, falling back to a fixed village landscape
		// id when the location has none.
		if (myLocationResolvedId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(myLocationResolvedId);
			String landscapeId = info != null && info.getLandscape() != null ? info.getLandscape() : "com.yowindow.village";
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String name = landscapeInfo != null ? RsLocale.get("Default") + " (" + RsLocale.get(landscapeInfo.getName()) + ")" : RsLocale.get("Default");
			Item item = new Item(name, null);
			items.add(item);
		}

		int size = 0;
		int selectedIndex = -1;
		if (ids != null) {
			for (String id : ids) {
				LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
				String name = RsLocale.get(info.getName());
				if (selectedId != null && selectedId.equals(id)) {
					// The index is taken before adding, so it counts the entries above; with both
					// "Open..." and "Default" present the first id lands at position 2.
					selectedIndex = items.size();
				}

				// Landscapes limited by the license manager are still listed but get a "Demo"
				// suffix.
				if (Host.geti().getModel().getLicenseManager().isLandscapeLimited(id)) {
					name += " (" + RsLocale.get("Demo") + ")";
				}
				Item item = new Item(name, id);
				items.add(item);
				size++;
			}
		}

		myAdapter = new Adapter(this, items);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new OnItemClick());
		if (selectedIndex != -1) {
			myListView.setSelection(selectedIndex);
		}

		myBrowseForLandscapeController = new BrowseForLandscapeControler(this);
		myBrowseForLandscapeController.setOnSelectHandler(myOnFileLandscapeSelect);
		// The chooser is started with RC_GALLERY_LANDSCAPE_SELECTED so onActivityResult can route
		// its result back here.
		myBrowseForLandscapeController.galleryRequestCode = RC_GALLERY_LANDSCAPE_SELECTED;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below API 11 it returns null, leaving view creation to the default inflation path.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.onCreateView(parent, name, context, attrs) : null;
	}

	@Override
	protected void onDestroy() {
		// The handler is cleared first so a late result cannot call done() on a destroyed
		// activity.
		if (myBrowseForLandscapeController != null) {
			myBrowseForLandscapeController.setOnSelectHandler(null);
			myBrowseForLandscapeController.dispose();
			myBrowseForLandscapeController = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Backing out returns RESULT_OK with a null selected id rather than RESULT_CANCELED.
		done(null);
	}

	/**
	 * Always reports RESULT_OK; the caller tells a real choice from none by whether
	 * EXTRA_SELECTED_ID is null.
	 */
	private void done(String selectedId) {
		Intent intent = new Intent();
		intent.setClass(this, LandscapeOrganizerActivity.class);

		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < myAdapter.getCount(); i++) {
			Item item = myAdapter.getItem(i);
			list.add(item.id);
		}

		intent.putExtra(EXTRA_SELECTED_ID, selectedId);

		doSetResult(intent);
		finish();
	}

	protected void doSetResult(Intent intent) {
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only READ_EXTERNAL_STORAGE is ever requested, so the first entry of each array is the
		// one that matters.
		D.p("onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
		switch (requestCode) {
			case PRC_ATOMIC_BROWSE_PERMISSION:
				onAtomicStoragePermissionForBrowseFinish(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (myLastResult != null) {
			outState.putParcelable(EXTRA_LAST_RESULT, myLastResult);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the chooser result so the welcome or sky eraser result can still be matched to
		// the picked picture after recreation.
		if (savedInstanceState.containsKey(EXTRA_LAST_RESULT)) {
			myLastResult = savedInstanceState.getParcelable(EXTRA_LAST_RESULT);
		}
	}

	@Override
	protected void onActivityResult(int rc, int resultCode, Intent data) {
		switch (rc) {
			case RC_GALLERY_LANDSCAPE_SELECTED:
				onPictureSelected(resultCode, data);
				break;
			case RC_GALLERY_LANDSCAPE_NEW_PHOTO:
				onNewPhotoResult(resultCode, data);
				break;
			case 8:
				onLandscapeSaved(resultCode, data);
				break;
		}
	}

	private void onLandscapeSaved(int resultCode, Intent data) {
		// The sky eraser result is handed to the controller as if chosen in the chooser, so its
		// path or picture goes through the same import and selection.
		myBrowseForLandscapeController.onPictureSelected(RESULT_OK, data);
	}

	private Intent myLastResult;

	private void onPictureSelected(int resultCode, Intent data) {
		// Cleared first so a cancelled chooser leaves no stale result for the later steps.
		myLastResult = null;
		if (resultCode == RESULT_OK) {
			myLastResult = data;

			// A .yla file is opened at once; any other pick goes through the welcome screen, which
			// asks how to use the photo.
			if (myBrowseForLandscapeController.isYwLandscape(data)) {
				openLastResult();
			}else {
				openNewPhotoWelcome();
			}

		}
	}

	private void openNewPhotoWelcome() {
		Intent intent = new Intent(this, NewPhotoWelcomeActivity.class);
		startActivityForResult(intent, RC_GALLERY_LANDSCAPE_NEW_PHOTO);
	}

	private void onNewPhotoResult(int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			myLastResult = null;
		else {
			// True means use the picture as a plain photo and import it now; false sends its Uri
			// to the sky eraser, whose result comes back with request code 8.
			boolean asPhoto = data.getBooleanExtra(NewPhotoWelcomeActivity.EXTRA_OPEN_AS_PHOTO, false);
			if (asPhoto) {
				openLastResult();
			} else {
				Uri uri = myLastResult.getData();

				String url = uri.toString();
				SkyEraserActivity.openNewPhoto(this, url, 8);
			}

			// Cleared once handed off, so a later result cannot reuse the same pick.
			myLastResult = null;
		}
	}

	private void openLastResult() {
		myBrowseForLandscapeController.onPictureSelected(RESULT_OK, myLastResult);
	}

	@SuppressLint("NewApi")
	public void browseForLandscapeWithPermission() {
		// On API 23 and later, browsing waits for READ_EXTERNAL_STORAGE; the grant comes back
		// through onRequestPermissionsResult with PRC_ATOMIC_BROWSE_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PRC_ATOMIC_BROWSE_PERMISSION);
			return;
		}

		browseForLandscape();
	}

	private int myPendingBrowseResult = -2;

	private void onAtomicStoragePermissionForBrowseFinish(boolean isGranted) {
		if (!isGranted) {
			displayStoragePermissionDeniedWarningForBrowse();
		} else {
			browseForLandscape();
		}
	}

	private void browseForLandscape() {
		myBrowseForLandscapeController.start();
	}

	private void displayStoragePermissionDeniedWarningForBrowse() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String appName = RsLocale.get(RsLocale.get("Landscapes"));
		builder.setMessage(RsLocale.get("YoWindow requires a permission to browse for a landscape on disk.")).setCancelable(true).setTitle(appName)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			}).setPositiveButton(RsLocale.get("Retry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retry runs the whole permission check again, so it may show the system prompt
				// once more.
				browseForLandscapeWithPermission();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private static class Adapter extends ArrayAdapter<Item> {
		public Adapter(Context context, List<Item> items) {
			super(context, R.layout.landscape_organizer_item, R.id.landscape_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	private final class OnItemClick implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Item item = myAdapter.getItem(position);
			String selectedId = item.id;

			if (RsUtil.equal(selectedId, ID_OPEN)) {
				browseForLandscapeWithPermission();
			}else{
				done(selectedId);
			}
		}
	}

	/**
	 * One list row; toString supplies the label the ArrayAdapter shows, while id is what gets
	 * returned, null for the "Default" entry.
	 */
	private static class Item {
		public String name;
		public String id;

		public Item(String name, String id) {
			this.name = name;
			this.id = id;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
