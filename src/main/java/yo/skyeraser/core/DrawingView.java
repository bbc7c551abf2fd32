/*
 * Works in photo pixels: myMatrix fits the photo into the view above the bottom bar, and its
 * inverse maps each touch back onto the photo. The mask, area and colour-kill bitmaps therefore
 * share the photo's size and are drawn with the same matrix. myState routes touches to the mask,
 * to colour picking or to the painted area, and lifting a finger in the area step reruns the
 * colour kill through the ColorKillerCallback. setPhoto must come before setDefaultMask, which
 * takes the mask's size from the photo.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.ui.callback.ColorKillerCallback;

/**
 * Shows the photo with its sky mask, which holds the mask colour where the sky is removed.
 * A stroke of the PEN removes sky, of the ERASER restores it, of the SMART_ERASER removes only the
 * pixels near the colour under the stroke's start. For the colour kill, a tap picks a sky colour
 * (COLOR_KILL_PIXEL); then strokes paint an area (COLOR_KILL_AREA) where the pixels near that
 * colour are found, and commitColorKill adds them to the mask.
 */
public class DrawingView extends View {
    public enum BrushType {PEN, ERASER, SMART_ERASER}

    public enum State {DRAWING, COLOR_KILL_PIXEL, COLOR_KILL_AREA}

    public interface Callback {
        void onSelectAreaModeEnabled();

        void onSelectAreaModeDisabled();

        void onColorKillStarted();

        void onColorKillFinished();
    }

    public interface OnEditEventListener {
        void onDrawingEdit();
    }

    /**
     * Only the alpha of a mask pixel matters to getReleasePhoto; the translucent colour lets the
     * photo show through the marked sky on screen.
     */
    private static final int MASK_COLOR = 0xB0FF0000;
    private static final int AREA_COLOR = 0x60FFEB3B;
    /**
     * pushUndoStep drops the oldest copy beyond this count, so at most five full-size bitmap
     * copies are kept.
     */
    private static final int MAX_UNDO_STEPS = 5;

    private Context myContext;
    private int myScreenWidth;
    private int myScreenHeight;
    private int myBottomBarHeight;
    private int myHorizonLevel;
    private ColorsView myColorsView;
    private BrushType myBrushType = BrushType.PEN;
    private State myState = State.DRAWING;
    private int myColorKillerMode = ColorKiller.MODE_COMPOSITE;
    private Callback myUiCallback;
    private ColorKillerCallback myColorKillerCallback;
    private OnEditEventListener myOnEditEventListener;

    private Bitmap myPhoto;
    private Bitmap myMask;
    /**
     * Holds the latest copy from getReleaseMask or the bitmap given to setReleaseMask, which
     * recycle frees.
     */
    private Bitmap myReleaseMask;
    /**
     * The area painted for the colour kill, photo-sized; it is non-null only from
     * startColorKillArea until disableColorKillerMode or recycle.
     */
    private Bitmap myArea;
    /**
     * The latest colour-kill result, drawn on top and merged into the mask by commitColorKill.
     */
    private Bitmap myColorKillResult;
    private boolean myIsPixelSelected;
    private int myPickedColor;
    private boolean myIsAreaEraser;
    /**
     * The photo colour under the start of a DRAWING stroke; smartErase compares pixels with it.
     */
    private int myStrokeColor;

    /**
     * Used as a stack: push and pop work at the head, and removeLast drops the oldest. It holds
     * masks while DRAWING and areas in COLOR_KILL_AREA, and it is emptied whenever the state
     * changes, so the two kinds never mix.
     */
    private final Deque<Bitmap> myUndoSteps = new ArrayDeque<Bitmap>();
    private final Matrix myMatrix = new Matrix();
    private final Matrix myInverseMatrix = new Matrix();
    private final Paint myBrushPaint = new Paint();
    private float myLastX;
    private float myLastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myBrushPaint.setAntiAlias(false);
        myBrushPaint.setStyle(Paint.Style.STROKE);
        myBrushPaint.setStrokeCap(Paint.Cap.ROUND);
        // SRC writes the brush colour as it is, so a transparent brush clears pixels; with the
        // default SRC_OVER, a transparent colour would leave them unchanged.
        myBrushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public int getMaskColor() {
        return MASK_COLOR;
    }

    public void setContext(Context context) {
        myContext = context;
    }

    public void setScreenWidth(int width) {
        myScreenWidth = width;
    }

    public void setScreenHeight(int height) {
        myScreenHeight = height;
    }

    public void setBottomBarHeight(int height) {
        myBottomBarHeight = height;
        updateMatrix();
    }

    public void setHorizonLevel(int horizonLevel) {
        myHorizonLevel = horizonLevel;
    }

    public void setColorsView(ColorsView colorsView) {
        myColorsView = colorsView;
    }

    public void setBrushType(BrushType brushType) {
        myBrushType = brushType;
    }

    public void setColorKillerCallback(ColorKillerCallback callback) {
        myColorKillerCallback = callback;
    }

    public void setColorKillerUiCallback(Callback callback) {
        myUiCallback = callback;
    }

    public void setOnEditEventListener(OnEditEventListener listener) {
        myOnEditEventListener = listener;
    }

    public State getState() {
        return myState;
    }

    public void setPhoto(Bitmap photo) {
        myPhoto = photo;
        updateMatrix();
        invalidate();
    }

    public Bitmap getPhoto() {
        return myPhoto;
    }

    /**
     * Starts from a copy of the given mask (scaled to the photo), or with null from an empty one.
     */
    public void setDefaultMask(Bitmap mask) {
        // Old undo steps belong to the previous mask. myPhoto must already be set, because the
        // mask takes its size.
        myUndoSteps.clear();
        if (mask == null) {
            myMask = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Scaling without filtering keeps the mask's edges hard; for example, a 500x300 mask
            // over a 1000x600 photo is doubled. The mutable copy lets Canvas and setPixel write to
            // it.
            myMask = Bitmap.createScaledBitmap(mask, myPhoto.getWidth(), myPhoto.getHeight(), false).copy(Bitmap.Config.ARGB_8888, true);
        }
        invalidate();
    }

    /**
     * @return a copy of the mask, which the caller owns.
     */
    public Bitmap getReleaseMask() {
        myReleaseMask = myMask.copy(Bitmap.Config.ARGB_8888, true);
        return myReleaseMask;
    }

    public void setReleaseMask(Bitmap mask) {
        myReleaseMask = mask;
    }

    /**
     * @return the photo with the removed sky transparent.
     */
    public Bitmap getReleasePhoto() {
        int width = myPhoto.getWidth();
        int height = myPhoto.getHeight();
        int[] pixels = new int[width * height];
        int[] mask = new int[width * height];
        myPhoto.getPixels(pixels, 0, width, 0, 0, width, height);
        myMask.getPixels(mask, 0, width, 0, 0, width, height);
        // Any mask pixel with nonzero alpha clears the photo pixel, while a pixel erased to
        // transparent keeps it. Each of the two arrays takes 48 MB for a 4000x3000 photo.
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(mask[i]) != 0) pixels[i] = Color.TRANSPARENT;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public void undo() {
        if (myState == State.COLOR_KILL_AREA) {
            // In COLOR_KILL_AREA the stack holds areas. An empty stack leaves the area step, and a
            // pop restores the previous area and reruns the colour kill on it.
            if (myUndoSteps.isEmpty()) {
                // Nothing painted yet: back to picking the colour.
                myState = State.COLOR_KILL_PIXEL;
                if (myUiCallback != null) myUiCallback.onSelectAreaModeDisabled();
            } else {
                myArea = myUndoSteps.pop();
                restartColorKill();
            }
        } else if (!myUndoSteps.isEmpty()) {
            // Restores the mask from before the last stroke or commit; in COLOR_KILL_PIXEL the
            // stack was emptied on entry, so nothing happens there.
            myMask = myUndoSteps.pop();
        }
        invalidate();
    }

    public int getColorKillerMode() {
        return myColorKillerMode;
    }

    public void setColorKillerMode(int mode) {
        myColorKillerMode = mode;
        // Reruns at once with the new mode; restartColorKill returns early outside an active area
        // step.
        restartColorKill();
    }

    public boolean isPixelSelected() {
        return myIsPixelSelected;
    }

    public void startColorKillPixel() {
        myState = State.COLOR_KILL_PIXEL;
        myIsPixelSelected = false;
        myUndoSteps.clear();
    }

    public void startColorKillArea() {
        // Entering again while already in the area step, for example from the area eraser, keeps
        // the painted area and its undo steps.
        if (myState != State.COLOR_KILL_AREA) {
            myState = State.COLOR_KILL_AREA;
            myUndoSteps.clear();
            myArea = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        }
        myIsAreaEraser = false;
        invalidate();
    }

    public void startColorKillAreaEraser() {
        startColorKillArea();
        myIsAreaEraser = true;
    }

    /**
     * Finds the pixels near the picked colour in the painted area again, e.g. after the threshold
     * or the mode changed.
     */
    public void restartColorKill() {
        if (myState != State.COLOR_KILL_AREA || !myIsPixelSelected || myColorKillerCallback == null) return;
        // The callback gets a copy of the area, so strokes painted afterwards leave its input
        // unchanged.
        myColorKillerCallback.run(myPhoto, myArea.copy(Bitmap.Config.ARGB_8888, false), myPickedColor, myColorKillerMode, myUiCallback);
    }

    public void onColorKillResult(Bitmap result) {
        // A result that arrives after the area step has ended is dropped.
        if (myState != State.COLOR_KILL_AREA) return;
        myColorKillResult = result;
        invalidate();
    }

    /**
     * Adds the pixels that the colour kill found to the mask, as one undo step.
     */
    public void commitColorKill() {
        if (myColorKillResult != null) {
            // The copy is taken before merging but pushed only after disableColorKillerMode, which
            // empties the stack; pushed earlier, it would be lost. Undo then restores the mask
            // from before the commit.
            Bitmap before = myMask.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(myMask).drawBitmap(myColorKillResult, 0, 0, null);
            disableColorKillerMode();
            pushUndoStep(before);
        }
        // With no result yet, only the picked colour is dropped and the state stays as it was.
        myIsPixelSelected = false;
    }

    public void disableColorKillerMode() {
        if (myState != State.DRAWING) myUndoSteps.clear();
        myState = State.DRAWING;
        myIsPixelSelected = false;
        myArea = null;
        myColorKillResult = null;
        if (myColorsView != null) myColorsView.setColor(0);
        invalidate();
    }

    public void recycle() {
        if (myMask != null) myMask.recycle();
        if (myReleaseMask != null) myReleaseMask.recycle();
        myMask = null;
        myReleaseMask = null;
        myArea = null;
        myColorKillResult = null;
        myUndoSteps.clear();
    }

    private void pushUndoStep(Bitmap bitmap) {
        myUndoSteps.push(bitmap);
        // For example, the sixth push drops the oldest copy, leaving five.
        if (myUndoSteps.size() > MAX_UNDO_STEPS) myUndoSteps.removeLast();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /**
     * Fits the photo into the view above the bottom bar.
     */
    private void updateMatrix() {
        // Before layout, or without a photo, there is nothing to fit; onSizeChanged and setPhoto
        // call this again.
        if (myPhoto == null || getWidth() == 0) return;
        int height = Math.max(1, getHeight() - myBottomBarHeight);
        // Example: a 1080x1920 view with a 200-pixel bar leaves a height of 1720. A 4000x3000
        // photo then gets a scale of min(0.27, 0.573) = 0.27, is drawn 1080x810, and is shifted
        // down by (1720 - 810) / 2 = 455.
        float scale = Math.min(getWidth() / (float) myPhoto.getWidth(), height / (float) myPhoto.getHeight());
        myMatrix.setScale(scale, scale);
        myMatrix.postTranslate((getWidth() - myPhoto.getWidth() * scale) / 2, (height - myPhoto.getHeight() * scale) / 2);
        myMatrix.invert(myInverseMatrix);
        // The brush is a fixed share of the screen, in photo pixels.
        int screen = Math.min(myScreenWidth > 0 ? myScreenWidth : getWidth(), myScreenHeight > 0 ? myScreenHeight : getHeight());
        // With a 1080-pixel screen side and a scale of 0.27, the brush is 72 screen pixels, about
        // 267 photo pixels.
        myBrushPaint.setStrokeWidth(Math.max(1, screen / 15f / scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (myPhoto == null || myMask == null) return;
        canvas.drawBitmap(myPhoto, myMatrix, null);
        canvas.drawBitmap(myMask, myMatrix, null);
        if (myArea != null) canvas.drawBitmap(myArea, myMatrix, null);
        if (myColorKillResult != null) canvas.drawBitmap(myColorKillResult, myMatrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (myPhoto == null || myMask == null) return false;
        float[] point = {event.getX(), event.getY()};
        // Maps the touch into photo pixels; the point can fall outside the photo.
        myInverseMatrix.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // In COLOR_KILL_PIXEL only the down event counts: it picks the colour, and moves
                // and ups change nothing.
                if (myState == State.COLOR_KILL_PIXEL) {
                    pickColor(x, y);
                    return true;
                }
                if (myState == State.COLOR_KILL_AREA) {
                    // One undo copy is taken per stroke, at its start: of the area in the area
                    // step, otherwise of the mask.
                    pushUndoStep(myArea.copy(Bitmap.Config.ARGB_8888, true));
                } else {
                    pushUndoStep(myMask.copy(Bitmap.Config.ARGB_8888, true));
                    myStrokeColor = getPixel(x, y);
                }
                myLastX = x;
                myLastY = y;
                stroke(x, y);
                if (myOnEditEventListener != null) myOnEditEventListener.onDrawingEdit();
                break;
            case MotionEvent.ACTION_MOVE:
                if (myState != State.COLOR_KILL_PIXEL) stroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (myState == State.COLOR_KILL_AREA) restartColorKill();
                break;
        }
        invalidate();
        return true;
    }

    private int getPixel(float x, float y) {
        // Clamps to the photo, so a touch outside reads the nearest edge pixel; for example, x =
        // -5 reads column 0.
        int px = Math.max(0, Math.min(myPhoto.getWidth() - 1, (int) x));
        int py = Math.max(0, Math.min(myPhoto.getHeight() - 1, (int) y));
        return myPhoto.getPixel(px, py);
    }

    private void pickColor(float x, float y) {
        // Unlike getPixel, which clamps, this picks nothing for a tap outside the photo.
        if (x < 0 || y < 0 || x >= myPhoto.getWidth() || y >= myPhoto.getHeight()) return;
        myPickedColor = getPixel(x, y);
        myIsPixelSelected = true;
        if (myColorsView != null) myColorsView.setColor(myPickedColor);
        if (myUiCallback != null) myUiCallback.onSelectAreaModeEnabled();
    }

    /**
     * Paints the segment from the last point to (x, y) with the current brush.
     */
    private void stroke(float x, float y) {
        if (myState == State.COLOR_KILL_AREA) {
            myBrushPaint.setColor(myIsAreaEraser ? Color.TRANSPARENT : AREA_COLOR);
            new Canvas(myArea).drawLine(myLastX, myLastY, x, y, myBrushPaint);
        } else if (myBrushType == BrushType.SMART_ERASER) {
            smartErase(x, y);
        } else {
            // PEN marks sky with MASK_COLOR, and ERASER writes transparent pixels that restore the
            // photo.
            myBrushPaint.setColor(myBrushType == BrushType.PEN ? MASK_COLOR : Color.TRANSPARENT);
            new Canvas(myMask).drawLine(myLastX, myLastY, x, y, myBrushPaint);
        }
        myLastX = x;
        myLastY = y;
    }

    /**
     * Removes the pixels under the brush at (x, y) that are near the stroke's start colour.
     */
    private void smartErase(float x, float y) {
        if (myColorKillerCallback == null) return;
        // The stroke width gives the radius, for example 267 gives 133. The box is clamped to the
        // photo, and each pixel inside the circle around (x, y) is tested.
        int radius = (int) (myBrushPaint.getStrokeWidth() / 2);
        int left = Math.max(0, (int) x - radius);
        int top = Math.max(0, (int) y - radius);
        int right = Math.min(myPhoto.getWidth() - 1, (int) x + radius);
        int bottom = Math.min(myPhoto.getHeight() - 1, (int) y + radius);
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                // Matching pixels are only marked, never cleared, and the comparison uses the
                // current colour-killer mode.
                if ((px - x) * (px - x) + (py - y) * (py - y) <= radius * radius
                    && myColorKillerCallback.getColorKiller().isNear(myPhoto.getPixel(px, py), myStrokeColor, myColorKillerMode)) {
                    myMask.setPixel(px, py, MASK_COLOR);
                }
            }
        }
    }
}
