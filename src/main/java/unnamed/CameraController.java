/*
 * Abstracts a hardware camera. It exposes the camera and its configuration, starts and stops
 * preview, and hands shot and compare outcomes to callback objects, each of which ends with either
 * a result or a cancel.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraController {
    Camera getCamera();

    CameraConfig getCameraConfig(Context context);

    public void takeCompare(int mode, final CameraController.ShotCallback shotListener);

    public void compareBitmap(final Bitmap compare, final CameraController.CompareCallback compareListener);

    public void startPreview();

    public void stopPreview();

    public boolean isPreviewing();

    /**
     * onResult carries both an origin and a result bitmap.
     */
    interface CompareCallback {
        public void onResult(Bitmap origin, Bitmap result);

        public void onCancel();
    }

    interface ShotCallback {
        public void onResult(Bitmap result);

        public void onCancel();
    }
}
