/*
 * Helpers for tests of the sky editor: one writes a solid-colour JPEG of a given size to the cache
 * dir, one opens the editor on it through SkyEraserActivity.openNewPhoto from a plain host
 * activity, and others drive it by touches, menu items and back presses. After each step the main
 * looper is idled and pending fragment transactions are run, so the fragment read from the content
 * frame is the one now shown. open polls, sleeping between idles, until a screen appears.
 */
package yo.skyeraser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import yo.skyeraser.activity.SkyEraserActivity;

/** Starts the sky editor as the organizer's "Next" does and waits for its screens. */
public class EditorRule {
    public static Uri jpeg(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4080C0);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 95; the file uri returned is what gets passed to the editor as the
        // photo.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return Uri.fromFile(file);
    }

    static SkyEraserActivity open(Uri uri) {
        Activity organizer = Robolectric.buildActivity(Activity.class).setup().get();
        // openNewPhoto starts the editor for a result with request code 8, so the intent is taken
        // from the started-for-result queue.
        SkyEraserActivity.openNewPhoto(organizer, uri.toString(), 8);
        Intent intent = shadowOf(organizer).getNextStartedActivityForResult().intent;
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
        // Waits until a fragment is in the content frame or the editor is finishing, whichever
        // comes first.
        waitFor(() -> shown(editor) != null || editor.isFinishing());
        return editor;
    }

    static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of idling plus a 5 ms sleep, at least five seconds in all, before
        // the final assertion fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs anything queued during the last sleep before the condition is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static Fragment shown(SkyEraserActivity editor) {
        // Running pending transactions makes the content-frame lookup return the latest committed
        // screen.
        editor.getSupportFragmentManager().executePendingTransactions();
        return editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static Fragment back(SkyEraserActivity editor) {
        // Idling after the back press, then running transactions, yields the screen left showing.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(editor);
    }

    /** Sends a touch event with one pointer for each x, y pair. */
    static void touch(View view, int action, float... xy) {
        // Pointer ids are 0 to count - 1 in argument order; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all 0, and both precisions are 1; the event goes through dispatchTouchEvent as a real
        // touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Chooses a menu item and lets the screen it opens get its photo data. */
    static Fragment menu(SkyEraserActivity editor, int itemId) {
        // clickMenuItem goes through the activity's menu handling, and the idle lets the screen it
        // opens receive its photo data.
        shadowOf(editor).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(editor);
    }
}
