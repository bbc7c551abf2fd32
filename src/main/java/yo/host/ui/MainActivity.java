/*
 * Registers the built-in landscapes, and a home location that names no landscape, in the
 * process-wide collections on every creation. Only on a fresh start does it launch the organizer,
 * whose chosen id it reads back. Registering again after a recreate does no harm, because put on
 * an existing id replaces that entry.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The start: fills the landscape and location collections with the built-in entries, opens the
 * landscape organizer and shows the landscape id that it returns.
 */
public class MainActivity extends Activity {
    private static final int RC_LANDSCAPE_ORGANIZER = 1;
    private static final String HOME_LOCATION_ID = "home";

    /**
     * Built-in landscapes: id and name. The first is the default one that the organizer names.
     */
    private static final String[][] LANDSCAPES = {
        {"com.yowindow.village", "Village"},
        {"landscape.seaside", "Seaside"},
        {"landscape.mountains", "Mountains"},
    };

    private TextView myTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Collects the ids in LANDSCAPES order, so the organizer gets them in that same order.
        ArrayList<String> ids = new ArrayList<String>();
        for (String[] landscape : LANDSCAPES) {
            LandscapeInfoCollection.geti().put(landscape[0], new LandscapeInfo(landscape[1]));
            ids.add(landscape[0]);
        }
        LocationInfoCollection.geti().put(HOME_LOCATION_ID, new LocationInfo(null));

        myTextView = new TextView(this);
        setContentView(myTextView);

        // A non-null state means a recreate, such as after rotation, that follows an earlier
        // launch; starting the organizer here would open a second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, LandscapeOrganizerActivity.class);
            intent.putStringArrayListExtra(LandscapeOrganizerActivity.EXTRA_IDS, ids);
            intent.putExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_ID, LANDSCAPES[0][0]);
            intent.putExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID, HOME_LOCATION_ID);
            startActivityForResult(intent, RC_LANDSCAPE_ORGANIZER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled organizer leaves the text view empty.
        if (requestCode == RC_LANDSCAPE_ORGANIZER && resultCode == RESULT_OK) {
            String id = data.getStringExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_ID);
            // A result without the id extra shows "default".
            myTextView.setText("Landscape: " + (id == null ? "default" : id));
        }
    }
}
