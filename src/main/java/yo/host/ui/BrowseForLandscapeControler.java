/*
 * Lets the user pick a landscape through a system chooser that offers the media picker plus the
 * app's own LandscapeGallery, then turns the returned Uri into a landscape id handed to the
 * OnSelect handler. Paths ending in .ywlj or .yla are passed on as ids unchanged; any other image
 * is decoded at reduced size, written as a JPEG into the external landscape picture cache and
 * reported as "picture." plus the file name. The host activity must set galleryRequestCode and the
 * handler before start(), and must feed its onActivityResult data back through onPictureSelected.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.D;
import rs.lib.DeviceProfile;

import yo.lib.YoLibrary;
import yo.lib.system.gallery.LandscapeGallery;
import yo.skyeraser.utils.FileUtils;

public class BrowseForLandscapeControler {

	private OnSelect myOnSelect;

	/**
	 * Request code for the chooser; the host compares it in onActivityResult, so it must be set
	 * before start().
	 */
	public int galleryRequestCode = 0;
	private Activity myActivity;

	public BrowseForLandscapeControler(Activity activity) {
		myActivity = activity;
	}

	public void dispose() {
	}

	public void start() {
		open();
	}

	/**
	 * Send an Intent to view the gallery. Expect a result.
	 */
	private void open() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		List<Intent> intls = new ArrayList<Intent>();
		// Extra entries put beside the picker in the chooser, so the app's own landscape gallery
		// shows up as a source too.
		intls.add(new Intent(myActivity, LandscapeGallery.class));

		Intent chooserIntent = Intent.createChooser(intent, "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intls.toArray(new Parcelable[intls.size()]));

		myActivity.startActivityForResult(chooserIntent, galleryRequestCode);
	}

	public void onPictureSelected(int resultCode, Intent data) {
		// A cancelled chooser may return no data, in which case nothing is selected and the
		// handler is not called.
		if (data == null)
			return;

		Uri uri = data.getData();
		D.p("AppController.onPictureSelected(), resultCode=" + resultCode);

		if (uri != null) {
			String path = uri.getPath();
			// Landscape files keep their path as the id; anything else is treated as a picture
			// that must first be imported.
			if (path.endsWith(".ywlj") || path.endsWith(".yla"))
				openYwlLandscape(uri);
			else
				importPicture(uri);
		}
	}

	private void openYwlLandscape(Uri uri) {
		String landscapeId = uri.getPath();

		selectLandscape(landscapeId);
	}

	private void importPicture(Uri imageUrl) {
		InputStream inputStream = null;

		try {
			ContentResolver cr = myActivity.getContentResolver();
			inputStream = cr.openInputStream(imageUrl);
		} catch (FileNotFoundException e) {
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
			D.severe(e);
			return;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		// Mark the stream so it can be decoded a second time after reading the bounds
		if (!inputStream.markSupported())
			inputStream = new BufferedInputStream(inputStream);
		// The bounds-only decode reads the header, and reset() can rewind only if no more than
		// this 1 MiB limit was consumed; if reset fails the error is logged and the second decode
		// goes on from the current position.
		inputStream.mark(1048576);
		BitmapFactory.decodeStream(inputStream, null, o);
		int bw = o.outWidth;
		int bh = o.outHeight;
		int w = DeviceProfile.getDisplayWidth();
		int h = DeviceProfile.getDisplayHeight();
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The larger of the two shrink ratios is used so the image fits the display on both axes,
		// e.g. a 4000x3000 photo on a 1080x1920 display gives max(3, 1) = 3.
		o2.inSampleSize = Math.max(bw / w, bh / h);
		try {
			inputStream.reset();
		} catch (IOException e) {
			D.severe(e);
		}
		Bitmap pix = BitmapFactory.decodeStream(inputStream, null, o2);
		FileUtils.close(inputStream);
		if (pix == null) {
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
		} else {
			// Imported pictures go into a cache folder on external storage under a random UUID
			// name, so repeated imports never overwrite each other.
			File file = new File(Environment.getExternalStorageDirectory() + "/" + YoLibrary.landscapePictureCacheExternalStoragePath + "/");
			file.mkdirs();
			String fileName = UUID.randomUUID().toString() + ".jpg";
			String filePath = new File(file, fileName).getAbsolutePath();
			try {
				exportBitmap(pix, Bitmap.CompressFormat.JPEG, 100, filePath);
			} catch (IOException e) {
				Toast.makeText(myActivity.getBaseContext(), "Can't import photo", Toast.LENGTH_SHORT).show();
				pix.recycle();
				return;
			}
			pix.recycle();
			// The "picture." prefix marks the id as an imported photo rather than a landscape file
			// path.
			selectLandscape("picture." + fileName);
		}

	}

	private void selectLandscape(String landscapeId) {
		if (myOnSelect != null)
			myOnSelect.run(landscapeId);
	}

	protected void exportBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String filePath) throws IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		bitmap.compress(format, quality, out);
		out.flush();
		out.close();
		D.p("Picture imported to file, path: \"" + filePath + "\"");
	}

	public interface OnSelect {
		public void run(String landscapeId);
	}

	public void setOnSelectHandler(OnSelect handler) {
		myOnSelect = handler;
	}

	/**
	 * Only .yla paths count here; the caller uses this to decide whether to skip the new-photo
	 * welcome screen.
	 */
	public boolean isYwLandscape(Intent data) {
		Uri uri = data.getData();
		return uri.getPath().endsWith(".yla");
	}
}
