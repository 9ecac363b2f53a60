/*
 * Picks one writable base directory when the singleton is first built and derives the algorithm
 * and model subdirectories from it, creating them on demand. It tries the app's private
 * magic_mirror directory first, then the app's external files directory, then public external
 * storage. Each later choice is tried only when the previous one is empty or fails the write
 * probe. saveBitmap writes JPEGs to the public pictures directory and falls back to the base
 * directory.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoragePaths {

    public final String basePath;

    private StoragePaths() {
        String basePath = null;
        // Without a context from MirrorCameraManager at construction time, both app directories
        // are skipped and the public external path is used.
        if (MirrorCameraManager.getInstance().getContext() != null && MirrorCameraManager.getInstance().getContext().getDir("magic_mirror", Context.MODE_PRIVATE) != null) {
            basePath = MirrorCameraManager.getInstance().getContext().getDir("magic_mirror", Context.MODE_PRIVATE).getAbsolutePath();
        }
        if (FileHelper.isEmpty(basePath) || !isWritable(basePath)) {
            if (MirrorCameraManager.getInstance().getContext() != null && MirrorCameraManager.getInstance().getContext().getExternalFilesDir("magic_mirror") != null) {
                basePath = MirrorCameraManager.getInstance().getContext().getExternalFilesDir("magic_mirror").getAbsolutePath();
            }
        }
        if (FileHelper.isEmpty(basePath) || !isWritable(basePath)) {
            // This last choice is taken without a write probe.
            basePath = Environment.getExternalStoragePublicDirectory("magic_mirror").getAbsolutePath();
        }
        this.basePath = basePath;

        // 创建目录
        getAlgorithmDir();
        // Both directory getters run here only for their side effect of creating the directories;
        // the returned paths are discarded.
        getModelDir();
    }

    public String getAlgorithmDir() {
        return joinDirectory(basePath, "alorithm_data");
    }

    public String getModelDir() {
        return joinDirectory(basePath, "model_data");
    }

    /**
     * Example: base /a and name model_data give /a/model_data/, created if missing, after deleting
     * any plain file at that path. A null base or name returns the base unchanged and creates
     * nothing, and a failed mkdirs is not reported.
     */
    public static String joinDirectory(String basePath, String name) {
        String result = basePath;
        if (basePath != null && name != null) {
            if (!basePath.endsWith("/")) {
                basePath = basePath + "/";
            }
            result = basePath + name;
            File tmpFile = new File(result);
            if (tmpFile.isFile()) {
                tmpFile.delete();
            }
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            if (!result.endsWith("/")) {
                result = result + "/";
            }
        }
        return result;
    }

    public static StoragePaths getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * True only when a fresh probe file named try can be created. Any earlier probe is deleted
     * first, the new one is left in place, and any exception gives false.
     */
    public boolean isWritable(String path) {
        boolean isWritable = false;
        if (!FileHelper.isEmpty(path)) {
            String tmpPath = path;
            try {
                if (!tmpPath.endsWith("/")) {
                    tmpPath = tmpPath + "/";
                }
                File tryFile = new File(tmpPath + "try");
                if (tryFile.exists()) {
                    tryFile.delete();
                }
                isWritable = tryFile.createNewFile();
            } catch (Throwable e) {
            }
        }
        return isWritable;
    }

    /**
     * Returns the saved path, or null for a null bitmap, an exception while writing or a failure
     * on close. A trailing slash on the pictures path is dropped before magic_mirror is added, and
     * the file name is the current time in milliseconds plus .jpg, written at JPEG quality 90.
     */
    public String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String photoPathStr = "";
        if (photoPath != null) {
            photoPathStr = photoPath.getAbsolutePath();
        }
        if (FileHelper.isEmpty(photoPathStr)) {
            photoPathStr = basePath;
        } else {
            if (photoPathStr.endsWith("/")) {
                photoPathStr = photoPathStr.substring(0, photoPathStr.length() - 1);
            }
        }
        String fPath = photoPathStr + "/magic_mirror/";
        String bPath = fPath + System.currentTimeMillis() + ".jpg";
        BufferedOutputStream os = null;
        try {
            File file = new File(bPath);
            File filePath = new File(fPath);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            file.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Throwable e) {
            bPath = null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                bPath = null;
            }
        }
        return bPath;
    }

    static class InstanceHolder {
        public static StoragePaths INSTANCE = new StoragePaths();

        private InstanceHolder() {

        }
    }

}
