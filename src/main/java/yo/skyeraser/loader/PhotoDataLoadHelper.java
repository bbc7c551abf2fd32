/*
 * Turns an intent's data URI into a loaded PhotoData. load checks the scheme, and for http, https,
 * file and content it calls readFile. readFile copies the stream from PhotoIO into a landscape
 * file, parses that file back through PhotoIO.parseActivityResult and loads the photo. load stores
 * the intent in a field that readFile reads, so readFile is reached only through load. A failed
 * open, save, parse or photo load returns null rather than throwing.
 */
package yo.skyeraser.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.utils.FileUtils;
import yo.skyeraser.utils.Logger;

public class PhotoDataLoadHelper {
    public static final String LOG_TAG = "PhotoDataLoadHelper";
    /**
     * Set by each load call and read by readFile.
     */
    private Intent myIntent;
    private PhotoIO myPhotoIO;
    private Context myContext;

    public PhotoDataLoadHelper(PhotoIO photoIO, Context context) {
        myPhotoIO = photoIO;
        myContext = context;
    }

    /**
     * Precondition: the intent carries a data URI with a scheme; any other scheme, e.g. ftp, is
     * logged and yields null.
     */
    public PhotoData load(Intent intent) {
        myIntent = intent;
        String uriString = myIntent.getData().toString();
        String scheme = myIntent.getScheme();
        Logger.v(LOG_TAG, "load: uri=%s, scheme=%s", uriString, scheme);
        PhotoData photoData = null;
        if (scheme.equals("http") || scheme.equals("https")) {
            photoData = readFile();
        } else if (scheme.equals("file")) {
            photoData = readFile();
        } else if (scheme.equals("content")) {
            photoData = readFile();
        } else {
            Logger.v(LOG_TAG, "not handled!");
        }
        
        return photoData;
    }
    
    
    /**
     * Returns null if the stream can't be opened, there is no external cache dir, saving fails,
     * the parsed result isn't ok, or loadPhoto throws.
     */
    private PhotoData readFile() {
        InputStream inputStream = null;
        try {
            inputStream = myPhotoIO.getIntputStream(myIntent.getData());
        } catch (IOException e) {
            Logger.v(LOG_TAG, "readFile: error reading uri" + e);
            return null;
        }
        PhotoData photoData = null;
        // Single-pass do-while(false): each break jumps to the return with photoData still null.
        do {
            if (myContext.getExternalCacheDir() == null) {
                FileUtils.close(inputStream);
                break;
            }

            String lastSegment = myIntent.getData().getLastPathSegment().toLowerCase();
            // Example: "Park.YLA" lowercases to "park.yla" and keeps the name "park"; "photo.jpg"
            // or a bare ".yla" (empty name) falls back to "landscape"; getName drops any directory
            // parts left in the segment.
            String name = new File(lastSegment.replace(".yla", "")).getName();

            // Only .yla files keep their own name
            if (!lastSegment.endsWith(".yla") || name.isEmpty() || name.equals(".") || name.equals("..")) {
                name = "landscape";
            }

            File ylaFile = PhotoIO.getAvailableLandscapeFile(name);
            ylaFile.getParentFile().mkdirs();

            boolean saved = FileUtils.saveToFile(inputStream, ylaFile.getParentFile(), ylaFile.getName());
            Logger.v(LOG_TAG, "readFile: file saved %b. Path=%s", saved, ylaFile.getAbsolutePath());
            if (!saved) break;

            // A fresh intent pointing at the saved file lets parseActivityResult read it the same
            // way it reads an activity result.
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(ylaFile));

            PhotoIO.ActivityResult activityResult = myPhotoIO.parseActivityResult(intent);
            if (activityResult.isOk()) {
                LandscapeInfo info = activityResult.getLandscapeInfo();
                Uri path = activityResult.sourecePhotoUri;
                PhotoData intermediatePhotoData = new PhotoData(info, path);
                // The PhotoData is copied before loadPhoto; an IOException here is logged and
                // leaves the result null.
                try {
                    PhotoData resultPhotoData = new PhotoData(intermediatePhotoData);
                    photoData = myPhotoIO.loadPhoto(resultPhotoData);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.v(LOG_TAG, "readFile: error " + e);
                }

            }
        } while (false);
        return photoData;
    }
}
