package yo.skyeraser.ui.callback;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import yo.skyeraser.core.DrawingView;
import yo.skyeraser.cv.ColorKiller;

/**
 * Runs the colour killer for the drawing view off the main thread and hands the result back.
 */
public class ColorKillerCallback {
    private final ColorKiller myColorKiller;
    private final DrawingView myDrawingView;
    private int myRunCount = 0;

    public ColorKillerCallback(ColorKiller colorKiller, DrawingView drawingView) {
        myColorKiller = colorKiller;
        myDrawingView = drawingView;
    }

    public ColorKiller getColorKiller() {
        return myColorKiller;
    }

    /**
     * Finds the pixels of area near color; the view gets them with onColorKillResult. Only the
     * newest run's result is handed on.
     */
    public void run(final Bitmap photo, final Bitmap area, final int color, final int mode, final DrawingView.Callback uiCallback) {
        final int run = ++myRunCount;
        if (uiCallback != null) uiCallback.onColorKillStarted();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return myColorKiller.kill(photo, area, color, mode);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (run == myRunCount) {
                    myDrawingView.onColorKillResult(result);
                }
                if (uiCallback != null) uiCallback.onColorKillFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
