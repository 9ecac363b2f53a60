/*
 * Base class that gives each test class one gateway, started in @BeforeClass on a catalogue for
 * the beauty business and stopped in @AfterClass, plus helpers that drive MirrorCameraManager. The
 * catalogue, the gateway and the mtop.gateway property are static and shared by all of a
 * subclass's tests. The helpers build on one another: init installs a downloader and waits for the
 * first event, recordWithoutFile runs init and deletes the file, and installAlgorithm downloads it
 * again. Recorder turns listener calls into strings that tests compare.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;

import com.taobao.magicmirror.data.model.CacheDataModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gateway.MtopGateway;

/**
 * What the tests share: a gateway on the example's catalogue for each test class, the phone, and
 * the calls that the listeners hear.
 */
public abstract class TestApp {

    static File catalogue;
    static MtopGateway gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        catalogue = MirrorExample.makeCatalogue("beauty");
        gateway = MtopGateway.start(catalogue);
        // MtopClient reads this property on every request, so all requests go to this gateway.
        System.setProperty("mtop.gateway", gateway.url());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /**
     * The address of a gateway that has stopped: connections are refused.
     */
    static String downGatewayUrl() throws Exception {
        MtopGateway down = MtopGateway.start(catalogue);
        down.stop();
        return down.url();
    }

    static Recorder init(String businessType) throws Exception {
        return init(MirrorExample.setUpPhone(), businessType, null);
    }

    /**
     * Runs init and waits for the first state or stage.
     */
    static Recorder init(Activity activity, String businessType, CameraOptions options) throws Exception {
        final Recorder recorder = new Recorder();
        // A new downloader on each call undoes any test that cleared it.
        DownloaderHolder.getInstance().downloader = new MirrorExample.ExampleDownloader();
        MirrorCameraManager.getInstance().setBusinessType(businessType);
        MirrorCameraManager.getInstance().init(activity, recorder, options);
        // Returns after the first event; later events may still be added to recorder.
        MirrorExample.waitFor(() -> !recorder.events.isEmpty());
        return recorder;
    }

    static Recorder recorder() {
        // The cast holds only while init's listener is a Recorder; after reset getInitListener is
        // null.
        return (Recorder) MirrorCameraManager.getInstance().getInitListener();
    }

    /**
     * The algorithm record after init, its file not on disk; the listener has heard nothing yet.
     */
    static CacheDataModel recordWithoutFile() throws Exception {
        init("beauty");
        CacheDataModel record = DataManager.getInstance().getAlgorithmCache();
        FileUtils.deleteFile(record.filePath);
        // Both lists are cleared so callers see only events caused by their own calls.
        recorder().events.clear();
        recorder().offMain.clear();
        return record;
    }

    static CacheDataModel installAlgorithm() throws Exception {
        CacheDataModel record = recordWithoutFile();
        final Recorder recorder = recorder();
        MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
        MirrorExample.waitFor(() -> recorder.events.contains("stage 4") && recorder.events.contains("flag true"));
        recorder.events.clear();
        return record;
    }

    /**
     * Each call as text, such as "stage 2" or "flag true"; offMain keeps those heard off the main
     * thread.
     */
    static class Recorder implements InitListener, ValueListener, LifecycleListener {

        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> offMain = new CopyOnWriteArrayList<>();

        private void hear(String event) {
            // A thread without a looper has myLooper null, so it also counts as off main.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMain.add(event);
            }
            events.add(event);
        }

        @Override
        public void onStateChanged(int state) {
            hear("state " + state);
        }

        @Override
        public boolean onStageReached(int stage) {
            hear("stage " + stage);
            return true;
        }

        @Override
        public void notifyText(String value) {
            hear("text " + value);
        }

        @Override
        public void notifyCount(String value, int count) {
            hear("count " + count);
        }

        @Override
        public void notifyFlag(String value, boolean flag) {
            hear("flag " + flag);
        }

        @Override
        public void onStart() {
            hear("start");
        }

        @Override
        public void onFinish() {
            hear("finish");
        }
    }
}
