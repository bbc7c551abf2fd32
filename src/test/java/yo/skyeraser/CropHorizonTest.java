/*
 * Robolectric tests of the sky editor's framing and horizon screens on a 1400x1000 photo that
 * loads at sample size 4. They cover pinch zoom and drag on the crop view, how the framing is
 * stored per orientation on forward and on configuration changes, rotating photo and mask, and
 * dragging the horizon line. Pivots, sizes and levels are asserted in full-size photo pixels,
 * while the bitmaps themselves are 350x250.
 */
package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.skyeraser.EditorRule.*;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.pixi.Size;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.ui.fragment.CutFrameFragment;

@RunWith(RobolectricTestRunner.class)
public class CropHorizonTest {
    /** A 1400x1000 photo is loaded at a quarter: 350x250. */
    private static SkyEraserActivity openLargePhoto() throws Exception {
        SkyEraserActivity editor = open(jpeg("photo.jpg", 1400, 1000));
        // Sample size 4 is the factor the tests below use to convert between the 350x250 bitmap
        // and full-size units.
        assertEquals(4, editor.getPhotoData().sampleSize);
        return editor;
    }

    @Test
    public void pinchZoomsDragMovesAndForwardStoresTheFraming() throws Exception {
        // The flag is static, so a run that has already shown the hint would leave it set;
        // resetting it makes the hint child present here.
        ReflectionHelpers.setStaticField(CutFrameFragment.class, "ourPinchToastShown", false);
        SkyEraserActivity editor = openLargePhoto();
        CropImageView view = editor.findViewById(R.id.editor_view);
        ViewGroup hint = editor.findViewById(R.id.guide_section);
        assertEquals(1, hint.getChildCount());
        // The default framing covers the view with the whole photo height.
        assertEquals(1000, view.getUndisclosedSize().height, 1);
        assertEquals(700, view.getPhotoPivot().x, 1);

        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // A second pointer goes down 50 px from the first; moving it to 100 px apart doubles the
        // spread and halves the visible height from 1000 to 500.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200, 200, 200);
        assertEquals(500, view.getUndisclosedSize().height, 1);
        // The hint is removed once a pinch has happened.
        assertEquals(0, hint.getChildCount());
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // View pixels per bitmap pixel: 500 full-size rows are 125 bitmap rows filling the view
        // height, so a 800 px tall view gives 6.4.
        float scale = view.getHeight() * 4 / 500f;
        touch(view, MotionEvent.ACTION_MOVE, 110, 200);
        // The remaining pointer pans 10 px right, which moves the pivot left by 10 / scale bitmap
        // pixels times 4; at scale 6.4 that is 6.25, giving 693.75.
        assertEquals(700 - 10 / scale * 4, view.getPhotoPivot().x, 0.5);

        PointF pivot = view.getPhotoPivot();
        Size size = view.getUndisclosedSize();
        // Forward stores the current framing as portrait info, the orientation in use here, and
        // leaves landscape info null.
        menu(editor, R.id.forward);
        LandscapeInfo.OrientationInfo stored = editor.getPhotoData().landscapeInfo.getPortraitInfo();
        assertEquals(pivot.x, stored.getPivot().x, 0);
        assertEquals(size.height, stored.getUndisclosedSize().height, 0);
        assertNull(editor.getPhotoData().landscapeInfo.getLandscapeInfo());
    }

    @Test
    public void anOrientationChangeStoresTheOldFramingAndShowsTheNew() throws Exception {
        SkyEraserActivity editor = openLargePhoto();
        CropImageView view = editor.findViewById(R.id.editor_view);
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 140, 200);
        float movedX = view.getPhotoPivot().x;
        assertTrue(movedX < 700);

        Configuration landscape = new Configuration(editor.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Going to landscape saves the moved portrait framing and shows the default landscape
        // framing at pivot 700; going back saves that one and restores the moved framing.
        editor.onConfigurationChanged(landscape);
        assertEquals(movedX, editor.getPhotoData().landscapeInfo.getPortraitInfo().getPivot().x, 0);
        assertEquals(700, view.getPhotoPivot().x, 1);

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        editor.onConfigurationChanged(portrait);
        assertEquals(700, editor.getPhotoData().landscapeInfo.getLandscapeInfo().getPivot().x, 1);
        assertEquals(movedX, view.getPhotoPivot().x, 1);
    }

    @Test
    public void rotatingTurnsPhotoAndMaskAndResetsTheFraming() throws Exception {
        SkyEraserActivity editor = openLargePhoto();
        menu(editor, R.id.forward);
        back(editor);
        assertNotNull(editor.getPhotoData().landscapeInfo.getPortraitInfo());
        // A mask the size of the 350x250 bitmap is set so the rotation can be checked to turn it
        // too.
        editor.getPhotoData().mask = android.graphics.Bitmap.createBitmap(350, 250, android.graphics.Bitmap.Config.ARGB_8888);

        editor.findViewById(R.id.rotate_right).performClick();
        // Item id 0 is used only to idle the looper and fetch the screen shown after the rotate
        // click.
        menu(editor, 0);
        // Rotated right, the 350x250 bitmap becomes 250x350 and the stored portrait framing is
        // cleared; the new default framing has pivot y 700 and width 1000, the old axes swapped.
        assertEquals(250, editor.getPhotoData().photo.getWidth());
        assertEquals(350, editor.getPhotoData().mask.getHeight());
        assertNull(editor.getPhotoData().landscapeInfo.getPortraitInfo());
        CropImageView view = editor.findViewById(R.id.editor_view);
        assertEquals(700, view.getPhotoPivot().y, 1);
        assertEquals(1000, view.getUndisclosedSize().width, 1);

        // Photo data arrives, then the screen is left before its drawing runs.
        ((CutFrameFragment) shown(editor)).onPhotoDataLoaded(editor.getPhotoData());
        // Forward is chosen before the looper runs, so any drawing the crop screen queued runs
        // after it is gone; the test passes if nothing throws.
        shadowOf(editor).clickMenuItem(R.id.forward);
        shown(editor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDragOnTheHorizonWritesItsLevelInFullSizePixels() throws Exception {
        SkyEraserActivity editor = openLargePhoto();
        menu(editor, R.id.forward);
        LandscapeInfo info = editor.getPhotoData().landscapeInfo;
        // Before any drag the level is 500, half the 1000-pixel full-size height.
        assertEquals(500, info.getHorizonLevel());

        View view = editor.findViewById(R.id.horizon_image_view);
        // The same fit HorizonView computes: the 350x250 bitmap scaled by the smaller ratio and
        // centred vertically.
        float photoHeight = 250 * Math.min(view.getWidth() / 350f, view.getHeight() / 250f);
        float top = (view.getHeight() - photoHeight) / 2;
        // A quarter of the way down the drawn photo is bitmap row 62.5, stored as 250; the delta
        // of 4 allows for rounding.
        touch(view, MotionEvent.ACTION_DOWN, 10, top + photoHeight / 4);
        assertEquals(250, info.getHorizonLevel(), 4);
        // A drag above the photo clamps the level to 0.
        touch(view, MotionEvent.ACTION_MOVE, 10, 0);
        assertEquals(0, info.getHorizonLevel());
    }
}
