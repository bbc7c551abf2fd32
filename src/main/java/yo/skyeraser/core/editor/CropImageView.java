/*
 * Lets the user frame the photo for one orientation by pinching and dragging. The framing is held
 * as myScale and a pivot in bitmap pixels, and every change passes through clamp, which also
 * redraws. Full-size values come in through setLandscapeOrientationInfo and go out through
 * getPhotoPivot and getUndisclosedSize. Both directions are converted with the sample size from
 * setRealPhotoSampleSize.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.pixi.Size;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Shows the part of the photo that the landscape shows: a pinch zooms, a drag moves. The photo
 * always covers the view. The framing is read and given in full-size photo pixels: the photo point
 * at the view's centre (pivot) and the size of the shown part (undisclosed size).
 */
public class CropImageView extends View {
    /**
     * Upper zoom, as a multiple of the scale at which the photo just covers the view.
     */
    private static final float MAX_ZOOM = 8;

    public interface CropEventListener {
        void onImageScale();
    }

    private CropEventListener myListener;
    private Bitmap myBitmap;
    private int myOrientation;
    private int mySampleSize = 1;
    private LandscapeInfo.OrientationInfo myOrientationInfo;
    /**
     * View pixels per bitmap pixel.
     */
    private float myScale = 1;
    /**
     * The bitmap pixel drawn at the view's centre, in sampled bitmap pixels.
     */
    private float myPivotX;
    private float myPivotY;
    /**
     * Last position of the dragging pointer, in view pixels.
     */
    private float myLastX;
    private float myLastY;
    /**
     * Distance between the first two pointers at the last event; 0 means no pinch is under way, so
     * the next move only records the distance.
     */
    private float myLastDistance;
    /**
     * Reused on each draw so onDraw allocates nothing.
     */
    private final Matrix myMatrix = new Matrix();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropEventListener(CropEventListener listener) {
        myListener = listener;
    }

    /**
     * Before layout the size is zero and applyOrientationInfo returns early; onSizeChanged applies
     * the framing once the size is known.
     */
    public void setup(Bitmap bitmap, int orientation) {
        myBitmap = bitmap;
        myOrientation = orientation;
        applyOrientationInfo();
    }

    public void setCurrentOrientation(int orientation) {
        myOrientation = orientation;
    }

    /**
     * Read only when a framing is applied or reported, so set it before setup or
     * setLandscapeOrientationInfo.
     */
    public void setRealPhotoSampleSize(int sampleSize) {
        mySampleSize = sampleSize;
    }

    /**
     * Shows the given framing, or with null the default: the whole view covered, centred.
     */
    public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo info) {
        myOrientationInfo = info;
        applyOrientationInfo();
    }

    public PointF getPhotoPivot() {
        // Bitmap pixels back to full-size pixels: a pivot of 500 at sampleSize 2 is reported as
        // 1000.
        return new PointF(myPivotX * mySampleSize, myPivotY * mySampleSize);
    }

    public Size getUndisclosedSize() {
        // Example: a 1000-pixel-wide view at scale 0.5 shows 2000 bitmap pixels, reported as 4000
        // with sampleSize 2.
        return new Size(getWidth() / myScale * mySampleSize, getHeight() / myScale * mySampleSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyOrientationInfo();
    }

    private void applyOrientationInfo() {
        if (myBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        LandscapeInfo.OrientationInfo info = myOrientationInfo;
        if (info != null && info.getPivot() != null && info.getUndisclosedSize() != null) {
            // Only the stored width sets the scale, and the shown height follows from the view's
            // aspect. Example: view 1000 wide, stored width 4000, sampleSize 2, giving 2000 bitmap
            // pixels and a scale of 0.5.
            myScale = getWidth() / (info.getUndisclosedSize().width / mySampleSize);
            myPivotX = info.getPivot().x / mySampleSize;
            myPivotY = info.getPivot().y / mySampleSize;
        } else {
            myScale = getMinScale();
            myPivotX = myBitmap.getWidth() / 2f;
            myPivotY = myBitmap.getHeight() / 2f;
        }
        // A stored framing may not fit this bitmap or view, so it is clamped like any gesture.
        clamp();
    }

    private float getMinScale() {
        // The larger ratio makes both sides cover the view: a 2000x1500 bitmap in a 1000x500 view
        // gives max(0.5, 0.33) = 0.5.
        return Math.max(getWidth() / (float) myBitmap.getWidth(), getHeight() / (float) myBitmap.getHeight());
    }

    /**
     * Keeps the scale between covering the view and MAX_ZOOM times that, and the view inside the photo.
     */
    private void clamp() {
        float minScale = getMinScale();
        myScale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, myScale));
        float halfWidth = getWidth() / 2f / myScale;
        float halfHeight = getHeight() / 2f / myScale;
        // With the scale fixed, the pivot stays at least half a view from each edge. In the
        // 2000x1500 example at scale 0.5, half the view width is 1000 bitmap pixels, so pivotX can
        // only be 1000 and only vertical moves remain.
        myPivotX = Math.max(halfWidth, Math.min(myBitmap.getWidth() - halfWidth, myPivotX));
        myPivotY = Math.max(halfHeight, Math.min(myBitmap.getHeight() - halfHeight, myPivotY));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (myBitmap == null) return;
        // Applied to a point in order: move the pivot to the origin, scale, then move the origin
        // to the view's centre.
        myMatrix.setTranslate(-myPivotX, -myPivotY);
        myMatrix.postScale(myScale, myScale);
        myMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(myBitmap, myMatrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false ignores the gesture until a bitmap is set.
        if (myBitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                myLastX = event.getX();
                myLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch from the current distance.
                myLastDistance = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer that stays goes on dragging from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                myLastX = event.getX(index);
                myLastY = event.getY(index);
                // Reset so that a later pinch does not scale against a stale distance.
                myLastDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    if (myLastDistance > 0) {
                        // Scale grows by the ratio of finger distances: fingers moving from 200 to
                        // 300 pixels apart zoom by 1.5, and clamp then caps it.
                        myScale *= distance / myLastDistance;
                        clamp();
                        // The listener hears pinch steps only, not drags.
                        if (myListener != null) myListener.onImageScale();
                    }
                    myLastDistance = distance;
                } else {
                    // The view-pixel move is divided by the scale to get bitmap pixels and
                    // subtracted, so the photo follows the finger.
                    myPivotX -= (event.getX() - myLastX) / myScale;
                    myPivotY -= (event.getY() - myLastY) / myScale;
                    myLastX = event.getX();
                    myLastY = event.getY();
                    clamp();
                }
                break;
        }
        // Returning true, ACTION_DOWN included, keeps the following move events coming to this
        // view.
        return true;
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 count, so a third finger does not change the pinch.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
