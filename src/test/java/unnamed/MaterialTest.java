/*
 * Checks that setData turns try-on items into RenderModels on the preview, with downloaded files,
 * extras, render parameters and glasses backgrounds, and that failures reach the init listener.
 * Before each test the algorithm is installed and a fresh preview attached, so the preview already
 * holds an algorithm path. The setData helper clears preview.renderModels and polls until it is
 * set again, because the models arrive asynchronously.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.taobao.magicmirror.data.model.CacheDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Try-on materials onto the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialTest extends TestApp {

    private CacheDataModel algorithm;
    private CameraPreview preview;

    @Before
    public void installAlgorithmAndPreview() throws Exception {
        algorithm = installAlgorithm();
        Activity activity = MirrorExample.setUpPhone();
        MirrorCameraManager.getInstance().setPreviewView(activity, new GLSurfaceView(activity));
        preview = MirrorCameraManager.getInstance().getPreview();
    }

    private List<RenderModel> setData(String... ids) throws Exception {
        List<AlgorithmItem> items = new ArrayList<>();
        for (String id : ids) {
            items.add(MirrorExample.item(id));
        }
        // Cleared first so the wait below ends only on the new list, not on one left by an earlier
        // call.
        preview.renderModels = null;
        MirrorCameraManager.getInstance().setData(items);
        MirrorExample.waitFor(() -> preview.renderModels != null);
        return preview.renderModels;
    }

    @Test
    public void materialsAndGlassesReachThePreview() throws Exception {
        List<RenderModel> models = setData("lipstick", "sunglasses");
        assertEquals(2, models.size());
        RenderModel lipstick = models.get(0);
        RenderModel sunglasses = models.get(1);
        assertEquals(1, lipstick.type);
        assertTrue(FileUtils.verifyMd5(lipstick.extra.get("md5"), lipstick.filePath));
        assertTrue(lipstick.filePath.startsWith(StoragePaths.getInstance().getModelDir()));
        assertEquals("red", lipstick.extra.get("color"));
        // renderParam arrives as JSON text and is compared as written; a lipstick has no
        // background file.
        assertEquals("{\"alpha\":0.8}", lipstick.renderParam);
        assertNull(lipstick.backgroundFilePath);
        assertEquals(2, sunglasses.type);
        assertTrue(FileUtils.verifyMd5(sunglasses.extra.get("md5"), sunglasses.filePath));
        // For type 2 the background is downloaded to a local file rather than left as a URL.
        assertTrue(new File(sunglasses.backgroundFilePath).isFile());
        assertEquals(1, preview.algorithmType);
        assertEquals(algorithm.filePath, preview.algorithmPath);
        assertTrue(MirrorCameraManager.getInstance().hasData());

        preview.renderModels = null;
        // persistData hands the same two models back to the preview.
        MirrorCameraManager.getInstance().persistData();
        MirrorExample.waitFor(() -> preview.renderModels != null);
        assertEquals(2, preview.renderModels.size());

        // An empty id list gives an empty model list, not null.
        assertTrue(setData().isEmpty());
    }

    @Test
    public void gatewayDownFallsBackToCachedMaterials() throws Exception {
        setData("lipstick");
        Recorder recorder = recorder();
        System.setProperty("mtop.gateway", downGatewayUrl());
        try {
            // With the gateway down, lipstick still resolves from what the first setData cached,
            // color included.
            List<RenderModel> models = setData("lipstick");
            assertEquals(1, models.size());
            assertEquals("red", models.get(0).extra.get("color"));

            // An id that was never fetched has nothing cached, so only state -6 is heard.
            MirrorCameraManager.getInstance().setData(asList(MirrorExample.item("unknown")));
            MirrorExample.waitFor(() -> recorder.events.contains("state -6"));
            assertEquals(asList("state -6"), recorder.events);
        } finally {
            System.setProperty("mtop.gateway", gateway.url());
        }

        recorder.events.clear();
        // loadCacheFiles with empty inputs also reports state -6.
        DataManager.getInstance().loadCacheFiles(new ArrayList<CacheDataModel>(), new HashMap<String, AlgorithmItem>());
        MirrorExample.waitFor(() -> recorder.events.contains("state -6"));
        assertEquals(asList("state -6"), recorder.events);
    }

    @Test
    public void noAlgorithmFileIsReported() throws Exception {
        Recorder recorder = recorder();
        // With the installed algorithm file deleted, setData reports state -2.
        FileUtils.deleteFile(algorithm.filePath);
        MirrorCameraManager.getInstance().setData(asList(MirrorExample.item("lipstick")));
        MirrorExample.waitFor(() -> recorder.events.contains("state -2"));
        assertEquals(asList("state -2"), recorder.events);
    }
}
