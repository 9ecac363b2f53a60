/*
 * Returns the path of a named app-private folder, creating the folder first if needed.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The folder name under the app's external files folder, or under its files folder when there
     * is no external one; created when missing.
     */
    public static String getDirectory(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File directory = new File(base, name);
        // The mkdirs result is not checked, so the path comes back even if creation failed.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }
}
