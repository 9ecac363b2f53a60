/*
 * Static checks with no state: file existence, deletion and MD5, and whether the device has an ARM
 * ABI, a front camera, mounted storage and a connected network.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File checks, and the checks of what the device offers.
 */
public class FileUtils {

    public static boolean fileExists(String path) {
        // A null or empty path gives false without touching the disk.
        return !FileHelper.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        // False for an empty path, a missing file or a failed delete, such as a non-empty
        // directory.
        return !FileHelper.isEmpty(path) && new File(path).delete();
    }

    /**
     * Compares the file's hex MD5 with md5, case ignored. An empty md5 accepts any file; a missing
     * file fails.
     */
    public static boolean verifyMd5(String md5, String path) {
        if (FileHelper.isEmpty(md5)) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[16384];
                int len;
                // Reads in 16 KB chunks, so large files are never held in memory whole.
                while ((len = in.read(buffer)) > -1) {
                    digest.update(buffer, 0, len);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, giving 32 characters for MD5.
                hex.append(String.format("%02x", b));
            }
            // Case is ignored, so an uppercase md5 from the server still matches.
            return md5.equalsIgnoreCase(hex.toString());
        } catch (Throwable e) {
            // A missing or unreadable file counts as a mismatch.
            return false;
        }
    }

    /**
     * The native algorithm needs an ARM ABI.
     */
    public static boolean isAbiSupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            // Any listed ABI counts, not only the first: "armeabi-v7a" and "arm64-v8a" match,
            // "x86" does not.
            if (abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceSupported(Context context) {
        // A null context gives false; only the front-camera feature is checked.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkReady(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
