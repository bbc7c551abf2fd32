/*
 * Moves landscapes between storage and the editor's PhotoData. parseActivityResult reads only the
 * landscape info of a picked URI. loadPhoto later reads the same URI again for the photo and mask
 * and picks a sample size for the display. save zips the held bitmaps and info back to the URI's
 * path. readEntries is the shared test for the file kind: a URI whose stream yields zip entries is
 * read as a landscape file, and anything else as a plain picture.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rs.lib.DeviceProfile;
import rs.lib.pixi.Point;
import rs.lib.pixi.Size;

import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.utils.FileUtils;

/**
 * Reads and writes landscape files. A landscape file (.yla) is a zip that holds the landscape info
 * as JSON (levels and sizes in pixels of the photo it holds), the photo as JPEG and the sky mask
 * as PNG. A file that is no such zip is a plain picture: a new photo.
 */
public class PhotoIO {
    /**
     * Readers look entries up by these exact names, so a zip whose entries are named otherwise is
     * read as a plain picture.
     */
    private static final String ENTRY_INFO = "info.json";
    private static final String ENTRY_PHOTO = "photo.jpg";
    private static final String ENTRY_MASK = "mask.png";

    private final Context myContext;

    public PhotoIO(Context context) {
        myContext = context;
    }

    /**
     * Opens http and https URIs over the network, file and content URIs through the content resolver.
     */
    public InputStream getIntputStream(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // ContentResolver.openInputStream handles content, file and android.resource schemes,
            // so web addresses are opened directly.
            return new URL(uri.toString()).openStream();
        }
        InputStream inputStream = myContext.getContentResolver().openInputStream(uri);
        // openInputStream can return null; turning that into an IOException gives callers a single
        // failure path.
        if (inputStream == null) throw new IOException("Can't open " + uri);
        return inputStream;
    }

    /**
     * @return a file of the landscape folder that does not exist yet: name.yla, else name-1.yla,
     * name-2.yla and so on.
     */
    public static File getAvailableLandscapeFile(String name) {
        File folder = YoLibrary.getLandscapeFolder();
        File file = new File(folder, name + ".yla");
        // Example: with beach.yla and beach-1.yla present, the loop stops at beach-2.yla. Nothing
        // is created here, so the name is only free at the moment of the check.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "-" + i + ".yla");
        }
        return file;
    }

    public ActivityResult parseActivityResult(Intent data) {
        ActivityResult result = new ActivityResult();
        // A cancelled pick gives null data or no URI, and the result then stays not ok with no
        // landscape info.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return result;
        try {
            Map<String, byte[]> entries = readEntries(uri);
            // Only the info entry is decoded here; the photo and mask bytes read with it are
            // dropped, and loadPhoto reads them again.
            if (entries != null && entries.containsKey(ENTRY_INFO)) {
                result.myLandscapeInfo = readInfo(new String(entries.get(ENTRY_INFO), "UTF-8"));
            } else {
                String name = uri.getLastPathSegment();
                // A plain picture gets a fresh info named after the file without its last
                // extension: photo.2.jpg becomes photo.2, and a name without a dot is kept whole.
                result.myLandscapeInfo = new LandscapeInfo(name == null ? null : name.replaceFirst("\\.[^.]*$", ""));
            }
            result.sourecePhotoUri = uri;
            result.myIsOk = true;
        } catch (IOException | JSONException e) {
            // The landscape info is still null here, because every throwing step comes before it
            // is assigned; callers must check isOk first.
            result.myIsOk = false;
        }
        return result;
    }

    /**
     * Reads the photo (decoded to fit the display, sampleSize set) and, from a landscape file, its mask.
     */
    public PhotoData loadPhoto(PhotoData photoData) throws IOException {
        // For a plain picture the URI is opened twice: once by readEntries, which finds no
        // entries, and once for the raw bytes.
        Map<String, byte[]> entries = readEntries(photoData.uri);
        byte[] photo;
        byte[] mask = null;
        if (entries != null && entries.containsKey(ENTRY_PHOTO)) {
            photo = entries.get(ENTRY_PHOTO);
            mask = entries.get(ENTRY_MASK);
            // newPhoto follows the file kind: a zip with a photo entry counts as a saved landscape
            // even without a mask.
            photoData.newPhoto = false;
        } else {
            photo = readAll(getIntputStream(photoData.uri));
            photoData.newPhoto = true;
        }

        // Decoding bounds reads only the image header, so the full-size photo never gets a pixel
        // buffer.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
        // Example: a 4000x3000 photo on a 1080x1920 display. 4000/2 = 2000 reaches 1080, so the
        // size becomes 2. Then 4000/4 = 1000 and 3000/4 = 750 both fit, so it stays 2 and the
        // photo decodes to 2000x1500. Powers of two match how BitmapFactory applies inSampleSize.
        int sampleSize = 1;
        // Halved while the photo stays larger than the display in one of its sides.
        while (bounds.outWidth / (sampleSize * 2) >= DeviceProfile.getDisplayWidth()
            || bounds.outHeight / (sampleSize * 2) >= DeviceProfile.getDisplayHeight()) {
            sampleSize *= 2;
        }
        // Kept because save divides the info's pixel values by it.
        photoData.sampleSize = sampleSize;
        photoData.photo = decode(photo, sampleSize);
        if (photoData.photo == null) throw new IOException("Can't decode photo " + photoData.uri);
        // The mask is decoded with the same sample size so its pixels line up with the photo's; a
        // mask that fails to decode is left null without an error.
        photoData.mask = mask == null ? null : decode(mask, sampleSize);
        return photoData;
    }

    /**
     * Writes the landscape file over the file that the photo data comes from. The photo is stored
     * as it is held, so levels and sizes are stored in its pixels.
     */
    public void save(PhotoData photoData) throws IOException {
        // Precondition: the URI is a file URI, since its path is used as a file path;
        // FileOutputStream truncates any existing file.
        File file = new File(photoData.uri.getPath());
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            zip.putNextEntry(new ZipEntry(ENTRY_INFO));
            zip.write(writeInfo(photoData.landscapeInfo, photoData.sampleSize).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(ENTRY_PHOTO));
            // JPEG holds no alpha, so any transparency in the photo is lost; anything cut out has
            // to be kept in the PNG mask.
            photoData.photo.compress(Bitmap.CompressFormat.JPEG, 95, zip);
            // Without a mask the file holds two entries, and loadPhoto then sets the mask to null.
            if (photoData.mask != null) {
                zip.putNextEntry(new ZipEntry(ENTRY_MASK));
                photoData.mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
            // putNextEntry closes the entry before it, so a single closeEntry for the last entry
            // is enough; close in finally also writes the zip's central directory.
            zip.closeEntry();
        } catch (JSONException e) {
            // Wrapped so that callers see an IOException for every failed save.
            throw new IOException(e);
        } finally {
            zip.close();
        }
    }

    private static Bitmap decode(byte[] data, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Mutable, so the decoded photo and mask can be drawn into later.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * @return the entries of a zip file, or null when the file is no zip.
     */
    private Map<String, byte[]> readEntries(Uri uri) throws IOException {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        // An IOException from opening the URI is thrown before the try, so it reaches the caller
        // instead of meaning "no zip".
        ZipInputStream zip = new ZipInputStream(getIntputStream(uri));
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), readAll(zip));
            }
        } catch (IOException e) {
            return null;
        } finally {
            zip.close();
        }
        // Reading a plain picture usually yields no entry at all, so an empty map also means no
        // zip.
        return entries.isEmpty() ? null : entries;
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copy(inputStream, out);
        return out.toByteArray();
    }

    private static String writeInfo(LandscapeInfo info, int sampleSize) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", info.getName());
        // Values are divided by sampleSize, so they are stored in the pixels of the held photo: a
        // horizon of 1200 with sampleSize 2 is stored as 600. An unset level is written as -1.
        json.put("horizonLevel", info.isHorizonLevelSet() ? info.getHorizonLevel() / sampleSize : -1);
        putOrientation(json, "landscape", info.getLandscapeInfo(), sampleSize);
        putOrientation(json, "portrait", info.getPortraitInfo(), sampleSize);
        return json.toString();
    }

    private static void putOrientation(JSONObject json, String key, LandscapeInfo.OrientationInfo info, int sampleSize) throws JSONException {
        // A missing orientation writes no key, which readOrientation reads back as null.
        if (info == null) return;
        JSONObject object = new JSONObject();
        object.put("pivotX", info.getPivot().x / sampleSize);
        object.put("pivotY", info.getPivot().y / sampleSize);
        object.put("width", info.getUndisclosedSize().width / sampleSize);
        object.put("height", info.getUndisclosedSize().height / sampleSize);
        json.put(key, object);
    }

    private static LandscapeInfo readInfo(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        LandscapeInfo info = new LandscapeInfo(json.optString("name", null));
        // optInt falls back to -1 when the key is absent or not a number, the same mark writeInfo
        // uses for an unset level.
        info.setHorizonLevel(json.optInt("horizonLevel", -1));
        info.setLandscapeInfo(readOrientation(json.optJSONObject("landscape")));
        info.setPortraitInfo(readOrientation(json.optJSONObject("portrait")));
        return info;
    }

    private static LandscapeInfo.OrientationInfo readOrientation(JSONObject json) {
        if (json == null) return null;
        LandscapeInfo.OrientationInfo info = new LandscapeInfo.OrientationInfo();
        // optDouble yields NaN for a missing key, so a half-filled object gives a NaN pivot or
        // size rather than an error.
        info.setPivot(new Point((float) json.optDouble("pivotX"), (float) json.optDouble("pivotY")));
        info.setUndisclosedSize(new Size((float) json.optDouble("width"), (float) json.optDouble("height")));
        return info;
    }

    /**
     * Outcome of a pick: isOk stays false unless a URI was read without error.
     */
    public static class ActivityResult {
        private boolean myIsOk;
        private LandscapeInfo myLandscapeInfo;
        public Uri sourecePhotoUri;

        public boolean isOk() {
            return myIsOk;
        }

        public LandscapeInfo getLandscapeInfo() {
            return myLandscapeInfo;
        }
    }
}
