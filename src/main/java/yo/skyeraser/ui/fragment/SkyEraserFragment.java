/*
 * Runs the sky-erasing editor screen. It connects a DrawingView to a ColorKiller and switches the
 * bottom toolbar between three scenes: the eraser brushes, the yellow marker for picking a sky
 * pixel, and the marker results for painting the picked area. showScene inflates a scene's bar,
 * makes that scene's DrawingModeController the click listener for its drawing buttons, and then
 * picks the options menu. While color killing, the DrawingView reports back through
 * myColorKillUICallback, which moves between scenes and shows or hides the progress view. Before
 * the menu leaves the screen, storeMask copies the edited mask and photo into the shared
 * PhotoData.
 */
package yo.skyeraser.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.activity.PreviewActivity;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.ColorsView;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.model.PhotoManager;
import yo.skyeraser.ui.callback.ColorKillerCallback;
import yo.skyeraser.ui.helper.FragmentTransactionHelper;
import yo.skyeraser.ui.view.BottomBarButton;
import yo.skyeraser.ui.view.ThresholdSeekBar;
import yo.skyeraser.utils.ActionModeWrapper;
import yo.skyeraser.utils.ImmersiveModeHelper;
import yo.skyeraser.utils.Logger;
import yo.skyeraser.utils.SkyEraserUtils;

public class SkyEraserFragment extends SkyEraserBaseFragment implements View.OnClickListener,
    View.OnSystemUiVisibilityChangeListener, NumberPicker.OnValueChangeListener, DrawingView.OnEditEventListener, ThresholdSeekBar.OnThresholdChangeListener {
    private static final String LOG_TAG = "SkyEraserFragment";
    private static final int MODE_DRAWING = 1;
    public static final int MODE_YELLOW_MARKER = 2;
    public static final String PREVIEW_TAG = "preview";
    private Button myActionButton;
    private View myRootView;
    private int myMode;
    private ViewGroup myAdditionalBottomBar;
    /**
     * Holds the last release photo seen by previewBitmapChanged without keeping it alive. It
     * starts empty, so the first check always reports a change.
     */
    private WeakReference<Bitmap> myPreviewBitmap = new WeakReference<Bitmap>(null);
    /**
     * Generation id recorded together with myPreviewBitmap. previewBitmapChanged compares the
     * current release photo against it.
     */
    private int oldBitmapGenId;
    @Deprecated
    private static final int SCENE_MAGIC_ERASE_MODE = 4;
    private static final int SCENE_YELLOW_MARKER_RESULTS = 3;
    private static final int SCENE_YELLOW_MARKER = 2;
    /**
     * -1 means no scene is built yet. showScene compares against this value, so the first
     * showScene(SCENE_ERASER) builds the bar. onDestroyView resets it to -1 so the next view
     * starts over.
     */
    private int myCurentSceneId = -1;
    private static final int SCENE_ERASER = 1;
    /**
     * Button caption keys. They are always passed through RsLocale.get before being shown.
     */
    private static final String STRING_BUTTON_NEXT = "\u0414\u0430\u043b\u0435\u0435";
    private static final String STRING_BUTTON_REMOVE = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c";
    private static final String STRING_BUTTON_RESET = "\u0421\u0431\u0440\u043e\u0441";
    private static final String STRING_BUTTON_RESTORE = "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c";
    private static final String STRING_BUTTON_SELECT = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c";
    /**
     * Public step hints and titles, also looked up through RsLocale.get where they are used.
     */
    public static final String STRING_STEP_2_HINT = "\u0428\u0430\u0433 2. \u0412\u044b\u0440\u0435\u0437\u0430\u0439\u0442\u0435 \u043d\u0435\u0431\u043e \u043a\u0440\u0430\u0441\u043d\u044b\u043c \u043c\u0430\u0440\u043a\u0435\u0440\u043e\u043c.";
    public static final String STRING_STEP_2_TITLE = "\u0412\u044b\u0440\u0435\u0437\u0430\u0439\u0442\u0435 \u043d\u0435\u0431\u043e";
    public static final String STRING_STEP_1_TITLE = "\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u0435 \u0447\u0430\u0441\u0442\u044c \u043d\u0435\u0431\u0430";
    public static final String STRING_STEP_1_HINT = "\u0428\u0430\u0433 1. \u0412\u044b\u0434\u0435\u043b\u0438\u0442\u0435 \u0447\u0430\u0441\u0442\u044c \u043d\u0435\u0431\u0430, \u043d\u0430\u0436\u0430\u0432 \u043d\u0430 \u043d\u0435\u0433\u043e.";
    private static final String TAG = SkyEraserFragment.class.getCanonicalName();
    private DrawingView myDrawingView;
    /**
     * Each scene builder replaces this with the scene's DrawingModeController before binding the
     * drawing buttons.
     */
    private OnClickListener myOnDrawButtonsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private ViewGroup myBottomBarView;
    private ViewGroup myToastSection;
    private BottomBarViewHolder myBottomBarViewHolder;
    /**
     * Serves the undo and preview buttons, which every scene binds to this one listener.
     */
    private OnClickListener myOnControlButtonsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.undoButton) {
                myDrawingView.undo();
            } else if (id == R.id.previewButton) {
                // A failed preview hand-off is reported with a short toast and the editor stays
                // open.
                try {
                    toPreviewActivity();
                } catch (NavigationException | IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), RsLocale.get("\u041f\u0440\u0435\u0432\u044c\u044e \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Receives color-kill events from the DrawingView. It is detached in exitColorKillMode and
     * attached again in setCallbacks.
     */
    private DrawingView.Callback myColorKillUICallback = new DrawingView.Callback() {
        @Override
        public void onSelectAreaModeEnabled() {
            Logger.v(LOG_TAG, "onSelectAreaModeEnabled");
            // A picked pixel brings up the action button. Its click goes to onClick, which moves
            // the marker scene on to the results scene.
            showActionButton(RsLocale.get(STRING_BUTTON_NEXT), SkyEraserFragment.this);
        }

        @Override
        public void onSelectAreaModeDisabled() {
            Logger.v(LOG_TAG, "onSelectAreaModeDisabled");
            // Goes back to the marker scene. showScene does nothing when that scene is already
            // current.
            showScene(SCENE_YELLOW_MARKER);
        }

        @Override
        public void onColorKillStarted() {
            Logger.v(LOG_TAG, "onColorKillStarted");
            // Shown for the length of the color kill and hidden again in onColorKillFinished.
            showProgressView();
        }

        @Override
        public void onColorKillFinished() {
            Logger.v(LOG_TAG, "onColorKillFinished");
            hideProgressView();
        }
    };

    private static final String TAG_COLOR_KILL_PIXEL_MODE = "ColorKillPixelMode";
    private ActionModeWrapper myActionMode;
    private DrawingModeController myDrawingModeController;
    private ColorKillerCallback myColoKillerCallback;
    /**
     * Created once per view in onViewCreated. The callback, the threshold seek bar and the number
     * pickers all share this instance.
     */
    private ColorKiller myColorKiller;

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        setupOptionsMenu(photoData);
        myDrawingView.setPhoto(photoData.photo);
        myDrawingView.setDefaultMask(photoData.mask);
        myDrawingView.setHorizonLevel(photoData.landscapeInfo.getHorizonLevel());
        super.onPhotoDataLoaded(photoData);
    }

    /**
     * -1 means no menu. onCreateOptionsMenu inflates only values above zero.
     */
    private int myOptionsMenuRes = -1;

    /**
     * Both marker scenes use their own menu. Otherwise a new photo gets the forward menu and an
     * existing one the main menu. Example: a new photo in the eraser scene gets R.menu.forward,
     * whose item leads to onAccept(3) in onOptionsItemSelected.
     */
    private void setupOptionsMenu(PhotoData photoData) {
        if (myCurentSceneId == SCENE_YELLOW_MARKER || myCurentSceneId == SCENE_YELLOW_MARKER_RESULTS) {
            myOptionsMenuRes = R.menu.sky_eraser_yellow_marker_menu;
        } else {
            if (photoData.isNewPhoto()) {
                myOptionsMenuRes = R.menu.forward;
            } else {
                myOptionsMenuRes = R.menu.sky_eraser_main_menu;
            }
        }
        getActivity().invalidateOptionsMenu(); //need repaint action bar
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        myRootView = rootView;
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        DrawingView drawingView = rootView.findViewById(R.id.drawing);
        // Built from the drawing view's mask color. The ColorKillerCallback created next needs
        // this instance.
        myColorKiller = new ColorKiller(drawingView.getMaskColor());
        myColoKillerCallback = new ColorKillerCallback(myColorKiller, drawingView);
        myActionButton = rootView.findViewById(R.id.action_button);
        myActionButton.setOnClickListener(this);
        drawingView.setContext(getActivity());
        // Screen size in pixels from the default display, given to the drawing view.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        drawingView.setScreenHeight(display.getHeight());
        drawingView.setScreenWidth(display.getWidth());
        ColorsView colorsView = rootView.findViewById(R.id.colorsView);
        drawingView.setColorsView(colorsView);
        drawingView.setBrushType(DrawingView.BrushType.PEN);

        myDrawingView = drawingView;
        myBottomBarView = rootView.findViewById(R.id.sky_eraser_bottom_bar);
        setCallbacks();
        myAdditionalBottomBar = rootView.findViewById(R.id.additional_bottom_bar_section);
        showScene(SCENE_ERASER);
        // Measured with UNSPECIFIED specs, so the height is the natural height of the eraser bar's
        // contents. That height is then passed to the drawing view.
        myBottomBarView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        myDrawingView.setBottomBarHeight(myBottomBarView.getMeasuredHeight());

        ThresholdSeekBar thresholdSeekBar = rootView.findViewById(R.id.magic_threshold_seek_bar);
        // The seek bar starts at the killer's current composite threshold.
        thresholdSeekBar.setValue(myColorKiller.getCompositeThreshold());
        thresholdSeekBar.setThresholdChangeListener(this);

        // Immersive mode is switched on here, off in onStop, and on again whenever window focus
        // comes back.
        ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), true);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Logger.v(LOG_TAG, "onSystemUiVisibilityChange");
    }

    @Override
    public boolean isAllowedToExit() {
        boolean allowedToExit;
        if (isProgressViewVisible()) {
            allowedToExit = false;
        } else if (myCurentSceneId == SCENE_YELLOW_MARKER || myCurentSceneId == SCENE_YELLOW_MARKER_RESULTS) {
            allowedToExit = false;
            exitColorKillMode();
            showScene(SCENE_ERASER);
        } else {
            allowedToExit = true;

        }
        return allowedToExit;
    }

    @Override
    public void onStop() {
        ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), false);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), hasFocus);
    }

    @Override
    public void onThresholdChanged(int thresholdValue) {
        Logger.v(LOG_TAG, "onThresholdChanged: value=%d", thresholdValue);
        // The new threshold is stored and the color kill restarted, so the result shows it at
        // once.
        myColorKiller.setCompositeThreshold(thresholdValue);
        myDrawingView.restartColorKill();
    }

    /**
     * Rebuilds the bar only when the scene changes or force is set. It returns without recording
     * the scene when there is no activity or view. The id is stored before setupOptionsMenu
     * because that method reads myCurentSceneId.
     */
    private void showScene(int targetSceneId, boolean force) {
        Logger.v(LOG_TAG, "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, targetSceneId, myCurentSceneId);
        if (force || myCurentSceneId != targetSceneId) {
            Activity activity = getActivity();
            if (activity == null) return;
            if (getView() == null) return;
            LayoutInflater inflater = LayoutInflater.from(activity);
            switch (targetSceneId) {
                case SCENE_ERASER:
                    showEraserScene(inflater);
                    break;
                case SCENE_YELLOW_MARKER:
                    showYellowMarkerScene(inflater);
                    break;
                case SCENE_YELLOW_MARKER_RESULTS:
                    showYellowMarkerResultsScene(inflater);
                    break;
            }
            myCurentSceneId = targetSceneId;
            setupOptionsMenu(getPhotoData());
        }
    }

    private void showScene(int targetSceneId) {
        showScene(targetSceneId, false);
    }

    /**
     * Old buttons are removed, so the holder is rebuilt over the new views and its old selection
     * list is dropped.
     */
    private void changeSceneLayout(int layoutId, LayoutInflater inflater) {
        myBottomBarView.removeAllViews();
        inflater.inflate(layoutId, myBottomBarView, true);
        myBottomBarViewHolder = new BottomBarViewHolder(myBottomBarView);
    }

    /**
     * The button must exist in the current scene layout. A null caption is passed for the
     * icon-only undo and preview buttons.
     */
    private void setupBottomButton(int buttonId, String caption, int buttonDrawableId, OnClickListener clickListener) {
        BottomBarButton button = myBottomBarView.findViewById(buttonId);
        button.setCaption(caption);
        button.setButtonDrawable(ContextCompat.getDrawable(getActivity(), buttonDrawableId));
        button.setOnClickListener(clickListener);
    }

    private void showEraserScene(LayoutInflater inflater) {
        // Collapses the additional bar if it is open, then builds the eraser buttons with the pen
        // selected.
        hideAdditionalBottomBar();
        changeSceneLayout(R.layout.eraser_main_bottom_bar_items, inflater);
        myDrawingModeController = new DefaultDrawingModeController();
        myOnDrawButtonsClickListener = myDrawingModeController;
        setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
        setupBottomButton(R.id.penButton, RsLocale.get(STRING_BUTTON_REMOVE), R.drawable.red_pencil_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.eraserButton, RsLocale.get(STRING_BUTTON_RESTORE), R.drawable.blue_pencil_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.smartEraserButton, "\u0421\u0442\u0435\u0440\u043a\u0430", R.drawable.red_eraser_with_outline, myOnDrawButtonsClickListener);
        // The smart eraser is visible only while D.debug is true, and gone otherwise.
        myBottomBarView.findViewById(R.id.smartEraserButton).setVisibility(D.debug ? View.VISIBLE : View.GONE);
        setupBottomButton(R.id.yellowPenButton, RsLocale.get(STRING_BUTTON_SELECT), R.drawable.ic_yellow_pencil_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.previewButton, null, R.drawable.preview, myOnControlButtonsClickListener);
        myBottomBarViewHolder.setSelected(R.id.penButton);
        setActionBarTitle();
        // The eraser scene has no Next/Done step, so the action button is hidden.
        myActionButton.setVisibility(View.GONE);
    }

    private void showYellowMarkerScene(LayoutInflater inflater) {
        changeSceneLayout(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        myDrawingModeController = new YellowMarkerModeController();
        myOnDrawButtonsClickListener = myDrawingModeController;
        setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
        setupBottomButton(R.id.yellowPenButton, RsLocale.get(STRING_BUTTON_SELECT), R.drawable.ic_yellow_pencil_with_outline, myOnDrawButtonsClickListener);
        myBottomBarViewHolder.setSelected(R.id.yellowPenButton);
        // Any earlier color kill is ended before a fresh pixel pick. exitColorKillMode detaches
        // the UI callback, and startColorKillerMode attaches it again.
        exitColorKillMode();
        startColorKillerMode();
        showToast(myToastSection, RsLocale.get(STRING_STEP_1_HINT));
        setActionBarTitle();
    }

    /**
     * Entered from onClick after onStartColorKillArea. The red and blue pens paint or erase the
     * area, and the reset button leaves to the eraser scene.
     */
    private void showYellowMarkerResultsScene(LayoutInflater inflater) {
        changeSceneLayout(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        myDrawingModeController = new YellowMarkerModeController();
        myOnDrawButtonsClickListener = myDrawingModeController;
        setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
        setupBottomButton(R.id.penButton, RsLocale.get(STRING_BUTTON_REMOVE), R.drawable.red_pencil_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.eraserButton, RsLocale.get(STRING_BUTTON_RESTORE), R.drawable.blue_pencil_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.removeYellowButton, RsLocale.get(STRING_BUTTON_RESET), R.drawable.ic_remove_circle_with_outline, myOnDrawButtonsClickListener);
        setupBottomButton(R.id.previewButton, null, R.drawable.preview, myOnControlButtonsClickListener);
        myBottomBarViewHolder.setSelected(R.id.penButton);
        setActionBarTitle();
        myActionButton.setVisibility(View.GONE);

    }

    /**
     * Replaces the caption and the listener each time. Every caller in this code passes the
     * fragment itself.
     */
    private void showActionButton(String caption, View.OnClickListener listener) {
        myActionButton.setText(caption);
        myActionButton.setVisibility(View.VISIBLE);
        myActionButton.setOnClickListener(listener);
    }


    @Override
    public boolean handleBackPressed() {
        showBackWarning();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (myOptionsMenuRes > 0) {
            inflater.inflate(myOptionsMenuRes, menu);
            showDebugMenues(menu);
        }
    }

    /**
     * Reveals the open item only when running as the stand-alone app. Every item is scanned for
     * that id.
     */
    private void showDebugMenues(Menu menu) {
        if (SkyEraserUtils.isSkyEraserApplication(getActivity())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.open) {
                    item.setVisible(true);
                }
            }
        }
    }

    @Override
    protected void onLandscapeSaved() {
        // Only an existing photo moves on to step 3 after saving.
        if (!getPhotoData().isNewPhoto()) {
            getOnAcceptListener().onAccept(3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        if (menuItem.getItemId() == R.id.forward) {
            exitColorKillMode();
            storeMask();
            // Step 3 is this eraser screen, following crop and horizon.
            getOnAcceptListener().onAccept(3);
        } else if (menuItem.getItemId() == R.id.accept) {
            exitColorKillMode();
            storeMask();
            saveLandscape(true);
        } else if (menuItem.getItemId() == R.id.crop) {
            storeMask();
            FragmentTransactionHelper.toCutFrameFragment(getFragmentManager(), false);
        } else if (menuItem.getItemId() == R.id.horizon) {
            storeMask();
            FragmentTransactionHelper.toCutHorizonFragment(getFragmentManager());
        } else if (menuItem.getItemId() == R.id.properties) {
            storeMask();
            FragmentTransactionHelper.toSkyEraserPreferenceFragment(getFragmentManager());
        } else if (menuItem.getItemId() == R.id.open) {
            // The activity is captured before popping the back stack, because getActivity can no
            // longer be relied on once the fragment is popped.
            final Activity activity = getActivity();
            // With a null name and no flags, only the top back-stack entry is popped.
            getActivity().getSupportFragmentManager().popBackStack(null, 0);
            Intent i = new Intent(activity, SkyEraserActivity.class);
            i.setAction("action_open_any");
            // SINGLE_TOP hands the intent to a SkyEraserActivity already on top instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The previous mask bitmap is recycled before it is replaced. The view's release mask then
     * belongs to PhotoData, and the view's own reference is cleared.
     */
    private void storeMask() {
        if (getSeDataHolder().getPhotoData().mask != null) {
            getSeDataHolder().getPhotoData().mask.recycle();
            getSeDataHolder().getPhotoData().mask = null;
        }
        getSeDataHolder().getPhotoData().mask = myDrawingView.getReleaseMask();
        getSeDataHolder().getPhotoData().photo = myDrawingView.getPhoto();
        myDrawingView.setReleaseMask(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
    }


    private void setCallbacks() {
        // Also called from startColorKillerMode to attach the UI callback again after
        // exitColorKillMode removed it.
        myDrawingView.setColorKillerCallback(myColoKillerCallback);
        myDrawingView.setColorKillerUiCallback(myColorKillUICallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDrawingView.recycle();
        myDrawingView = null;
        myColorKiller = null;
        myCurentSceneId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        // The base views are set up before the toast section is looked up from the same layout.
        initBase(view);
        myToastSection = view.findViewById(R.id.toast_section);
        return view;
    }

    @Override
    protected String getTitle() {
        // Area painting gives the step 2 title and pixel picking the step 1 title. Any other state
        // gives the default title.
        return myDrawingView.getState() == DrawingView.State.COLOR_KILL_AREA ? RsLocale.get(STRING_STEP_2_TITLE) :
            (myDrawingView.getState() == DrawingView.State.COLOR_KILL_PIXEL ? RsLocale.get(STRING_STEP_1_TITLE) : RsLocale.get("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043d\u0435\u0431\u0430"));
    }

    @Override
    public void onDrawingEdit() {
        // Listens only once. The listener is removed on the first edit and registered again when
        // the additional bar is shown or hidden.
        myDrawingView.setOnEditEventListener(null);
    }

    private void hideAdditionalBottomBar() {
        Activity activity = getActivity();
        // Runs only when the bar is visible, so a second call does nothing.
        if (activity != null && myAdditionalBottomBar.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_bottom_animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar ends GONE once the slide-out animation finishes.
                    myAdditionalBottomBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            myAdditionalBottomBar.startAnimation(animation);
            // The bar's tag may hold the id of the button that opened it. That button is
            // deselected when it is still in the current bar.
            Object buttonId = myAdditionalBottomBar.getTag(R.id.bottom_bar_item_id);
            if (buttonId instanceof Integer) {
                View view = myBottomBarView.findViewById((Integer) buttonId);
                if (view != null) {
                    view.setSelected(false);
                }
            }
            myDrawingView.setOnEditEventListener(this);
        }
    }

    private void showAdditionalBottomBar() {
        Activity activity = getActivity();
        // The mirror case of the hide method: it runs only when the bar is not yet visible.
        if (activity != null && myAdditionalBottomBar.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(activity, yo.lib.R.anim.radar_botton_up_animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            myAdditionalBottomBar.startAnimation(animation);
            myDrawingView.setOnEditEventListener(this);
        }
    }



    /**
     * The horizon level travels in the intent. The release photo is handed over through
     * PhotoManager under PREVIEW_TAG, the same tag the intent carries.
     */
    private void toPreviewActivity() throws NavigationException, IOException {
        int horizonLevel = getSeDataHolder().getPhotoData().landscapeInfo.getHorizonLevel();
        Intent intent = PreviewActivity.newIntent(getActivity(), horizonLevel, PREVIEW_TAG);
        PhotoManager.keepBitmap(getActivity(), myDrawingView.getReleasePhoto(), PREVIEW_TAG);
        startActivity(intent);
    }

    /**
     * True when nothing is cached, when the release photo is a different instance, or when its
     * generation id changed. Example: drawing on the cached bitmap moves its id from 5 to 6, so
     * the call returns true and stores 6, and the next call returns false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private boolean previewBitmapChanged() {
        Bitmap previewBitmap = myPreviewBitmap.get();
        Bitmap releasePhoto = myDrawingView.getReleasePhoto();
        if (previewBitmap == null || previewBitmap != releasePhoto || oldBitmapGenId != releasePhoto.getGenerationId()) {
            oldBitmapGenId = releasePhoto.getGenerationId();
            myPreviewBitmap = new WeakReference<Bitmap>(releasePhoto);
            return true;
        }
        return false;
    }

    private void onSwitchColorKillMode() {
        // Toggles the mode: composite becomes channels, and any other value becomes composite.
        int mode = ColorKiller.MODE_COMPOSITE;
        if (myDrawingView.getColorKillerMode() == ColorKiller.MODE_COMPOSITE) {
            mode = ColorKiller.MODE_CHANNELS;
        }
        // The mode is set first, then the button is redrawn from the view's mode so the two stay
        // in step.
        myDrawingView.setColorKillerMode(mode);
        updateColorKillModeButton();
    }

    private void updateColorKillModeButton() {
        // The composite mode is shown as a selected magicWandMode button.
        if (myDrawingView.getColorKillerMode() == ColorKiller.MODE_COMPOSITE) {
            myBottomBarViewHolder.setSelected(R.id.magicWandMode);
        } else {
            myBottomBarViewHolder.setUnSelected(R.id.magicWandMode);
        }
    }

    private void onStartColorKillArea() {
        // Switches the view to painting the area. The title is refreshed afterwards so getTitle
        // sees the new state.
        myDrawingView.startColorKillArea();
        showToast(myToastSection, RsLocale.get(STRING_STEP_2_HINT));
        setActionBarTitle();
    }

    private boolean isInPixelKillerMode() {
        return myDrawingView.getState() == DrawingView.State.COLOR_KILL_PIXEL;
    }

    private void startColorKillerMode() {
        // Callbacks are attached before the pixel pick starts, so the view's events reach this
        // fragment.
        setCallbacks();
        showToast(myToastSection, RsLocale.get(STRING_STEP_1_HINT));
        onColorKillPixel();

    }

    private void onColorKillPixel() {
        myDrawingView.startColorKillPixel();
    }

    private void showThresholdValues() {
        // %2f sets a width of 2 and keeps the default six decimals, so 0.5 is shown as 0.500000.
        Toast.makeText(getActivity(), String.format("H: %2f S: %2f V: %2f", myColorKiller.getHue(), myColorKiller.getSaturation(), myColorKiller.getValue()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int id = picker.getId();
        if (id == R.id.hue) {
            myColorKiller.setHue(newVal);
        } else if (id == R.id.saturation) {
            myColorKiller.setSaturation(newVal / 100f);
        } else if (id == R.id.value) {
            myColorKiller.setValue(newVal);
        }
    }

    private void exitColorKillMode() {
        // The UI callback is removed first, so events the view might send while disabling cannot
        // switch scenes. A picked pixel is committed so its result is kept.
        myDrawingView.setColorKillerUiCallback(null);
        if (myDrawingView.isPixelSelected()) myDrawingView.commitColorKill();
        myDrawingView.disableColorKillerMode();
        hideToast();
        hideAdditionalBottomBar();
    }

    @Override
    public void onClick(final View v) {

        // Only the action button is handled. In the marker scene it moves on to the results, in
        // the results scene it returns to the eraser, and in any other scene it does nothing.
        if (v.getId() == R.id.action_button) {
            if (myCurentSceneId == SCENE_YELLOW_MARKER) {
                onStartColorKillArea();
                showScene(SCENE_YELLOW_MARKER_RESULTS);
            } else if (myCurentSceneId == SCENE_YELLOW_MARKER_RESULTS) {
                exitColorKillMode();
                showScene(SCENE_ERASER);
            }
        }
    }

    private class NavigationException extends Exception {
        public NavigationException(String message) {
            super(message);
        }
    }

    /**
     * Looks up the current bar's buttons. Any of them may be null when a scene layout lacks it.
     * Selected views are tracked so unSelectAll can clear them. Selecting the same button twice
     * adds it twice, but unSelectAll clears every entry.
     */
    private class BottomBarViewHolder {
        private final View pen;
        private final View eraser;
        private final View undo;
        private final View wand;
        private final View preview;
        private final View wandThreshold;
        private final View smartEraser;
        private final View yellowPen;
        private final View magicWandMode;
        private List<View> mySelectedViews;

        BottomBarViewHolder(View parentView) {
            pen = parentView.findViewById(R.id.penButton);
            eraser = parentView.findViewById(R.id.eraserButton);
            undo = parentView.findViewById(R.id.undoButton);
            wand = parentView.findViewById(R.id.colorKillerButton);
            preview = parentView.findViewById(R.id.previewButton);
            wandThreshold = parentView.findViewById(R.id.magic_threshold_seek_bar);
            smartEraser = parentView.findViewById(R.id.smartEraserButton);
            yellowPen = parentView.findViewById(R.id.yellowPenButton);
            magicWandMode = parentView.findViewById(R.id.magicWandMode);
            mySelectedViews = new ArrayList<>();
        }

        public void unSelectAll() {
            for (View selectedView : mySelectedViews) {
                selectedView.setSelected(false);
            }
            mySelectedViews.clear();
        }

        /**
         * Only a non-null view whose id matches is changed, so passing an id missing from the bar
         * changes nothing.
         */
        public void setSelected(int buttonId) {
            selectInternal(pen, buttonId);
            selectInternal(eraser, buttonId);
            selectInternal(wand, buttonId);
            selectInternal(smartEraser, buttonId);
            selectInternal(yellowPen, buttonId);
            selectInternal(magicWandMode, buttonId);
        }

        public void setUnSelected(int buttonId) {
            unSelectInternal(pen, buttonId);
            unSelectInternal(eraser, buttonId);
            unSelectInternal(wand, buttonId);
            unSelectInternal(smartEraser, buttonId);
            unSelectInternal(yellowPen, buttonId);
            unSelectInternal(magicWandMode, buttonId);
        }

        private void selectInternal(View v, int buttonId) {
            if (v != null && v.getId() == buttonId) {
                v.setSelected(true);
                mySelectedViews.add(v);
            }
        }

        private void unSelectInternal(View v, int buttonId) {
            if (v != null && v.getId() == buttonId) {
                v.setSelected(false);
                mySelectedViews.remove(v);
            }
        }
    }

    /**
     * Makes the buttons behave like radio buttons: when the handler returns true, every selection
     * is cleared and the clicked button alone is selected.
     */
    private abstract class DrawingModeController implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (changeButtonsById(v.getId())) {
                myBottomBarViewHolder.unSelectAll();
                // A handler may have rebuilt the bar through showScene. myBottomBarViewHolder is
                // then the new holder, so the selection lands on the new buttons.
                myBottomBarViewHolder.setSelected(v.getId());
            }
        }

        /**
         * @return if true - change the look of the buttons And vise versa
         */
        protected abstract boolean changeButtonsById(int buttonId);
    }


    private class DefaultDrawingModeController extends DrawingModeController {

        @Override
        protected boolean changeButtonsById(int buttonId) {
            boolean changeStateForId = true;
            if (buttonId == R.id.penButton) {
                myDrawingView.setBrushType(DrawingView.BrushType.PEN);
            } else if (buttonId == R.id.eraserButton) {
                myDrawingView.setBrushType(DrawingView.BrushType.ERASER);
            } else if (buttonId == R.id.smartEraserButton) {
                myDrawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            } else if (buttonId == R.id.yellowPenButton) {
                showScene(SCENE_YELLOW_MARKER);
            } else if (buttonId == R.id.magicWandMode) {
                onSwitchColorKillMode();
                changeStateForId = false;
            }
            return changeStateForId;
        }
    }

    private class YellowMarkerModeController extends DrawingModeController {

        @Override
        protected boolean changeButtonsById(int buttonId) {
            if (buttonId == R.id.penButton) {
                if (myDrawingView.isPixelSelected()) {
                    onStartColorKillArea();
                } else {
                    exitMode();
                }
            } else if (buttonId == R.id.eraserButton) {
                if (myDrawingView.isPixelSelected()) {
                    myDrawingView.startColorKillAreaEraser();
                } else {
                    exitMode();
                }
            } else if (buttonId == R.id.removeYellowButton) {
                exitColorKillMode();
                showScene(SCENE_ERASER);
                return false;
            } else if (buttonId == R.id.yellowPenButton) {
                if (!myBottomBarViewHolder.yellowPen.isSelected()) {
                    showScene(SCENE_YELLOW_MARKER, true);
                }
                return true;
            } else if (buttonId == R.id.magicWandMode) {
                onSwitchColorKillMode();
                return false;
            } else if (buttonId == R.id.closeSeekBar) {
                exitMode();
            }
            return true;
        }

        /**
         * Ends color-kill mode and returns to the eraser scene, which rebuilds the bar.
         */
        private void exitMode() {
            exitColorKillMode();
            showScene(SCENE_ERASER);
        }
    }
}
