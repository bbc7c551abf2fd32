/*
 * Drives the sky editor activity under Robolectric from start to finish. It opens a new photo, a
 * saved landscape file, an HTTP URL, a user-picked file and several URIs that fail to load. It
 * steps forward and back through the crop, horizon and eraser screens and checks the activity
 * result and the landscape archive that gets written. The tests share the static EditorRule
 * helpers (open, menu, back, shown, jpeg, waitFor) and the savedLandscape fixture, which writes a
 * landscape file through PhotoIO so a test can reopen or parse it.
 */
package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.skyeraser.EditorRule.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import rs.lib.pixi.Point;
import rs.lib.pixi.Size;

import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.ui.fragment.CutFrameFragment;
import yo.skyeraser.ui.fragment.CutHorizonFragment;
import yo.skyeraser.ui.fragment.SkyEraserFragment;
import yo.skyeraser.ui.fragment.SkyEraserPreferenceFragment;

@RunWith(RobolectricTestRunner.class)
public class SkyEditorTest {
    /**
     * Builds a 200x150 photo with horizon level 90, a portrait framing with pivot (100, 70) and
     * undisclosed size 120x150, and a mask that is transparent except for one half-transparent red
     * pixel at (5, 5). It saves this to the next free landscape file for the name and returns that
     * file's URI; the read-back test checks these exact numbers.
     */
    private static Uri savedLandscape(String name) throws Exception {
        PhotoIO io = new PhotoIO(RuntimeEnvironment.getApplication());
        // Later settings go on the PhotoData that loadPhoto returns, not on the one passed in,
        // since that result is what gets saved.
        PhotoData data = io.loadPhoto(new PhotoData(new LandscapeInfo(name), jpeg("photo.jpg", 200, 150)));
        data.landscapeInfo.setHorizonLevel(90);
        LandscapeInfo.OrientationInfo framing = new LandscapeInfo.OrientationInfo();
        framing.setPivot(new Point(100, 70));
        framing.setUndisclosedSize(new Size(120, 150));
        data.landscapeInfo.setPortraitInfo(framing);
        data.mask = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // Alpha 0xB0 lets the read-back test see that partial transparency survives saving, while
        // the neighbour (6, 5) must stay 0.
        data.mask.setPixel(5, 5, 0xB0FF0000);
        // The target file is chosen before save; once "hills" is saved, the next free file for
        // that name becomes hills-1.yla.
        data.uri = Uri.fromFile(PhotoIO.getAvailableLandscapeFile(name));
        io.save(data);
        return data.uri;
    }

    @Test
    public void aNewPhotoWalksCropHorizonEraserAndIsSavedAsALandscape() throws Exception {
        // Three forward presses walk crop, horizon and eraser, and a fourth on the eraser saves
        // and finishes; a new photo with no name lands in landscape.yla.
        SkyEraserActivity editor = open(jpeg("photo.jpg", 200, 150));
        assertTrue(shown(editor) instanceof CutFrameFragment);
        assertTrue(menu(editor, R.id.forward) instanceof CutHorizonFragment);
        assertTrue(menu(editor, R.id.forward) instanceof SkyEraserFragment);
        menu(editor, R.id.forward);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File file = new File(shadowOf(editor).getResultIntent().getData().getPath());
        assertEquals(new File(YoLibrary.getLandscapeFolder(), "landscape.yla"), file);
        // The .yla file is a zip archive holding the landscape JSON, the photo and the PNG mask.
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("info.json"));
            assertNotNull(zip.getEntry("photo.jpg"));
            assertNotNull(zip.getEntry("mask.png"));
        }
    }

    @Test
    public void backStepsToTheScreenBeforeAndLeavesFromTheFirst() throws Exception {
        SkyEraserActivity editor = open(jpeg("photo.jpg", 200, 150));
        menu(editor, R.id.forward);
        menu(editor, R.id.forward);

        // Going back from the eraser asks for confirmation first; the screen changes only after
        // the positive button is clicked and the main looper runs its pending work.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(editor) instanceof CutHorizonFragment);
        assertTrue(back(editor) instanceof CutFrameFragment);
        // Back on the first screen leaves the editor with RESULT_CANCELED.
        back(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void aLandscapeFileOpensOnTheEraserAndAcceptSavesItWithItsProperties() throws Exception {
        // A saved landscape opens straight on the eraser and is not a new photo; crop and horizon
        // are reached from the menu, and back returns to the eraser.
        SkyEraserActivity editor = open(savedLandscape("hills"));
        assertTrue(shown(editor) instanceof SkyEraserFragment);
        assertFalse(editor.getPhotoData().isNewPhoto());
        assertTrue(menu(editor, R.id.crop) instanceof CutFrameFragment);
        assertTrue(back(editor) instanceof SkyEraserFragment);
        assertTrue(menu(editor, R.id.horizon) instanceof CutHorizonFragment);
        back(editor);

        SkyEraserPreferenceFragment properties = (SkyEraserPreferenceFragment) menu(editor, R.id.properties);
        // The properties screen's root view is the name field, prefilled with the landscape name;
        // the edit is stored only once back and accept have run.
        EditText name = (EditText) properties.getView();
        assertEquals("hills", name.getText().toString());
        name.setText("Green hills");
        back(editor);
        menu(editor, R.id.accept);

        assertTrue(editor.isFinishing());
        Uri uri = shadowOf(editor).getResultIntent().getData();
        // Accept writes over the file the landscape was opened from instead of picking a new one.
        assertEquals(editor.getPhotoData().uri, uri);
        assertEquals("Green hills", new PhotoIO(editor).parseActivityResult(new Intent().setData(uri)).getLandscapeInfo().getName());
    }

    @Test
    public void aLandscapeFileReadsBackAsItWasSaved() throws Exception {
        PhotoIO io = new PhotoIO(RuntimeEnvironment.getApplication());
        PhotoIO.ActivityResult result = io.parseActivityResult(new Intent().setData(savedLandscape("hills")));
        assertTrue(result.isOk());
        LandscapeInfo info = result.getLandscapeInfo();
        assertEquals("hills", info.getName());
        assertEquals(90, info.getHorizonLevel());
        // Only the portrait framing was stored, so the landscape-orientation framing reads back as
        // null.
        assertNull(info.getLandscapeInfo());
        assertEquals(70, info.getPortraitInfo().getPivot().y, 0);
        assertEquals(120, info.getPortraitInfo().getUndisclosedSize().width, 0);

        // sourecePhotoUri is the field name as it stands; reloading through it restores the photo
        // and mask.
        PhotoData data = io.loadPhoto(new PhotoData(info, result.sourecePhotoUri));
        assertFalse(data.isNewPhoto());
        assertEquals(200, data.photo.getWidth());
        assertEquals(0xB0FF0000, data.mask.getPixel(5, 5));
        assertEquals(0, data.mask.getPixel(6, 5));
        // Because hills.yla now exists, the next free file for "hills" gets the -1 suffix.
        assertEquals(new File(YoLibrary.getLandscapeFolder(), "hills-1.yla"), PhotoIO.getAvailableLandscapeFile("hills"));
    }

    @Test
    public void aPhotoLoadsOverHttp() throws Exception {
        byte[] photo = Files.readAllBytes(new File(jpeg("photo.jpg", 200, 150).getPath()).toPath());
        // Port 0 lets the system choose a free port, which is then read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/sky.jpg", exchange -> {
            // The declared length must equal the bytes written so the client reads the whole JPEG.
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        server.start();
        try {
            SkyEraserActivity editor = open(Uri.parse("http://localhost:" + server.getAddress().getPort() + "/sky.jpg"));
            assertTrue(shown(editor) instanceof CutFrameFragment);
            assertEquals(150, editor.getPhotoData().photo.getHeight());
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aLoadThatFailsFinishesWithoutAResult() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        new FileOutputStream(text).close();
        // Three failures are covered: an empty file that is no image, an unsupported ftp scheme
        // and a missing file. Each one must cancel and show the toast, and the toast is reset so
        // the next case cannot pass on the previous toast.
        for (Uri uri : new Uri[] {Uri.fromFile(text), Uri.parse("ftp://localhost/sky.jpg"), Uri.parse("file:///missing/sky.jpg")}) {
            SkyEraserActivity editor = open(uri);
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
            assertEquals("Can't load photo", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void openAnyLetsTheUserPickAFileAndLoadsIt() throws Exception {
        // The action_open_any action makes the editor start an ACTION_GET_CONTENT picker. The
        // picked URI is fed back as its result, and the test waits because no screen is shown
        // until loading finishes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction("action_open_any");
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg("photo.jpg", 200, 150)));
        waitFor(() -> shown(editor) != null);
        assertTrue(shown(editor) instanceof CutFrameFragment);
    }
}
