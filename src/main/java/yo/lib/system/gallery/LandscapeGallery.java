/*
 * Scans the landscape folder once, at creation, and keeps its .yla files sorted by path. The file
 * list and the adapter's names are built in the same order, so a row's position indexes myFiles
 * directly.
 */
package yo.lib.system.gallery;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yo.lib.YoLibrary;

/**
 * Lists the saved landscape files (.yla). A row finishes RESULT_OK with that file's URI as data.
 */
public class LandscapeGallery extends ListActivity {
    private final List<File> myFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> names = new ArrayList<String>();
        File[] files = YoLibrary.getLandscapeFolder().listFiles();
        // listFiles gives null when the folder is missing or can't be read; the list then stays
        // empty.
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".yla")) {
                    myFiles.add(file);
                }
            }
        }
        // Sorting before the names are built keeps the rows and the files in one order.
        Collections.sort(myFiles);
        for (File file : myFiles) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The position is a valid index because the adapter and myFiles hold the same files in the
        // same order.
        data.setData(Uri.fromFile(myFiles.get(position)));
        setResult(RESULT_OK, data);
        finish();
    }
}
