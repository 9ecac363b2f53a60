/*
 * Tests init and checkSupport end to end against the class's gateway, then the static parse
 * methods of the three request types on the gateway's real answers. Each init goes through
 * TestApp.init, which waits only for the first event, so every assertion compares that single
 * event. The catalogue and the mtop.gateway property are changed inside try blocks and put back in
 * finally, because every test in the class shares them.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.taobao.magicmirror.data.model.CacheDataModel;
import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Init and checkSupport against the gateway, and the parse rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest extends TestApp {

    @Test
    public void initAsksForDownloadThenFindsCurrentFileThenAnUpdate() throws Exception {
        Recorder first = init("beauty");
        // Init's first toast must carry exactly this text.
        assertEquals("\u52a0\u8f7d\u4e2d...", ShadowToast.getTextOfLatestToast());
        // With no file on disk init stops at stage 2, and offMain stays empty, so it was heard on
        // the main thread.
        assertEquals(asList("stage 2"), first.events);
        assertTrue(first.offMain.isEmpty());
        CacheDataModel record = CacheStore.getInstance().getAlgorithmCache();
        // CacheStore returns the very object held in ObjectCache under the algorithm key.
        assertSame(record, ObjectCache.getInstance().get(CacheKeys.algorithmKey()));
        File served = new File(catalogue, "algorithm/5.1");
        assertEquals("5.1", record.algorithmVersion);
        // The record's src points at the gateway's files path for the served version, and its MD5
        // matches the served bytes.
        assertEquals(gateway.url() + "/files/algorithm/5.1", record.src);
        assertTrue(FileUtils.verifyMd5(record.md5, served.getPath()));
        assertTrue(record.filePath.startsWith(StoragePaths.getInstance().getAlgorithmDir()));

        // Copying the served file into place lets the next init reach stage 4 without a download.
        Files.copy(served.toPath(), new File(record.filePath).toPath());
        assertEquals(asList("stage 4"), init("beauty").events);

        // A second file named 5.10 in the catalogue makes init report stage 3; it is deleted in
        // finally so other tests see only 5.1.
        MirrorExample.writeRandom(new File(catalogue, "algorithm/5.10"), 2048);
        try {
            assertEquals(asList("stage 3"), init("beauty").events);
        } finally {
            new File(catalogue, "algorithm/5.10").delete();
        }
    }

    @Test
    public void unlistedBusinessOrNoFrontCameraIsUnsupported() throws Exception {
        assertEquals(asList("state -1"), init("sports").events);
        Activity phone = MirrorExample.setUpPhone();
        // With the front-camera feature off, init reports state -1 even for a listed business.
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        assertEquals(asList("state -1"), init(phone, "beauty", null).events);
    }

    @Test
    public void gatewayDownWithoutFileIsANetworkFailure() throws Exception {
        // The stopped gateway refuses every connection, and with no file installed init reports
        // state -5; MtopClient reads the property on each request, so it must be restored.
        System.setProperty("mtop.gateway", downGatewayUrl());
        try {
            assertEquals(asList("state -5"), init("beauty").events);
        } finally {
            System.setProperty("mtop.gateway", gateway.url());
        }

        // The gateway fails the version request, on a file it can't read as a version, after
        // support has passed: loading is hidden too.
        File notAVersion = new File(catalogue, "algorithm/notes");
        MirrorExample.writeRandom(notAVersion, 16);
        try {
            assertEquals(asList("state -5"), init("beauty").events);
            // Draining the main looper lets the toast cancel run before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        } finally {
            notAVersion.delete();
        }
    }

    @Test
    public void checkSupportFinishesOnlyForAListedBusiness() throws Exception {
        // Finish comes only for a listed business with the gateway up; an unlisted business or a
        // down gateway gives start.
        assertEquals(asList("finish"), checkSupport("beauty"));
        assertEquals(asList("start"), checkSupport("sports"));
        System.setProperty("mtop.gateway", downGatewayUrl());
        try {
            assertEquals(asList("start"), checkSupport("beauty"));
        } finally {
            System.setProperty("mtop.gateway", gateway.url());
        }
    }

    private static List<String> checkSupport(String businessType) throws Exception {
        final Recorder recorder = new Recorder();
        MirrorCameraManager.getInstance().setBusinessType(businessType);
        MirrorCameraManager.getInstance().checkSupport(MirrorExample.setUpPhone(), recorder);
        // Returns the live list once the first event arrives.
        MirrorExample.waitFor(() -> !recorder.events.isEmpty());
        return recorder.events;
    }

    @Test
    public void parseRulesReadTheGatewayAnswers() throws Exception {
        assertTrue(SupportRequest.parseSupportResult(answer(new SupportRequest("beauty"), null)));
        assertFalse(SupportRequest.parseSupportResult(answer(new SupportRequest("sports"), null)));

        AlgorithmData algorithm = AlgorithmVersionRequest.parseAlgorithmData(answer(new AlgorithmVersionRequest(), null));
        assertEquals("5.1", algorithm.version);
        assertTrue(FileUtils.verifyMd5(algorithm.md5, new File(catalogue, "algorithm/5.1").getPath()));
        MagicMirrorResponse bad = new MagicMirrorResponse();
        bad.setData(new HashMap<String, Object>());
        // Neither an empty data map nor a data entry that is not JSON throws; both parse to null.
        assertNull(AlgorithmVersionRequest.parseAlgorithmData(bad));
        bad.getData().put("data", "not json");
        assertNull(AlgorithmVersionRequest.parseAlgorithmData(bad));

        List<CacheDataModel> materials = MaterialInfoRequest.parseMaterialResponse(answer(new MaterialInfoRequest(), "[lipstick,sunglasses,unknown]"));
        // Of the three ids the unknown one is dropped, and the rest keep their order.
        assertEquals(2, materials.size());
        CacheDataModel lipstick = materials.get(0);
        CacheDataModel sunglasses = materials.get(1);
        assertEquals("lipstick", lipstick.cspuId);
        assertEquals(1, lipstick.type);
        // A material's filePath is the model folder followed by the hash code of its src, and its
        // md5 is taken from extra.
        assertEquals(StoragePaths.getInstance().getModelDir() + lipstick.src.hashCode(), lipstick.filePath);
        assertEquals(lipstick.extra.get("md5"), lipstick.md5);
        assertTrue(FileUtils.verifyMd5(lipstick.md5, new File(catalogue, "materials/lipstick").getPath()));
        assertEquals(2, sunglasses.type);
        // Glasses carry the gateway URL of their background image in extra under glassBgImage.
        assertEquals(gateway.url() + "/files/materials/sunglasses.bg", sunglasses.extra.get("glassBgImage"));
        // A list with no known id parses to null, not to an empty list.
        assertNull(MaterialInfoRequest.parseMaterialResponse(answer(new MaterialInfoRequest(), "[unknown]")));
    }

    /**
     * The gateway's answer to one request, as the request's callback gets it.
     */
    private static MagicMirrorResponse answer(BaseRequest request, String ids) throws Exception {
        final List<MagicMirrorResponse> answers = new ArrayList<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int requestType, MagicMirrorResponse response) {
                answers.add(response);
            }

            @Override
            public void onError(int requestType, MagicMirrorResponse response) {
                answers.add(response);
            }
        };
        // Each request type has its own send method; the algorithm request is sent with version
        // 5.0.
        if (request instanceof SupportRequest) {
            ((SupportRequest) request).requestSupport(callback);
        } else if (request instanceof AlgorithmVersionRequest) {
            ((AlgorithmVersionRequest) request).requestAlgorithm("5.0", callback);
        } else {
            ((MaterialInfoRequest) request).requestMaterialInfo(ids, callback);
        }
        // Both callbacks add to the list, so an error answer is returned as well.
        MirrorExample.waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
