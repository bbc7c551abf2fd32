/*
 * Draws the photo bitmap scaled to fit and centred in the view, with a horizontal line at the
 * landscape info's horizon level. setPhotoData and onSizeChanged both recompute the shared scale
 * and offsets, which onDraw and onTouchEvent use to convert between view and photo coordinates.
 * The bitmap is downsampled by sampleSize, so the level is divided by it for drawing and
 * multiplied by it when a touch writes it back.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.skyeraser.core.PhotoData;

/**
 * Shows the photo, fitted into the view, with the horizon line across it. Dragging moves the line
 * and writes the level, in full-size photo pixels, to the landscape info.
 */
public class HorizonView extends View {
    private PhotoData myPhotoData;
    private final Matrix myMatrix = new Matrix();
    private float myScale = 1;
    private float myOffsetY;
    private final Paint myLinePaint = new Paint();

    public HorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myLinePaint.setColor(0xFFFFEB3B);
        myLinePaint.setStrokeWidth(4);
    }

    public void setPhotoData(PhotoData photoData) {
        myPhotoData = photoData;
        updateMatrix();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        // Whichever arrives second, the photo or a non-zero size, triggers the real computation;
        // until then the identity matrix and scale 1 remain.
        if (myPhotoData == null || getWidth() == 0 || getHeight() == 0) return;
        int pw = myPhotoData.photo.getWidth();
        int ph = myPhotoData.photo.getHeight();
        // The smaller ratio keeps the whole photo visible. For example, a 350x250 bitmap in a
        // 700x1000 view gives min(2, 4) = 2, so it draws at 700x500 with offsetX 0 and offsetY
        // (1000 - 500) / 2 = 250.
        myScale = Math.min(getWidth() / (float) pw, getHeight() / (float) ph);
        float offsetX = (getWidth() - pw * myScale) / 2;
        myOffsetY = (getHeight() - ph * myScale) / 2;
        myMatrix.setScale(myScale, myScale);
        myMatrix.postTranslate(offsetX, myOffsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (myPhotoData == null) return;
        canvas.drawBitmap(myPhotoData.photo, myMatrix, null);
        // Level 500 with sampleSize 4 becomes bitmap row 125; at scale 2 and offset 250 the line
        // lands at 250 + 125 * 2 = 500.
        float y = myOffsetY + myPhotoData.landscapeInfo.getHorizonLevel() / (float) myPhotoData.sampleSize * myScale;
        canvas.drawLine(0, y, getWidth(), y, myLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (myPhotoData == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float photoY = (event.getY() - myOffsetY) / myScale;
            // Clamped to the bitmap's rows, so a touch above or below the photo writes 0 or the
            // full height.
            photoY = Math.max(0, Math.min(myPhotoData.photo.getHeight(), photoY));
            // Bitmap row 62.5 with sampleSize 4 is stored as 250.
            myPhotoData.landscapeInfo.setHorizonLevel(Math.round(photoY * myPhotoData.sampleSize));
            invalidate();
        }
        // Every event is consumed once a photo is set, so the moves of a drag keep arriving; up
        // and cancel change nothing.
        return true;
    }
}
