package yo.skyeraser.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /**
     * Copies the stream into dir/name and closes it.
     *
     * @return false when the file could not be written.
     */
    public static boolean saveToFile(InputStream inputStream, File dir, String name) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name));
            copy(inputStream, out);
            return true;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "saveToFile: " + e);
            return false;
        } finally {
            close(inputStream);
            close(out);
        }
    }

    /**
     * Copies the stream to its end into out; closes neither.
     */
    public static void copy(InputStream inputStream, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.e(LOG_TAG, "close: " + e);
        }
    }
}
