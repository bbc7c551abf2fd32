/*
 * Robolectric test used as a runner: it builds the start activity, follows the intent it recorded
 * into the landscape organizer, and lays that window out at 480x800. It then prints the title and
 * each visible non-empty text, depth first, and saves the drawn screen as a PNG.
 */
package yo.host.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.FileOutputStream;

/**
 * Starts the app: the start activity, then the screen it opens. Prints that screen's texts and
 * writes its picture to target/screen.png. Run with: mvn -B test -Dtest=RunApp (src/run/java is added to the test sources)
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start activity is only set up; the organizer is built from the intent it recorded as
        // started, so it gets the same extras.
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, next).setup().visible().get();

        View root = organizer.getWindow().getDecorView();
        // Exact measure specs and a layout give the decor view a fixed 480x800 size before
        // drawing, matching the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + organizer.getTitle());
        printTexts(root);

        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; if the target folder does not exist the
        // stream cannot be opened and the run fails.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so texts inside hidden groups are visited but not
        // printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
