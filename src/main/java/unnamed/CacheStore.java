/*
 * Keeps serializable records and downloads the files they name. read looks in the in-memory map
 * first and only on a miss deserializes the record's file, caching what it finds. write updates
 * the map first and then the file. Keys are algorithm, material_ plus cspuId, and file_ plus src.
 * loadFile runs on a cached thread pool and reports to its listener from that pool thread. release
 * interrupts running loads and replaces the pool.
 */
package unnamed;

import com.taobao.magicmirror.data.model.CacheDataModel;
import com.taobao.magicmirror.data.model.CacheFileModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records that survive a restart of the app, each kept in a file under StoragePaths, and the
 * downloads of the files they name. A record read once is kept in memory, and the same object is
 * handed back on each get, so callers may update it in place.
 */
public class CacheStore {

    /**
     * Concurrent because loadFile's pool threads and callers use the store at once. A
     * ConcurrentHashMap rejects null values, so write must not be given a null record.
     */
    private final Map<String, Serializable> records = new ConcurrentHashMap<>();
    /**
     * Not final, because release swaps in a new pool.
     */
    private ExecutorService loader = Executors.newCachedThreadPool();

    public static CacheStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public CacheDataModel getAlgorithmCache() {
        return (CacheDataModel) read("algorithm");
    }

    public void saveAlgorithmCache(CacheDataModel model) {
        write("algorithm", model);
    }

    /**
     * Glasses are kept with the materials under their cspuId, so getMaterialCache finds both.
     */
    public CacheDataModel getMaterialCache(String cspuId) {
        return (CacheDataModel) read("material_" + cspuId);
    }

    public void putMaterialCache(String cspuId, CacheDataModel model) {
        write("material_" + cspuId, model);
    }

    public void putGlassesCache(String cspuId, CacheDataModel model) {
        // Glasses and materials share one key, so a later material for the same cspuId replaces
        // the glasses record, and the other way round.
        putMaterialCache(cspuId, model);
    }

    public CacheFileModel getFileCache(String src) {
        return (CacheFileModel) read("file_" + src);
    }

    public void putFileCache(String src, CacheFileModel model) {
        write("file_" + src, model);
    }

    /**
     * Off the caller's thread, downloads src to dest, or reuses dest when it is there. When src is
     * the model's own src, the file must match the model's md5.
     */
    public synchronized void loadFile(final String src, final String dest, final FileLoadListener listener, final CacheDataModel model) {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // An existing dest skips the download altogether; a failed download is never
                // retried within this task.
                boolean loaded = FileUtils.fileExists(dest) || download(src, dest);
                // Only a file whose src is the model's own src is checked. A background image with
                // a different src is accepted without an MD5 check.
                if (loaded && model != null && FileHelper.isEqual(src, model.src)) {
                    loaded = FileUtils.verifyMd5(model.md5, dest);
                }
                if (loaded) {
                    // Both outcomes are reported on the pool thread, not the main thread.
                    listener.onLoadSuccess(src, dest);
                } else {
                    listener.onLoadFailed(src);
                }
            }
        });
    }

    /**
     * Stops the loads still running; they report a failure.
     */
    public synchronized void release() {
        // shutdownNow interrupts running loads. download notices the interrupt between 16 KB
        // chunks and returns false, so those loads report onLoadFailed.
        loader.shutdownNow();
        // A fresh pool, so loadFile keeps working after a release.
        loader = Executors.newCachedThreadPool();
    }

    private boolean download(String src, String dest) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            // Any status other than 200 counts as a failed download.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
                byte[] buffer = new byte[16384];
                int len;
                // Stops early when interrupted; the bytes already written stay in dest.
                while ((len = in.read(buffer)) > -1 && !Thread.currentThread().isInterrupted()) {
                    out.write(buffer, 0, len);
                }
            }
            // An interrupt turns even a fully written file into a failure.
            return !Thread.currentThread().isInterrupted();
        } catch (Throwable e) {
            return false;
        }
    }

    private Serializable read(String key) {
        Serializable record = records.get(key);
        // Only a miss in memory touches the disk, so later gets return the same object that
        // callers may have changed in place.
        if (record == null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(recordFile(key)))) {
                record = (Serializable) in.readObject();
                records.put(key, record);
            } catch (Throwable e) {
                // A missing or unreadable file gives null and caches nothing, so the next read
                // tries the disk again.
                return null;
            }
        }
        return record;
    }

    private void write(String key, Serializable record) {
        // Memory is updated even when the disk write then fails, so the record is visible for the
        // rest of this run but lost on restart.
        records.put(key, record);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(recordFile(key)))) {
            out.writeObject(record);
        } catch (Throwable e) {
            Logger.e("CacheStore", "write " + key + " : " + e);
        }
    }

    /**
     * The file name is the key's hashCode, as with the downloaded files.
     */
    private static File recordFile(String key) {
        // The file name is the key's decimal hashCode, which can carry a minus sign.
        return new File(StoragePaths.joinDirectory(StoragePaths.getInstance().basePath, "cache_data") + key.hashCode());
    }

    /**
     * The holder class is initialised only on the first getInstance, which the JVM does once and
     * thread-safely.
     */
    static class InstanceHolder {
        public static final CacheStore INSTANCE = new CacheStore();

        private InstanceHolder() {

        }
    }
}
