/*
 * Holds camera preview settings (size, offsets, margins, rotation and image adjustments) and picks
 * a preview resolution from the sizes a camera supports. chooseResolution keeps a fixed size only
 * when autoSize is off and the size exceeds 320x240. Otherwise it targets 60% of the screen width
 * and raises anything below 640x480 to 640x480. The screen size comes from the context held by the
 * MirrorCameraManager singleton.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraOptions {

    /**
     * Defaults to 640x480 with autoSize on, so chooseResolution always replaces this size with one
     * taken from the camera.
     */
    public CameraOptions() {
        enabled = true;
        height = 480;
        width = 640;
        autoSize = true;
    }

    /**
     * Copies every setting but turns autoSize off, so a copied size above 320x240 is kept as
     * given. A null source leaves the declared defaults (width and height 0, enabled false), and
     * chooseResolution then computes a size.
     */
    public CameraOptions(CameraOptions magicMirrorOptions) {
        if (magicMirrorOptions != null) {
            enabled = magicMirrorOptions.enabled;
            ratioX = magicMirrorOptions.ratioX;
            ratioY = magicMirrorOptions.ratioY;
            width = magicMirrorOptions.width;
            height = magicMirrorOptions.height;
            offsetY = magicMirrorOptions.offsetY;
            offsetX = magicMirrorOptions.offsetX;
            marginTop = magicMirrorOptions.marginTop;
            marginBottom = magicMirrorOptions.marginBottom;
            rotation = magicMirrorOptions.rotation;
            brightness = magicMirrorOptions.brightness;
            contrast = magicMirrorOptions.contrast;
            saturation = magicMirrorOptions.saturation;
            sharpness = magicMirrorOptions.sharpness;
            autoSize = false;
        }
    }

    public boolean enabled;
    public float ratioX;
    public float ratioY;
    public int width;
    public int height;
    public float offsetX = 0f;
    public float offsetY = 0f;
    public float marginTop = 0f;
    public float marginBottom = 0f;
    public int rotation = 0;
    public float brightness = 0f;
    public float contrast = 0f;
    public float saturation = 0f;
    public float sharpness = 0f;


    /**
     * When true, chooseResolution ignores width and height and picks a size from the camera.
     */
    public boolean autoSize;

    void chooseResolution(Camera camera) {
        // A fixed size must exceed 320x240 in both dimensions to be kept: a copied 640x480 returns
        // here, while a copied 320x240 is recomputed.
        if ((!autoSize) && (this.height > 240 && this.width > 320)) {
            return;
        }
        Camera.Parameters params;
        // If the camera fails or returns no parameters, the current width and height stay
        // untouched.
        try {
            params = camera.getParameters();
            if (params == null) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        // These stay 0 if display metrics cannot be read, which makes the loop below pick the
        // narrowest supported size.
        int pw = 0;
        int ph = 0;
        try {
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager) MirrorCameraManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metric);
            // The target is 60% of the screen; on a 1080x1920 screen pw is 648 and ph is 1152.
            pw = (int) (metric.widthPixels * 0.6f);
            ph = (int) (metric.heightPixels * 0.6f);
        } catch (Throwable e) {
        }
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return compareWidth(lhs, rhs);
            }

            public int compareWidth(Camera.Size lhs, Camera.Size rhs) {
                return lhs.width - rhs.width;
            }
        });

        // Takes the first size at least pw wide: with 640x480 and 1280x720 and pw 648, the result
        // is 1280x720. If no size is wide enough, pw and ph keep the screen-derived values.
        for (Camera.Size s : sizes) {
            if (s.width >= pw) {
                pw = s.width;
                ph = s.height;
                break;
            }
        }
        // This is a floor of 640x480: a 320x240 size picked when pw is 0 becomes 640x480.
        if (pw < 640 || ph < 480) {
            pw = 640;
            ph = 480;
        }
        this.width = pw;
        this.height = ph;
    }
}
