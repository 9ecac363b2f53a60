/*
 * Exercises the algorithm-file download, cancel and sync-folder install through
 * MirrorCameraManager against the class's gateway. Each test starts from recordWithoutFile, so the
 * record exists, its file is gone and the recorder is empty. Failures come from corrupting or
 * deleting the served catalogue file, which is restored in finally so later tests in the class see
 * the original.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.magicmirror.data.model.CacheDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The algorithm file downloaded, cancelled, or installed from the sync folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmFileTest extends TestApp {

    @Test
    public void downloadInstallsTheCheckedFile() throws Exception {
        final CacheDataModel record = recordWithoutFile();
        final Recorder recorder = recorder();
        MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
        // Both events are awaited because the assertions below need the download to have finished.
        MirrorExample.waitFor(() -> recorder.events.contains("stage 4") && recorder.events.contains("flag true"));
        assertTrue(recorder.events.contains("text " + record.src));
        assertTrue(recorder.events.contains("count 100"));
        // Only stage 4 may be heard off the main thread; text, count and flag must all arrive on
        // the main looper.
        assertEquals(Arrays.asList("stage 4"), recorder.offMain);
        assertTrue(FileUtils.fileExists(record.filePath));
        assertTrue(FileUtils.verifyMd5(record.md5, record.filePath));
        assertTrue(DataManager.cacheReady.get());
    }

    @Test
    public void badFileFailedDownloadOrNoDownloaderIsReported() throws Exception {
        final CacheDataModel record = recordWithoutFile();
        final Recorder recorder = recorder();
        File served = new File(catalogue, "algorithm/5.1");
        byte[] original = Files.readAllBytes(served.toPath());
        // Random bytes of the same length keep the size but fail the MD5 check, so the download
        // must be rejected.
        MirrorExample.writeRandom(served, original.length);
        try {
            MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
            MirrorExample.waitFor(() -> recorder.events.contains("state -2"));
            assertTrue(recorder.events.contains("state -2"));
            assertFalse(FileUtils.fileExists(record.filePath));

            recorder.events.clear();
            served.delete();
            MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
            MirrorExample.waitFor(() -> recorder.events.contains("state -2"));
        } finally {
            Files.write(served.toPath(), original);
        }
        // Events were cleared before the second round, so the flag false and state -2 checked here
        // come from the download of the deleted file.
        assertTrue(recorder.events.contains("flag false"));
        assertTrue(recorder.events.contains("state -2"));

        recorder.events.clear();
        // Clearing the downloader does not carry over, because TestApp.init installs a new one on
        // every call.
        DownloaderHolder.getInstance().downloader = null;
        MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
        MirrorExample.waitFor(() -> recorder.events.contains("state -2"));
        assertTrue(recorder.events.contains("state -2"));
    }

    @Test
    public void cancelReportsAtOnceAndLeavesNoFile() throws Exception {
        final CacheDataModel record = recordWithoutFile();
        final Recorder recorder = recorder();
        MirrorCameraManager.getInstance().downloadAlgorithm(recorder);
        MirrorCameraManager.getInstance().cancelDownload();
        // Cancellation is heard synchronously: state -7 is already the first event when
        // cancelDownload returns, before any wait.
        assertEquals("state -7", recorder.events.get(0));
        MirrorExample.waitFor(() -> recorder.events.contains("flag false"));
        assertTrue(recorder.events.contains("flag false"));
        assertFalse(FileUtils.fileExists(record.filePath));
        assertFalse(new File(StoragePaths.getInstance().getAlgorithmDir(), "5.1").exists());
    }

    @Test
    public void updateInstallsOnlyAMatchingFileFromTheSyncFolder() throws Exception {
        final CacheDataModel record = recordWithoutFile();
        final Recorder recorder = recorder();
        File synced = new File(StorageUtils.getDirectory(MirrorCameraManager.getInstance().getContext(), "sync"), "5.1");
        // With no sync file, update returns true, and after the main looper drains no event has
        // been heard.
        assertTrue(MirrorCameraManager.getInstance().updateAlgorithmFile());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.isEmpty());

        // A 2000-byte random file fails the MD5 check, so no file is installed and state -2 is
        // reported.
        MirrorExample.writeRandom(synced, 2000);
        assertTrue(MirrorCameraManager.getInstance().updateAlgorithmFile());
        MirrorExample.waitFor(() -> recorder.events.contains("state -2"));
        assertTrue(recorder.events.contains("state -2"));
        assertFalse(FileUtils.fileExists(record.filePath));

        Files.copy(new File(catalogue, "algorithm/5.1").toPath(), synced.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A correct copy installs at once: update returns false and stage 4 is already heard, with
        // no wait.
        assertFalse(MirrorCameraManager.getInstance().updateAlgorithmFile());
        assertTrue(recorder.events.contains("stage 4"));
        assertTrue(FileUtils.verifyMd5(record.md5, record.filePath));
    }
}
