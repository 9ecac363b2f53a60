/*
 * Deletes the served algorithm, writes a random file at the path derived from the record's src
 * hash, and saves that record with no md5. Init must still reach stage 4 using the stored record
 * alone.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.taobao.magicmirror.data.model.CacheDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Init offline, in a JVM of its own so that only the stored record knows the installed file.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineInitTest extends TestApp {

    @Test
    public void initWithoutAlgorithmDataUsesTheStoredRecord() throws Exception {
        // With this file gone the gateway has no algorithm version to report.
        new File(catalogue, "algorithm/5.1").delete();
        CacheDataModel record = new CacheDataModel();
        record.src = gateway.url() + "/files/algorithm/5.1";
        record.algorithmVersion = "5.1";
        record.filePath = StoragePaths.getInstance().getAlgorithmDir() + record.src.hashCode();
        MirrorExample.writeRandom(new File(record.filePath), 2048);
        CacheStore.getInstance().saveAlgorithmCache(record);
        assertEquals(asList("stage 4"), init("beauty").events);
    }
}
