/*
 * Robolectric tests of the landscape organizer reached from the start activity: its rows and
 * scroll position, the id each row or back returns and how the start screen shows it, the storage
 * permission flow before the picker chooser, and importing a picked photo through the welcome
 * screen either directly or through the sky editor. A last test checks the landscape gallery's
 * file list. Each test begins from freshly built start and organizer activities, and the license
 * flag is reset afterwards so a test that buys it cannot change the rows in another.
 */
package yo.host.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.app.R;
import yo.host.Host;
import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.skyeraser.EditorRule;
import yo.skyeraser.activity.SkyEraserActivity;

@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {
    /**
     * The start activity and the intent it started are kept so that startText can hand the
     * organizer's result back to the same start activity.
     */
    private MainActivity myStart;
    private Intent myOrganizerIntent;
    private LandscapeOrganizerActivity myOrganizer;

    @Before
    public void startApp() {
        myStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start activity launches the organizer during setup; the recorded intent is reused so
        // each organizer gets the extras the app passes.
        myOrganizerIntent = shadowOf(myStart).getNextStartedActivity();
        myOrganizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, myOrganizerIntent).setup().get();
    }

    @After
    public void unbuyLicense() {
        // License purchase is shared host state that the listing test sets to true.
        Host.geti().getModel().getLicenseManager().setLicenseBought(false);
    }

    private static List<String> rows(Activity organizer) {
        ListView list = organizer.findViewById(R.id.landscape_organizer_list);
        List<String> rows = new ArrayList<>();
        // Rows are read through the adapter, not from child views, so rows scrolled off screen are
        // counted too.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    private void click(int row) {
        ListView list = myOrganizer.findViewById(R.id.landscape_organizer_list);
        // With a null view, the item click listener gets the row as both position and id.
        list.performItemClick(null, row, row);
    }

    private String finishedId() {
        // Asserts the organizer is finishing with RESULT_OK before reading the selected id; null
        // means the extra was not set.
        assertTrue(myOrganizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(myOrganizer).getResultCode());
        return shadowOf(myOrganizer).getResultIntent().getStringExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_ID);
    }

    private String startText() {
        // Delivers the organizer's result to the start activity as the system would, then reads
        // the text of the first view in its content frame.
        shadowOf(myStart).receiveResult(myOrganizerIntent, shadowOf(myOrganizer).getResultCode(), shadowOf(myOrganizer).getResultIntent());
        return ((TextView) ((ViewGroup) myStart.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /** The system's answer to the permission request. */
    private void answer(String[] permissions, int result) {
        // A direct call skips the dispatch step that clears the activity's pending-request flag,
        // so it is cleared by reflection first; otherwise a later permission request could be
        // treated as still pending.
        ReflectionHelpers.setField(myOrganizer, "mHasCurrentPermissionsRequest", false);
        myOrganizer.onRequestPermissionsResult(1, permissions, new int[] {result});
    }

    /** "Open..." with the permission granted, then the chooser's answer. */
    private void pick(Uri uri) {
        // With the permission already granted, "Open..." goes straight to the chooser, so the next
        // started-for-result intent is the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(0);
        ShadowActivity.IntentForResult chooser = shadowOf(myOrganizer).getNextStartedActivityForResult();
        // The chooser answers RESULT_OK with the picked uri as data, as a picker app does.
        shadowOf(myOrganizer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Shows the welcome screen that the organizer started and hands its result back. */
    private NewPhotoWelcomeActivity welcome(boolean link) {
        Intent intent = shadowOf(myOrganizer).getNextStartedActivity();
        // The organizer must have started the welcome screen; it is built from that exact intent
        // so it sees the picked photo.
        assertEquals(NewPhotoWelcomeActivity.class.getName(), intent.getComponent().getClassName());
        NewPhotoWelcomeActivity welcome = Robolectric.buildActivity(NewPhotoWelcomeActivity.class, intent).setup().get();
        if (link) {
            TextView text = welcome.findViewById(R.id.link);
            assertEquals("Установить фотографию пейзажем", text.getText().toString());
            ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        } else {
            // The Next button finishes the welcome screen without the link.
            welcome.findViewById(R.id.next).performClick();
        }
        assertTrue(welcome.isFinishing());
        // Whichever way it finished, the welcome screen's code and data go back to the organizer's
        // onActivityResult.
        shadowOf(myOrganizer).receiveResult(intent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        return welcome;
    }

    @Test
    public void listsOpenDefaultAndLandscapesWithTheCurrentSelected() {
        // Row 0 opens a file, row 1 is Default named after the resolved location's landscape, then
        // the landscapes; without a bought license each landscape carries the (Demo) suffix.
        assertEquals(List.of("Open...", "Default (Village)", "Village (Demo)", "Seaside (Demo)", "Mountains (Demo)"), rows(myOrganizer));
        // The selected row is scrolled to the top of a list that is longer than the screen.
        ArrayList<String> ids = new ArrayList<>();
        // Thirty extra landscapes make the list longer than the screen so the scroll to the
        // selection can be seen.
        for (int i = 0; i < 30; i++) {
            ids.add("id" + i);
            LandscapeInfoCollection.geti().put("id" + i, new LandscapeInfo("Name " + i));
        }
        Intent longList = new Intent(myOrganizerIntent).putExtra(LandscapeOrganizerActivity.EXTRA_IDS, ids).putExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_ID, "id10");
        Activity scrolled = Robolectric.buildActivity(LandscapeOrganizerActivity.class, longList).setup().get();
        // Idling the main looper lets queued main-thread work run before the first visible
        // position is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scrolled.findViewById(R.id.landscape_organizer_list);
        // The selected id10 row must be the first visible one; it still shows (Demo) because no
        // license is bought yet.
        assertEquals("Name 10 (Demo)", list.getItemAtPosition(list.getFirstVisiblePosition()).toString());

        // After the purchase the (Demo) suffixes go, and the resolved seaside location's landscape
        // names the Default row.
        Host.geti().getModel().getLicenseManager().setLicenseBought(true);
        LocationInfoCollection.geti().put("seaside", new LocationInfo("landscape.seaside"));
        Intent intent = new Intent(myOrganizerIntent).putExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID, "seaside");
        Activity other = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        assertEquals(List.of("Open...", "Default (Seaside)", "Village", "Seaside", "Mountains"), rows(other));
    }

    @Test
    public void aRowFinishesWithItsIdAndTheStartShowsIt() {
        // In the default list row 3 is Seaside; its id is returned and the start screen prints it
        // after "Landscape: ".
        click(3);
        assertEquals("landscape.seaside", finishedId());
        assertEquals("Landscape: landscape.seaside", startText());
    }

    @Test
    public void defaultAndBackFinishWithNull() {
        // The Default row returns no id, which the start screen shows as default.
        click(1);
        assertNull(finishedId());
        assertEquals("Landscape: default", startText());

        // Both activities are rebuilt so the back press acts on a fresh organizer.
        startApp();
        myOrganizer.onBackPressed();
        assertNull(finishedId());
    }

    @Test
    public void openAsksForThePermissionThenStartsTheChooser() {
        // With no grant, "Open..." first requests read access to external storage.
        click(0);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = shadowOf(myOrganizer).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(LandscapeOrganizerActivity.PRC_ATOMIC_BROWSE_PERMISSION, request.requestCode);

        // A denial shows a dialog; its positive button leads to a second permission request.
        answer(permissions, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two request-permission intents were started: the first from the click on
        // "Open...", the second from the dialog's positive button, and nothing more.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(myOrganizer).getNextStartedActivity().getAction());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(myOrganizer).getNextStartedActivity().getAction());
        assertNull(shadowOf(myOrganizer).getNextStartedActivity());

        // A grant starts a chooser for a pick from external images, with the landscape gallery
        // offered as an extra first choice.
        answer(permissions, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(myOrganizer).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.RC_GALLERY_LANDSCAPE_SELECTED, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(LandscapeGallery.class.getName(), ((Intent) initial[0]).getComponent().getClassName());
    }

    @Test
    public void aYlaPickIsSelectedByItsPath() {
        // A .yla file finishes the organizer at once with the file path as the selected id,
        // without the welcome screen.
        pick(Uri.parse("file:///sdcard/landscapes/hills.yla"));
        assertEquals("/sdcard/landscapes/hills.yla", finishedId());
    }

    @Test
    public void theWelcomeLinkImportsThePictureDownscaled() throws Exception {
        // A JPEG does not finish the organizer right away: the welcome screen comes first, and its
        // link imports the picture.
        pick(EditorRule.jpeg("photo.jpg", 1600, 1200));
        assertFalse(myOrganizer.isFinishing());
        welcome(true);

        String id = finishedId();
        // The id is "picture." plus 36 hex digits and dashes plus ".jpg"; stripping the prefix
        // gives the file name in the external picture cache.
        assertTrue(id, id.matches("picture\\.[0-9a-f-]{36}\\.jpg"));
        File file = new File(Environment.getExternalStorageDirectory(), YoLibrary.landscapePictureCacheExternalStoragePath + "/" + id.substring("picture.".length()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size and type are decoded; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The stored picture must be narrower than 1600 yet keep exactly 4:3, e.g. 800x600 gives
        // 800 * 3 == 600 * 4.
        assertTrue(options.outWidth < 1600 && options.outWidth * 3 == options.outHeight * 4);
    }

    @Test
    public void aFileThatIsNoImageIsNotImported() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // An empty file with no image data is picked; taking the link must show the load error and
        // leave the organizer open.
        new FileOutputStream(file).close();
        pick(Uri.fromFile(file));
        welcome(true);
        assertEquals("Can't load photo", ShadowToast.getTextOfLatestToast());
        assertFalse(myOrganizer.isFinishing());
    }

    @Test
    public void welcomeNextOpensTheSkyEditorAndItsLandscapeIsSelected() throws Exception {
        // Next instead of the link sends the photo uri to the sky editor for a result with request
        // code 8.
        Uri photo = EditorRule.jpeg("photo.jpg", 100, 80);
        pick(photo);
        welcome(false);

        ShadowActivity.IntentForResult editor = shadowOf(myOrganizer).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(photo, editor.intent.getData());
        assertEquals(8, editor.requestCode);

        // The file uri the editor returns is reduced to its path, which becomes the selected id.
        shadowOf(myOrganizer).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/yo/landscapes/landscape.yla")));
        assertEquals("/sdcard/yo/landscapes/landscape.yla", finishedId());
    }

    @Test
    public void theGalleryListsLandscapeFilesAndReturnsThePickedOne() throws Exception {
        File folder = YoLibrary.getLandscapeFolder();
        folder.mkdirs();
        // Two .yla files and one other file are written to the landscape folder.
        for (String name : new String[] {"b.yla", "a.yla", "notes.txt"}) new FileOutputStream(new File(folder, name)).close();

        LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class).setup().get();
        // Only the .yla files are listed, and a.yla comes first although it was written second.
        assertEquals(2, gallery.getListAdapter().getCount());
        assertEquals("a.yla", gallery.getListAdapter().getItem(0));
        // Clicking row 1 returns the uri of b.yla with RESULT_OK.
        shadowOf(gallery.getListView()).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(Uri.fromFile(new File(folder, "b.yla")), shadowOf(gallery).getResultIntent().getData());
    }
}
