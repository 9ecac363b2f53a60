/*
 * Opens the first front camera lazily and keeps it until stopPreview releases it. It derives the
 * preview's display orientation from the camera and the screen rotation. Shot and compare requests
 * are answered from the manager's CameraPreview, using its latest frame and its render.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.WindowManager;

/**
 * Holds the front camera. The frames for shots come from the manager's CameraPreview.
 */
public class CameraControllerImpl implements CameraController {

    private Camera camera;
    private int cameraId;

    /**
     * Opens the front camera once; null when there is none or it fails to open.
     */
    @Override
    public synchronized Camera getCamera() {
        // Opened once; later calls return the same camera until stopPreview clears it.
        if (camera == null) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Picks the lowest-numbered front camera. With none, camera stays null and every
                // call scans again.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        cameraId = i;
                        break;
                    }
                }
            } catch (Throwable e) {
                // A failed open, for example of a camera in use elsewhere, leaves camera null and
                // returns null.
                camera = null;
            }
        }
        return camera;
    }

    /**
     * The front camera's image is mirrored, so its orientation is turned back against the
     * display's rotation.
     */
    @Override
    public CameraConfig getCameraConfig(Context context) {
        CameraConfig config = new CameraConfig();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // cameraId stays 0 until getCamera finds a front camera, so getCamera should run first.
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Rotation values 0 to 3 become 0, 90, 180 or 270 degrees; any failure leaves 0.
            degrees = wm.getDefaultDisplay().getRotation() * 90;
        } catch (Throwable e) {
        }
        config.cameraId = cameraId;
        config.facing = info.facing;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, orientation 270 with rotation 0 gives (360 - 270) % 360 = 90. With
            // rotation 90 it gives (360 - 0) % 360 = 0.
            config.displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // For example, a back camera at 90 on a display rotated 90 gives (90 - 90 + 360) % 360
            // = 0.
            config.displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        return config;
    }

    /**
     * Mode 0 hands back the frame as the camera gives it, other modes as the renderer draws it.
     */
    @Override
    public void takeCompare(int mode, ShotCallback shotListener) {
        CameraPreview preview = MirrorCameraManager.getInstance().getPreview();
        // With no preview, or no frame received yet, the shot is cancelled rather than delivered
        // empty.
        Bitmap frame = preview == null ? null : preview.captureBitmap();
        if (frame == null) {
            shotListener.onCancel();
            return;
        }
        // In other modes the result comes from render, which currently returns an unchanged copy.
        shotListener.onResult(mode == 0 ? frame : preview.render(frame));
    }

    @Override
    public void compareBitmap(Bitmap compare, CompareCallback compareListener) {
        CameraPreview preview = MirrorCameraManager.getInstance().getPreview();
        // Cancels whenever the bitmap is null, the preview is missing, or DataManager.cacheReady
        // is not yet set.
        if (compare == null || !DataManager.cacheReady.get() || preview == null) {
            compareListener.onCancel();
            return;
        }
        compareListener.onResult(compare, preview.render(compare));
    }

    @Override
    public void startPreview() {
        Camera opened = getCamera();
        if (opened != null) {
            opened.startPreview();
        }
    }

    /**
     * Stops the preview and releases the camera; getCamera opens it again.
     */
    @Override
    public synchronized void stopPreview() {
        if (camera != null) {
            // Clearing the callback first stops frames from reaching CameraPreview once the camera
            // is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isPreviewing() {
        // True from a successful getCamera until stopPreview, whether or not startPreview has been
        // called.
        return camera != null;
    }
}
