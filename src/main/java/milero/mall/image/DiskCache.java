/*
 * Keeps downloaded image files in one directory: the given path when external storage is mounted,
 * otherwise the app's internal cache directory. Each URL maps to a file named by the decimal
 * string of its hash code, and clear empties the directory.
 */
package milero.mall.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCache {
    private File directory;

    public DiskCache(Context context, String dir) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = new File(dir);
        } else {
            directory = context.getCacheDir();
        }
        if (directory != null) {
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
    }

    public File fileFor(String url) {
        return new File(directory, String.valueOf(url.hashCode()));
    }

    public boolean clear() {
        boolean result = true;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
            // File.delete fails on a non-empty subdirectory, so any entry still listed makes clear
            // report false; a directory that could not be listed counts as success.
            if (directory.listFiles().length != 0) {
                result = false;
            }
        }
        return result;
    }
}
