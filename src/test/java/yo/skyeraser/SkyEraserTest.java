/*
 * Tests the eraser screen on a synthetic photo whose top 75 rows are sky blue and bottom 75 grass
 * green. They cover the pen, eraser and undo on DrawingView, the two-step yellow-marker colour
 * removal, ColorKiller's thresholds and the preview activity. openEraser reaches the eraser with
 * two forward steps, and stroke draws one vertical line through the view. removed counts
 * non-transparent mask pixels in a band of rows, so assertions compare what was removed in the sky
 * half with the grass half.
 */
package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.skyeraser.EditorRule.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import yo.skyeraser.activity.PreviewActivity;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.ui.fragment.SkyEraserFragment;

@RunWith(RobolectricTestRunner.class)
public class SkyEraserTest {
    /**
     * Opaque sky colour filling rows 0 to 74; the marker test expects it as the picked colour.
     */
    private static final int SKY = 0xFF3C8CDC;

    /** The eraser screen on a 200x150 photo: sky in the upper half, grass in the lower. */
    private static SkyEraserActivity openEraser() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF208030);
        for (int y = 0; y < 75; y++) for (int x = 0; x < 200; x++) photo.setPixel(x, y, SKY);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // PNG keeps the sky and grass colours exact, which colour picking and the preview pixel
        // checks depend on.
        photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        SkyEraserActivity editor = open(Uri.fromFile(file));
        menu(editor, R.id.forward);
        menu(editor, R.id.forward);
        return editor;
    }

    /**
     * Counts mask pixels with non-zero alpha in rows fromY up to but not including toY, across all
     * 200 photo columns.
     */
    private static int removed(DrawingView view, int fromY, int toY) {
        Bitmap mask = view.getReleaseMask();
        int count = 0;
        for (int y = fromY; y < toY; y++) for (int x = 0; x < 200; x++) if (Color.alpha(mask.getPixel(x, y)) != 0) count++;
        return count;
    }

    /** A vertical stroke down the middle of the view. */
    private static void stroke(DrawingView view) {
        // Coordinates are view pixels running from the top edge to the bottom edge, so the line
        // crosses both the sky and grass bands.
        float x = view.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, 0);
        touch(view, MotionEvent.ACTION_MOVE, x, view.getHeight());
        touch(view, MotionEvent.ACTION_UP, x, view.getHeight());
    }

    @Test
    public void penRemovesEraserRestoresUndoTakesBackAndForwardSavesTheMask() throws Exception {
        SkyEraserActivity editor = openEraser();
        DrawingView view = editor.findViewById(R.id.drawing);
        assertEquals(View.GONE, editor.findViewById(R.id.smartEraserButton).getVisibility());
        stroke(view);
        int removed = removed(view, 0, 150);
        // A full-height stroke marks more than 150 pixels, over one per row, and clears the grass
        // at (100, 140), so the pen removes pixels whatever their colour.
        assertTrue(removed > 150);
        assertEquals(Color.TRANSPARENT, view.getReleasePhoto().getPixel(100, 140));

        editor.findViewById(R.id.eraserButton).performClick();
        assertTrue(editor.findViewById(R.id.eraserButton).isSelected());
        // An eraser stroke along the same line restores every pixel; undo then brings back exactly
        // the earlier count.
        stroke(view);
        assertEquals(0, removed(view, 0, 150));
        editor.findViewById(R.id.undoButton).performClick();
        assertEquals(removed, removed(view, 0, 150));

        menu(editor, R.id.forward);
        // Forward copies the mask into PhotoData using the alpha of the view's mask colour.
        assertEquals(Color.alpha(view.getMaskColor()), Color.alpha(editor.getPhotoData().mask.getPixel(100, 140)));
    }

    @Test
    public void theYellowMarkerRemovesThePixelsNearThePickedColourInThePaintedArea() throws Exception {
        SkyEraserActivity editor = openEraser();
        DrawingView view = editor.findViewById(R.id.drawing);
        editor.findViewById(R.id.yellowPenButton).performClick();
        assertEquals(SkyEraserFragment.STRING_STEP_1_TITLE, editor.getSupportActionBar().getTitle());
        // Step one: a tap at a third of the height lands in the sky band, its colour shows in
        // colorsView and the next button appears.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 3f);
        assertEquals(SKY, ((android.graphics.drawable.ColorDrawable) editor.findViewById(R.id.colorsView).getBackground()).getColor());
        View next = editor.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals(SkyEraserFragment.STRING_STEP_2_TITLE, editor.getSupportActionBar().getTitle());
        stroke(view);
        // Removal runs in the background, so the test waits until the progress view is gone.
        waitFor(() -> editor.findViewById(R.id.progress).getVisibility() == View.GONE);
        editor.findViewById(R.id.removeYellowButton).performClick();
        assertNotNull(editor.findViewById(R.id.yellowPenButton));
        assertNull(editor.findViewById(R.id.removeYellowButton));
        // Only sky rows lose pixels; grass rows 75 to 149 stay, since green is not near the picked
        // sky.
        assertTrue(removed(view, 0, 75) > 75);
        assertEquals(0, removed(view, 75, 150));

        editor.findViewById(R.id.yellowPenButton).performClick();
        // Back while the marker is active returns to the pen tools and the DRAWING state.
        editor.onBackPressed();
        assertNotNull(editor.findViewById(R.id.penButton));
        assertEquals(DrawingView.State.DRAWING, view.getState());
    }

    @Test
    public void theColourKillerKeepsToItsThresholds() {
        // Worked values: the lighter sky is near SKY with the third argument 1. After
        // setCompositeThreshold(2) it counts as near only with 2, and setHue(1) then excludes it
        // even at 2.
        ColorKiller killer = new ColorKiller(0xB0FF0000);
        int lighterSky = 0xFF5A9AE0;
        assertTrue(killer.isNear(lighterSky, SKY, 1));
        assertFalse(killer.isNear(0xFF208030, SKY, 1));
        killer.setCompositeThreshold(2);
        assertFalse(killer.isNear(lighterSky, SKY, 1));
        assertTrue(killer.isNear(lighterSky, SKY, 2));
        killer.setHue(1);
        assertFalse(killer.isNear(lighterSky, SKY, 2));
    }

    @Test
    public void thePreviewShowsTheRemovedSkyInASkyColour() throws Exception {
        SkyEraserActivity editor = openEraser();
        stroke(editor.findViewById(R.id.drawing));
        editor.findViewById(R.id.previewButton).performClick();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ImageView image = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Where the stroke removed grass at (100, 140) the preview shows 0xFF6EB6F0, while the
        // untouched grass at (10, 140) keeps the photo colour.
        assertEquals(0xFF6EB6F0, shown.getPixel(100, 140));
        assertEquals(0xFF208030, shown.getPixel(10, 140));
    }
}
