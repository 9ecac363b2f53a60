// Stand-in for the AR renderer, a native engine that is not rebuilt (see README: Stand-ins).
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the AR renderer, a native engine that is not rebuilt here. It runs the
 * camera preview on the GLSurfaceView, keeps the latest NV21 frame, and keeps the algorithm and
 * render models that the engine would draw, but draws nothing over the frame: a rendered frame is
 * a copy of the camera's.
 */
public class CameraPreview implements Camera.PreviewCallback {

    /**
     * The fields are package-private so the manager and same-package code can read camera and
     * renderModels directly. camera is null until open finishes, which is what the example polls.
     */
    final Context context;
    GLSurfaceView view;
    Camera camera;
    int algorithmType;
    String algorithmPath;
    /**
     * setRenderModels replaces this with the caller's own list rather than a copy.
     */
    List<RenderModel> renderModels = new ArrayList<>();
    /**
     * The latest copied frame. It is null after open or release until the next preview callback
     * arrives.
     */
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    public CameraPreview(Context context) {
        this.context = context;
    }

    public void setView(GLSurfaceView view) {
        this.view = view;
    }

    /**
     * Sets the size chosen in the manager's CameraOptions and the display orientation, shows the
     * preview on the view, keeps each frame and starts.
     */
    public synchronized void open(Camera camera, CameraConfig config) {
        CameraOptions options = MirrorCameraManager.getInstance().getOptions();
        Camera.Parameters params = camera.getParameters();
        // frameWidth and frameHeight come from the same options below, so captureBitmap assumes
        // every frame has this size.
        params.setPreviewSize(options.width, options.height);
        camera.setParameters(params);
        camera.setDisplayOrientation(config.displayOrientation);
        try {
            // A failure is logged and the preview still starts, without a surface.
            camera.setPreviewDisplay(view.getHolder());
        } catch (Throwable e) {
            Logger.e("CameraPreview", "setPreviewDisplay : " + e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        // Assigned only after startPreview, so a non-null camera means the preview is running. If
        // an earlier call throws, the old value stays.
        this.camera = camera;
        frameWidth = options.width;
        frameHeight = options.height;
        // Drops any frame from an earlier size, so captureBitmap never decodes it with the new
        // dimensions.
        frame = null;
    }

    public void restart(Camera camera, CameraConfig config) {
        // release only clears this object's fields. Releasing the Camera itself is left to
        // CameraControllerImpl.stopPreview.
        release();
        open(camera, config);
    }

    public synchronized void release() {
        camera = null;
        frame = null;
    }

    public void setAlgorithm(int type, String path) {
        algorithmType = type;
        algorithmPath = path;
    }

    public void setRenderModels(List<RenderModel> models) {
        renderModels = models;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // A copy, so the kept frame does not depend on the array the camera passed in.
        frame = data == null ? null : data.clone();
    }

    /**
     * The latest NV21 frame as an ARGB bitmap; null before the first frame.
     */
    public synchronized Bitmap captureBitmap() {
        if (frame == null) {
            return null;
        }
        int w = frameWidth;
        int h = frameHeight;
        // One packed pixel per luma byte; for example, 640x480 needs 307200 ints.
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = frame[y * w + x] & 0xff;
                // NV21 keeps one V,U pair for each 2x2 block after the luma plane.
                int chroma = w * h + (y / 2) * w + (x & ~1);
                // For example, with w=4 and h=2, pixel (3,1) reads chroma = 8 + 0*4 + 2 = 10. V is
                // byte 10 and U byte 11, shared with pixels (2,0), (3,0) and (2,1).
                int v = (frame[chroma] & 0xff) - 128;
                int u = (frame[chroma + 1] & 0xff) - 128;
                // Full-range YUV to RGB coefficients. Chroma bytes of 128 make u = v = 0, so r = g
                // = b = luma.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                // Opaque alpha in the top byte, then red, green and blue one byte each.
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bitmap as the engine would draw it with the current algorithm and models: nothing is
     * drawn over it here.
     */
    public Bitmap render(Bitmap source) {
        // An immutable copy, so the source bitmap is never changed.
        return source.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static int clamp(float value) {
        // Rounds and then clamps; for example, 200 + 1.402*127 = 378.05 rounds to 378 and becomes
        // 255, and negative values become 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
