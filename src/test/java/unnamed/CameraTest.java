/*
 * Drives MirrorCameraManager's preview and camera thread on a Robolectric phone, using
 * ShadowCamera to see what was opened, configured, fed and released. startCamera attaches a fresh
 * GLSurfaceView and polls until the preview holds a Camera, so assertions run only after the
 * camera thread has opened it. Frames are injected by invoking the shadow's preview callback,
 * which is how snapshots and compares get their pixels. Option tests call init with explicit
 * CameraOptions before each startCamera and stop the camera afterwards, so each start sees the
 * options just given.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.taobao.magicmirror.data.model.CacheDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The preview, the camera thread, shots and options.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends TestApp {

    private static MirrorCameraManager manager() {
        return MirrorCameraManager.getInstance();
    }

    /**
     * Attaches a new preview and starts the camera thread; waits for the camera to open.
     */
    private static GLSurfaceView startCamera(Activity activity) throws Exception {
        GLSurfaceView view = new GLSurfaceView(activity);
        manager().setPreviewView(activity, view);
        manager().startCameraThread();
        MirrorExample.waitFor(() -> manager().getPreview().camera != null);
        return view;
    }

    @Test
    public void previewGetsTheAlgorithmOnlyWhenItsFileIsOnDisk() throws Exception {
        // Init has run but the algorithm file is missing, so the first preview gets no algorithm
        // path.
        recordWithoutFile();
        Activity activity = MirrorExample.setUpPhone();
        manager().setPreviewView(activity, new GLSurfaceView(activity));
        assertNull(manager().getPreview().algorithmPath);

        CacheDataModel record = installAlgorithm();
        // The preview is attached again after the install, so the check runs on a freshly attached
        // preview.
        manager().setPreviewView(activity, new GLSurfaceView(activity));
        assertEquals(1, manager().getPreview().algorithmType);
        assertEquals(record.filePath, manager().getPreview().algorithmPath);
    }

    @Test
    public void cameraThreadOpensTheFrontCameraRestartsAndStops() throws Exception {
        init("beauty");
        GLSurfaceView view = startCamera(MirrorExample.setUpPhone());
        Camera camera = manager().getPreview().camera;
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        // The shadow records what the camera thread configured: orientation 90, the view's holder
        // as display and, below, a preview 640 wide.
        assertEquals(90, shadow.getDisplayOrientation());
        assertEquals(view.getHolder(), shadow.getPreviewDisplay());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // Init here received null options, and the options still end up 480 high.
        assertEquals(480, manager().getOptions().height);

        manager().restartPreview();
        // Waiting for a different, non-null Camera proves the reopen happened; the old one must be
        // released by then.
        MirrorExample.waitFor(() -> manager().getPreview().camera != camera && manager().getPreview().camera != null);
        Camera reopened = manager().getPreview().camera;
        assertTrue(shadow.isReleased());
        assertTrue(shadowOf(reopened).isPreviewing());

        // No wait comes before the release check, so stopCamera must release the camera
        // synchronously.
        manager().stopCamera();
        assertTrue(shadowOf(reopened).isReleased());

        // The list is mutable because reset is expected to empty the caller's list in place.
        List<AlgorithmItem> items = new ArrayList<>(asList(MirrorExample.item("lipstick")));
        manager().setData(items);
        manager().reset();
        assertTrue(items.isEmpty());
        assertFalse(manager().hasData());
        assertNull(manager().getPreview());
        assertNull(manager().getInitListener());
    }

    @Test
    public void noCameraIsReported() throws Exception {
        Recorder recorder = init("beauty");
        Activity activity = MirrorExample.setUpPhone();
        // With camera info cleared there is no camera to open; events are cleared so that only the
        // camera thread's report is compared.
        ShadowCamera.clearCameraInfo();
        recorder.events.clear();
        manager().setPreviewView(activity, new GLSurfaceView(activity));
        manager().startCameraThread();
        MirrorExample.waitFor(() -> recorder.events.contains("state -4"));
        assertEquals(asList("state -4"), recorder.events);
    }

    @Test
    public void snapshotHoldsTheFrameAndIsSavedAsJpeg() throws Exception {
        // After reset there is no preview, and takeSnapshot returns null instead of throwing.
        manager().reset();
        assertNull(manager().takeSnapshot());
        startCamera(MirrorExample.setUpPhone());
        // An open camera that has delivered no frame also gives null.
        assertNull(manager().takeSnapshot());
        shadowOf(manager().getPreview().camera).invokePreviewCallback(MirrorExample.frame(640, 480));

        Bitmap snapshot = manager().takeSnapshot();
        assertEquals(640, snapshot.getWidth());
        assertEquals(480, snapshot.getHeight());
        // One pixel near the top and one near the bottom are checked against the colors
        // MirrorExample.frame draws, so a flipped image fails.
        assertEquals(0xffc8c8c8, snapshot.getPixel(10, 10));
        assertEquals(0xff323232, snapshot.getPixel(10, 470));

        String path = StoragePaths.getInstance().saveBitmap(snapshot);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // saveBitmap writes into a magic_mirror folder under the public Pictures directory and
        // returns the file's path.
        assertEquals(new File(pictures, "magic_mirror"), new File(path).getParentFile());
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The first two bytes must be the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{jpeg[0], jpeg[1]});
    }

    @Test
    public void compareHandsBackFramesOnceTheAlgorithmIsReady() throws Exception {
        final List<Bitmap> results = new ArrayList<>();
        CameraController.ShotCallback shot = new CameraController.ShotCallback() {
            @Override
            public void onResult(Bitmap result) {
                results.add(result);
            }

            @Override
            public void onCancel() {
                results.add(null);
            }
        };
        CameraController.CompareCallback compare = new CameraController.CompareCallback() {
            @Override
            public void onResult(Bitmap origin, Bitmap result) {
                results.add(origin);
                results.add(result);
            }

            @Override
            public void onCancel() {
                results.add(null);
            }
        };
        init("beauty");
        startCamera(MirrorExample.setUpPhone());
        // Before any frame, takeCompare cancels, so the first result is the null that onCancel
        // adds.
        manager().takeCompare(0, shot);
        shadowOf(manager().getPreview().camera).invokePreviewCallback(MirrorExample.frame(640, 480));
        // After a frame, calls with 0 and with 1 each return a bitmap whose corner has the frame's
        // top color.
        manager().takeCompare(0, shot);
        manager().takeCompare(1, shot);
        assertNull(results.get(0));
        assertEquals(0xffc8c8c8, results.get(1).getPixel(0, 0));
        assertEquals(0xffc8c8c8, results.get(2).getPixel(0, 0));

        results.clear();
        Bitmap photo = manager().takeSnapshot();
        // With cacheReady false compareBitmap cancels; after the install a null photo still
        // cancels, and a real one returns the photo itself as origin and an equal-pixel copy as
        // result.
        DataManager.cacheReady.set(false);
        manager().compareBitmap(photo, compare);
        installAlgorithm();
        manager().compareBitmap(null, compare);
        manager().compareBitmap(photo, compare);
        assertEquals(asList(null, null, photo), results.subList(0, 3));
        assertNotSame(photo, results.get(3));
        assertEquals(photo.getPixel(5, 5), results.get(3).getPixel(5, 5));
    }

    @Test
    public void optionsKeepALargeSizeAndReplaceASmallOne() throws Exception {
        // A 1280x720 request is kept, and its brightness passes through unchanged.
        CameraOptions large = new CameraOptions();
        large.width = 1280;
        large.height = 720;
        large.brightness = 0.5f;
        Activity activity = MirrorExample.setUpPhone();
        init(activity, "beauty", large);
        startCamera(activity);
        assertEquals(1280, manager().getOptions().width);
        assertEquals(0.5f, manager().getOptions().brightness, 0f);
        manager().stopCamera();

        // A 200x100 request is replaced by 640x480.
        CameraOptions small = new CameraOptions();
        small.width = 200;
        small.height = 100;
        init(activity, "beauty", small);
        startCamera(activity);
        assertEquals(640, manager().getOptions().width);
        assertEquals(480, manager().getOptions().height);

        // After resetOptions the width stays 640, autoSize is false and the brightness set just
        // before is back to 0.
        manager().getOptions().brightness = 0.5f;
        manager().resetOptions();
        assertEquals(640, manager().getOptions().width);
        assertFalse(manager().getOptions().autoSize);
        assertEquals(0f, manager().getOptions().brightness, 0f);
        manager().stopCamera();
    }
}
