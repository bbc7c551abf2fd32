/*
 * Builds a preview by filling a new ARGB bitmap of the photo's size with SKY_COLOR and drawing the
 * photo over it. Pixels the photo leaves transparent show the sky colour, and opaque ones cover
 * it. The photo is looked up through PhotoManager by the tag extra.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.ImageView;

import yo.skyeraser.model.PhotoManager;

/**
 * Shows the photo kept under the intent's tag with its removed sky filled by a sky colour.
 */
public class PreviewActivity extends Activity {
    public static final String EXTRA_HORIZON_LEVEL = "horizonLevel";
    public static final String EXTRA_TAG = "tag";
    private static final int SKY_COLOR = 0xFF6EB6F0;

    public static Intent newIntent(Context context, int horizonLevel, String tag) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(EXTRA_HORIZON_LEVEL, horizonLevel);
        intent.putExtra(EXTRA_TAG, tag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        Bitmap photo = PhotoManager.getBitmap(this, getIntent().getStringExtra(EXTRA_TAG));
        // With no photo under that tag, the screen closes at once and shows nothing.
        if (photo == null) {
            finish();
            return;
        }
        // A fresh mutable bitmap gives the Canvas a target, so drawing never touches the stored
        // photo.
        Bitmap preview = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(SKY_COLOR);
        canvas.drawBitmap(photo, 0, 0, null);
        imageView.setImageBitmap(preview);
    }
}
