/*
 * Runs the library end to end under Robolectric and prints what comes back. It starts a local
 * gateway over a generated catalogue and publishes its url in the mtop.gateway property. It then
 * fakes a phone and installs a downloader before touching the manager. After that it initialises
 * the manager and waits for stage 4, opens the camera and feeds it one frame, and hands over two
 * items, waiting for their two render models. Finally it takes, saves and compares a snapshot,
 * then tears down. Because listener callbacks are posted to the main looper, every wait goes
 * through waitFor, which pumps that looper.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import gateway.MtopGateway;

/**
 * An app using the library under Robolectric, its host here: mvn test -Dtest=MirrorExample. It
 * prints what the library hands back and asserts nothing. Its catalogue, phone and downloader
 * serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorExample {

    @Test
    public void run() throws Exception {
        MtopGateway gateway = MtopGateway.start(makeCatalogue("beauty"));
        // Set before the manager is first used, so anything that reads the property during init
        // already sees the gateway's url.
        System.setProperty("mtop.gateway", gateway.url());
        final Activity activity = setUpPhone();
        // The holder is filled before init, so the downloadAlgorithm call made from the stage
        // listener already finds ExampleDownloader in place.
        DownloaderHolder.getInstance().downloader = new ExampleDownloader();

        final MirrorCameraManager manager = MirrorCameraManager.getInstance();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; the listener writes the flag and waitFor reads it.
        final boolean[] ready = new boolean[1];
        manager.setBusinessType("beauty");
        manager.init(activity, new InitListener() {
            @Override
            public void onStateChanged(int state) {
                System.out.println("onStateChanged " + state);
            }

            @Override
            public boolean onStageReached(int stage) {
                System.out.println("onStageReached " + stage);
                // Stage 2 is a first download and stage 3 an update, as
                // LoadingController.onAlgorithmUpdate reports them. The example downloads in
                // either case.
                if (stage == 2 || stage == 3) {
                    manager.downloadAlgorithm(new ValueListener() {
                        @Override
                        public void notifyText(String value) {
                            System.out.println("notifyText " + value);
                        }

                        @Override
                        public void notifyCount(String value, int count) {
                            System.out.println("notifyCount " + count);
                        }

                        @Override
                        public void notifyFlag(String value, boolean flag) {
                            System.out.println("notifyFlag " + flag);
                        }
                    });
                }
                // Every stage rewrites the flag, so only a stage-4 report leaves it true; a later
                // stage of another number would clear it again.
                ready[0] = stage == 4;
                return true;
            }
        });
        // waitFor gives up silently after ten seconds, and the run goes on whether or not stage 4
        // came.
        waitFor(() -> ready[0]);

        manager.setPreviewView(activity, new GLSurfaceView(activity));
        manager.startCameraThread();
        // CameraPreview.open assigns camera only after startPreview, so a non-null camera means
        // the preview is already running.
        waitFor(() -> manager.getPreview().camera != null);
        CameraOptions options = manager.getOptions();
        System.out.println("resolution " + options.width + "x" + options.height);
        // The frame must match options.width and options.height, because
        // CameraPreview.captureBitmap decodes it with the size open took from the same options.
        shadowOf(manager.getPreview().camera).invokePreviewCallback(frame(options.width, options.height));

        List<AlgorithmItem> items = new ArrayList<>();
        items.add(item("lipstick"));
        items.add(item("sunglasses"));
        manager.setData(items);
        // Polls until one render model exists for each of the two items set above.
        waitFor(() -> manager.getPreview().renderModels.size() == 2);
        for (RenderModel model : manager.getPreview().renderModels) {
            System.out.println("render model type " + model.type + " file " + model.filePath
                    + " background " + model.backgroundFilePath + " extra " + model.extra);
        }

        Bitmap snapshot = manager.takeSnapshot();
        String path = StoragePaths.getInstance().saveBitmap(snapshot);
        System.out.println("snapshot " + path + " (" + new File(path).length() + " bytes)");
        // If compareBitmap reaches CameraControllerImpl.compareBitmap, it calls onCancel while
        // DataManager.cacheReady is false. Otherwise onResult receives the snapshot and an
        // unchanged copy of it.
        manager.compareBitmap(snapshot, new CameraController.CompareCallback() {
            @Override
            public void onResult(Bitmap origin, Bitmap result) {
                System.out.println("compare " + result.getWidth() + "x" + result.getHeight());
            }

            @Override
            public void onCancel() {
                System.out.println("compare cancelled");
            }
        });
        manager.stopCamera();
        manager.reset();
        gateway.stop();
    }

    /**
     * A catalogue for the gateway: the business type, algorithm 5.1, the material "lipstick" and
     * the glasses "sunglasses" with a background image.
     */
    static File makeCatalogue(String businessType) throws Exception {
        // A new temporary directory on each run, so nothing from an earlier catalogue carries
        // over.
        File catalogue = Files.createTempDirectory("catalogue").toFile();
        new File(catalogue, "algorithm").mkdirs();
        new File(catalogue, "materials").mkdirs();
        // The support file lists business types one per line; here only the one passed in.
        Files.write(new File(catalogue, "support").toPath(), (businessType + "\n").getBytes());
        // The bytes are random and carry no meaning, only size. For example, 4096 bytes gives
        // ExampleDownloader four 1 KB chunks and progress 25, 50, 75, 100.
        writeRandom(new File(catalogue, "algorithm/5.1"), 4096);
        writeRandom(new File(catalogue, "materials/lipstick"), 512);
        writeRandom(new File(catalogue, "materials/sunglasses"), 512);
        writeRandom(new File(catalogue, "materials/sunglasses.bg"), 256);
        return catalogue;
    }

    static void writeRandom(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // An unseeded Random, so the contents, and any MD5 of them, differ on every run.
        new Random().nextBytes(data);
        Files.write(file.toPath(), data);
    }

    /**
     * What a phone has and Robolectric's device lacks: a front camera, mounted storage and a
     * connected network.
     */
    static Activity setUpPhone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FileUtils.isDeviceSupported answers from this feature flag.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // With display rotation 0, CameraControllerImpl.getConfig turns this into
        // displayOrientation (360 - 270) % 360 = 90.
        front.orientation = 270;
        // Camera id 0 is the only camera, so CameraControllerImpl.getCamera's scan finds it as the
        // first front camera.
        ShadowCamera.addCameraInfo(0, front);
        // FileUtils.isStorageReady compares exactly against MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // FileUtils.isNetworkReady needs an active network whose isConnected is true, which the
        // last two arguments provide.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return activity;
    }

    static AlgorithmItem item(String cspuId) {
        AlgorithmItem item = new AlgorithmItem();
        item.cspuId = cspuId;
        item.renderParam = "{\"alpha\":0.8}";
        item.extra = new java.util.HashMap<>();
        item.extra.put("color", "red");
        return item;
    }

    /**
     * An NV21 frame: a light upper half over a dark lower half, without colour.
     */
    static byte[] frame(int width, int height) {
        // NV21 is a full luma plane of width*height bytes plus half as many interleaved chroma
        // bytes. For example, 640x480 takes 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Chroma bytes of 128 become u = v = 0 in captureBitmap, so each pixel is grey with r
            // = g = b = luma. That is 200 for the first half of the rows and 50 for the rest.
            nv21[i] = (byte) (i >= width * height ? 128 : i < width * height / 2 ? 200 : 50);
        }
        return nv21;
    }

    /**
     * Runs the main thread's posted work until the condition holds, for at most ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline; on timeout waitFor returns without throwing, so callers cannot
        // tell success from timeout.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper, such as LoadingController's callbacks.
            // Without this, listeners would never fire in the test.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so work posted just before the call counts on
            // the first pass.
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            // Gives the camera, loader and downloader threads time to progress between polls.
            Thread.sleep(10);
        }
    }

    /**
     * The caller's downloader: copies the URL into the folder on a thread of its own, 1 KB at a
     * time, and reports -16 when its task is cancelled.
     */
    static class ExampleDownloader implements AlgorithmDownloader {

        /**
         * Ids start at 1 and are unique within one downloader.
         */
        private final AtomicInteger lastId = new AtomicInteger();
        /**
         * Entries are added per task and only ever flipped to true by cancelTask.
         */
        private final Map<Integer, Boolean> cancelled = new ConcurrentHashMap<>();

        @Override
        public int startDownload(final String downloadUrl, final String localPath, final DownloadListener listener) {
            final int taskId = lastId.incrementAndGet();
            cancelled.put(taskId, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file is named after the last path segment of the url; for example, a url
                    // ending in algorithm/5.1 is saved as 5.1 inside localPath.
                    File file = new File(localPath, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
                    try {
                        InputStream in = new URL(downloadUrl).openStream();
                        // The whole body is read into memory first, so a cancel only takes effect
                        // during the chunked write loop below.
                        byte[] data = in.readAllBytes();
                        in.close();
                        OutputStream out = new FileOutputStream(file);
                        for (int done = 0; done < data.length; done += 1024) {
                            Thread.sleep(20);
                            // Checked once per chunk, after a 20 ms pause. A cancel deletes the
                            // partial file and reports -16 instead of completing.
                            if (cancelled.get(taskId)) {
                                out.close();
                                file.delete();
                                listener.onError(downloadUrl, -16, "cancelled");
                                return;
                            }
                            out.write(data, done, Math.min(1024, data.length - done));
                            // For 4096 bytes this reports 25, 50, 75 and 100. For 512 bytes the
                            // first chunk gives 1024*100/512 = 200, which is capped at 100. An
                            // empty body skips the loop, so it reports no progress and completes
                            // with an empty file.
                            listener.onProgress(Math.min(100, (done + 1024) * 100 / data.length));
                        }
                        out.close();
                        listener.onComplete(downloadUrl, file.getAbsolutePath());
                    } catch (Exception e) {
                        file.delete();
                        listener.onError(downloadUrl, -1, String.valueOf(e));
                    }
                }
            }).start();
            return taskId;
        }

        @Override
        public void cancelTask(int taskId) {
            // An unknown id just adds a true entry; no task reads it.
            cancelled.put(taskId, true);
        }
    }
}
