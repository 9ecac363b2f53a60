/*
 * Coordinates one shared camera session: a preview drawn into a GLSurfaceView, a camera opened on
 * its own callback thread, and an algorithm file. That file is either downloaded or copied from a
 * sync directory into the cache path, then MD5-checked and announced through
 * DataManager.onCacheReady. init copies the options, keeps the application context and starts the
 * algorithm load on a background thread. startCameraThread opens the camera only if setPreviewView
 * has already created a preview; restartPreview, stopCamera and reset act on that session later.
 * Failures surface as numeric codes through LoadingController.notifyError or
 * InitListener.onStateChanged, and shared fields are accessed without locking.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.taobao.magicmirror.data.model.CacheDataModel;
import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

public class MirrorCameraManager {

    //business type;
    private String businessType = "";

    /**
     * Items handed to DataManager.loadMaterials. The caller's list object itself is kept, so
     * reset's clear also empties the caller's list.
     */
    private List<AlgorithmItem> datas = null;

    /**
     * Set by init to the application context, or by setPreviewView only while still null. reset
     * clears it, and CameraOptions reads it through getContext.
     */
    private Context context;

    /**
     * Synchronized lazy creation yields a single shared instance even when first called from
     * several threads.
     */
    public static synchronized MirrorCameraManager getInstance() {
        if (instance == null) {
            instance = new MirrorCameraManager();
        }
        return instance;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }


    private static MirrorCameraManager instance;

    private CameraOptions options;

    private CameraPreview preview;
    private CameraController cameraController;

    private InitListener initListener;

    /**
     * Id returned by the most recent startDownload; cancelDownload cancels only this task.
     */
    private int compareTaskId;
    private HandlerThread callbackThread;
    /**
     * Created on callbackThread inside onLooperPrepared, so work posted to it runs on that thread.
     * It stays null if no preview existed or no camera was obtained.
     */
    private Handler callbackHandler;

    /**
     * Either argument being null makes this a no-op. Each call builds a fresh CameraPreview, and a
     * cached algorithm file is applied only if it already exists on disk.
     */
    public void setPreviewView(Context context, GLSurfaceView view) {
        if (context == null || view == null) {
            return;
        }
        if (this.context == null) {
            this.context = context;
        }
        preview = new CameraPreview(this.context);
        preview.setView(view);
        CacheDataModel algoData = DataManager.getInstance().getAlgorithmCache();
        if (algoData != null) {
            if (FileUtils.fileExists(algoData.filePath)) {
                preview.setAlgorithm(1, algoData.filePath);
            }
        }
    }

    public void startCameraThread() {
        // onLooperPrepared runs on the new thread before it starts looping, so the camera is
        // opened and the Handler is bound there.
        callbackThread = new HandlerThread("camera callback") {
            @Override
            protected void onLooperPrepared() {
                if (preview != null) {
                    CameraController cm = getCameraController();
                    Camera camera = cm.getCamera();
                    // A null camera is reported to initListener as -4 and no handler is created,
                    // so restartPreview then runs inline.
                    if (camera == null) {
                        if (initListener != null) {
                            initListener.onStateChanged(-4);
                        }
                        return;
                    }
                    // Falls back to defaults when init was never called, so chooseResolution still
                    // has options to fill.
                    if (options == null) {
                        options = new CameraOptions();
                    }
                    if (preview != null) {
                        options.chooseResolution(camera);
                        preview.open(camera, cm.getCameraConfig(context));
                        callbackHandler = new Handler();
                    }
                }
            }
        };
        callbackThread.start();
    }

    /**
     * Stops preview and releases CacheStore but keeps the controller and preview objects; reset
     * discards those.
     */
    public void stopCamera() {
        CameraController cm = getCameraController();
        cm.stopPreview();
        CacheStore.getInstance().release();
        if (callbackThread != null) {
            // quitSafely, available from API 18, lets messages already due run before the looper
            // stops; older versions drop pending messages through quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                callbackThread.quitSafely();
            } else {
                callbackThread.quit();
            }
        }
        callbackThread = null;
        // Without a handler, a later restartPreview configures the camera on the calling thread.
        callbackHandler = null;
    }

    /**
     * Drops controller, preview, data, context and listener, so the next use creates new ones. It
     * does not stop callbackThread, which stopCamera handles.
     */
    public void reset() {
        if (cameraController != null) {
            cameraController.stopPreview();
            cameraController = null;
        }
        if (preview != null) {
            preview.release();
            preview = null;
        }
        if (datas != null) {
            datas.clear();
            datas = null;
        }
        context = null;
        initListener = null;

    }

    public Context getContext() {
        return context;
    }

    public CameraPreview getPreview() {
        return this.preview;
    }

    public void setData(List<AlgorithmItem> model) {
        datas = model;
        DataManager.getInstance().loadMaterials(datas);
    }

    /**
     * False for both a null and an empty list.
     */
    public boolean hasData() {
        return (datas != null && datas.size() > 0);
    }

    /**
     * Re-sends the current list, which is null after reset.
     */
    public void persistData() {
        DataManager.getInstance().loadMaterials(datas);
    }

    public void init(Activity activity, InitListener onInitListener) {
        init(activity, onInitListener, null);
    }

    /**
     * opt is copied, so later changes to it do not reach the camera, and the copy has autoSize
     * off; a null opt gives defaults with autoSize on. The application context is kept rather than
     * the activity.
     */
    public void init(Activity activity, InitListener onInitListener, CameraOptions opt) {
        options = opt == null ? new CameraOptions() : new CameraOptions(opt);
        initListener = onInitListener;
        context = activity.getApplicationContext();
        loadAlgorithm();

    }

    /**
     * The new thread reads context and businessType when it runs, so setBusinessType should be
     * called before init to apply to this load.
     */
    private void loadAlgorithm() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                DataManager.getInstance().loadAlgorithm(context, businessType);
            }
        })).start();
    }

    public InitListener getInitListener() {
        return initListener;
    }


    /**
     * Returns true on failure and false on success. It installs a file previously placed in the
     * "sync" directory instead of downloading. No error is sent when that file is missing. A copy
     * that fails is removed and reported as -2.
     */
    public boolean updateAlgorithmFile() {
        // Starts as the failure value, so every early exit returns true.
        boolean failed = true;
        final CacheDataModel algorithmDataModel = DataManager.getInstance().getAlgorithmCache();
        if (algorithmDataModel == null || getInstance().getContext() == null) {
            LoadingController.getInstance().notifyError(-2);
            return failed;
        }

        // The old cache file is removed first, so any failure below leaves no file at the cache
        // path.
        if (FileUtils.fileExists(algorithmDataModel.filePath)) {
            FileUtils.deleteFile(algorithmDataModel.filePath);
        }

        try {
            // Directory creation is best effort; if it fails, the copy below cannot open its
            // output and the catch reports -2.
            if (!FileHelper.isParentDirReady(algorithmDataModel.filePath)) {
                File currentFile = new File(algorithmDataModel.filePath).getParentFile();
                if (!currentFile.isDirectory()) {
                    currentFile.mkdirs();
                }
            }
        } catch (Throwable e) {
        }
        try {
            URL url = new URL(algorithmDataModel.src);
            String path = url.getPath();
            // The name keeps its leading slash, so a URL path /a/b/m.bin gives /m.bin.
            int lastSlash = path.lastIndexOf("/");
            String fileName = path;
            if (lastSlash > -1) {
                fileName = path.substring(lastSlash);
            }
            String filePath = StorageUtils.getDirectory(context, "sync");
            if (!filePath.endsWith("/")) {
                filePath += "/";
            }
            File syncFile = new File(filePath + fileName);
            // Files of 1000 bytes or fewer are ignored. A sync file that is the cache file itself
            // is skipped, because opening the output stream would truncate it before it is read.
            if (syncFile.exists() && syncFile.length() > 1000 && !syncFile.getAbsolutePath().equals(algorithmDataModel.filePath)) {
                byte[] buffData = new byte[16384];
                try (BufferedOutputStream dstFile = new BufferedOutputStream(new FileOutputStream(algorithmDataModel.filePath));
                     BufferedInputStream srcFile = new BufferedInputStream(new FileInputStream(syncFile))) {
                    int len = 0;
                    // read returns -1 only at end of stream, and each chunk of up to 16384 bytes
                    // is written with its actual length.
                    while ((len = srcFile.read(buffData)) > -1) {
                        dstFile.write(buffData, 0, len);
                    }
                    dstFile.flush();
                }

                // The copy counts only if its MD5 matches the cache entry.
                boolean isFileOK = FileUtils.verifyMd5(algorithmDataModel.md5, algorithmDataModel.filePath);
                if (!isFileOK) {
                    FileUtils.deleteFile(algorithmDataModel.filePath);
                    LoadingController.getInstance().notifyError(-2);
                    return failed;
                }
                DataManager.getInstance().onCacheReady();
                failed = false;

            }

        } catch (Throwable e) {
            // Any exception, including a malformed src URL, deletes the partial cache file,
            // reports -2 and leaves the result true.
            FileUtils.deleteFile(algorithmDataModel.filePath);
            LoadingController.getInstance().notifyError(-2);
        }
        return failed;
    }


    public CameraOptions getOptions() {
        return this.options;
    }

    /**
     * Keeps only width, height and autoSize. Offsets, margins, rotation and image adjustments
     * return to 0, and enabled becomes true.
     */
    public void resetOptions() {
        CameraOptions option = new CameraOptions();
        option.width = options.width;
        option.height = options.height;
        option.autoSize = options.autoSize;
        options = option;
    }

    /**
     * Asynchronous: this returns once the download starts. Progress and result reach stateListener
     * through LoadingController.post. A missing cache entry, context or downloader gives -2.
     */
    public void downloadAlgorithm(final ValueListener stateListener) {
        final CacheDataModel algorithmDataModel = DataManager.getInstance().getAlgorithmCache();
        if (algorithmDataModel == null || getInstance().getContext() == null) {
            LoadingController.getInstance().notifyError(-2);
            return;
        }
        // The first update gives the listener the source URL before the download begins.
        LoadingController.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.notifyText(algorithmDataModel.src);
                }
            }
        });
        if (FileUtils.fileExists(algorithmDataModel.filePath)) {
            FileUtils.deleteFile(algorithmDataModel.filePath);
        }
        try {
            if (!FileHelper.isParentDirReady(algorithmDataModel.filePath)) {
                File currentFile = new File(algorithmDataModel.filePath).getParentFile();
                if (!currentFile.isDirectory()) {
                    currentFile.mkdirs();
                }
            }
        } catch (Throwable e) {
        }
        // Downloads need an AlgorithmDownloader set in DownloaderHolder; without one, the request
        // ends with notifyError(-2).
        if (DownloaderHolder.getInstance().downloader != null) {
            // The downloader writes into the algorithm directory, not the cache path, so
            // onComplete copies its output over when the paths differ.
            compareTaskId = DownloaderHolder.getInstance().downloader.startDownload(algorithmDataModel.src, StoragePaths.getInstance().getAlgorithmDir(), new DownloadListener() {

                // Set only by handleCancel. A later onComplete then deletes both files and returns
                // without notifying anyone.
                boolean cancelled = false;

                @Override
                public void onProgress(final int progress) {
                    LoadingController.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (stateListener != null) {
                                stateListener.notifyCount(algorithmDataModel.src, progress);
                            }
                        }
                    });
                }

                @Override
                public void onError(String url, int errorCode, String msg) {
                    switch (errorCode) {
                        // Only -16 is treated as cancellation. Other error codes are failures.
                        case -16:
                            handleCancel();
                            break;
                        default:
                            handleError(-2);
                            break;
                    }
                }

                @Override
                public void onComplete(String url, String filePath) {
                    // After a -16 error the result is discarded, and both the cache file and the
                    // downloader's file are removed.
                    if (cancelled) {
                        if (FileUtils.fileExists(algorithmDataModel.filePath)) {
                            FileUtils.deleteFile(algorithmDataModel.filePath);
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            FileUtils.deleteFile(filePath);
                        }
                        return;
                    }
                    try {
                        if (!FileHelper.isParentDirReady(algorithmDataModel.filePath)) {
                            File currentFile = new File(algorithmDataModel.filePath).getParentFile();
                            if (!currentFile.isDirectory()) {
                                currentFile.mkdirs();
                            }
                        }
                        // Only a result for the requested source is installed; any other url gets
                        // a false flag and -2.
                        if (url.equals(algorithmDataModel.src)) {

                            // If the downloader already wrote to the cache path, no copy is
                            // needed; otherwise its file is copied over in 16384-byte chunks.
                            if (!filePath.equals(algorithmDataModel.filePath)) {
                                byte[] buffData = new byte[16384];
                                try (BufferedOutputStream dstFile = new BufferedOutputStream(new FileOutputStream(algorithmDataModel.filePath));
                                     BufferedInputStream srcFile = new BufferedInputStream(new FileInputStream(filePath))) {
                                    int len = 0;
                                    while ((len = srcFile.read(buffData)) > -1) {
                                        dstFile.write(buffData, 0, len);
                                    }
                                    dstFile.flush();
                                }

                            }
                            // The true flag is posted before the MD5 check, so an MD5 mismatch
                            // still follows it with notifyError(-2).
                            LoadingController.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (stateListener != null) {
                                        stateListener.notifyFlag(algorithmDataModel.src, true);
                                    }
                                }
                            });

                            // onCacheReady runs only when the copied file exists and its MD5
                            // matches.
                            if (FileUtils.fileExists(algorithmDataModel.filePath)) {
                                boolean isFileOK = FileUtils.verifyMd5(algorithmDataModel.md5, algorithmDataModel.filePath);
                                if (!isFileOK) {
                                    FileUtils.deleteFile(algorithmDataModel.filePath);
                                    LoadingController.getInstance().notifyError(-2);
                                    return;
                                }
                                DataManager.getInstance().onCacheReady();
                            }
                        } else {
                            LoadingController.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (stateListener != null) {
                                        stateListener.notifyFlag(algorithmDataModel.src, false);
                                    }
                                }
                            });

                            LoadingController.getInstance().notifyError(-2);
                        }

                        if (!TextUtils.isEmpty(filePath)) {
                            FileUtils.deleteFile(filePath);
                        }
                    } catch (Throwable e) {
                        // A copy that fails leaves no partial file at the cache path.
                        handleError(-2);
                    }

                }

                // Reports -7, the same code cancelDownload sends to the init listener.
                public void handleCancel() {
                    cancelled = true;
                    handleError(-7);
                }

                // Shared failure path: posts a false flag, removes any partial cache file, then
                // reports the code through LoadingController.
                public void handleError(int code) {
                    LoadingController.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (stateListener != null) {
                                stateListener.notifyFlag(algorithmDataModel.src, false);
                            }
                        }
                    });
                    if (FileUtils.fileExists(algorithmDataModel.filePath)) {
                        FileUtils.deleteFile(algorithmDataModel.filePath);
                    }
                    LoadingController.getInstance().notifyError(code);
                }

            });
        } else
            LoadingController.getInstance().notifyError(-2);

    }

    /**
     * Sends -7 to the init listener at once, then asks the downloader to cancel the last task id;
     * it does nothing more when there is no cache entry or no downloader. If the downloader then
     * reports -16, handleCancel discards the result.
     */
    public void cancelDownload() {
        if (getInstance().getInitListener() != null) {
            getInstance().getInitListener().onStateChanged(-7);
        }
        CacheDataModel algorithmDataModel = DataManager.getInstance().getAlgorithmCache();
        if (algorithmDataModel != null) {
            if (DownloaderHolder.getInstance().downloader != null) {
                DownloaderHolder.getInstance().downloader.cancelTask(compareTaskId);
            }
        }
    }

    /**
     * Calls onFinish only when storage and network are ready and the response parses as supported.
     * An unsupported result, a request error, or missing storage or network all call onStart.
     */
    public void checkSupport(Context ctx, final LifecycleListener checkSupportListener) {
        if (FileUtils.isStorageReady() && FileUtils.isNetworkReady(ctx)) {
            new SupportRequest(businessType).requestSupport(new ResponseCallback() {
                public void onSuccess(int requestType, MagicMirrorResponse magicMirrorResponse) {
                    boolean isSupport = SupportRequest.parseSupportResult(magicMirrorResponse);
                    if (isSupport) {
                        checkSupportListener.onFinish();
                    } else {
                        checkSupportListener.onStart();
                    }
                }

                public void onError(int requestType, MagicMirrorResponse magicMirrorResponse) {
                    checkSupportListener.onStart();
                }
            });
        } else {
            checkSupportListener.onStart();
        }
    }

    /**
     * Acts only while previewing. On the callback thread, pending restarts are dropped first, so a
     * burst of calls configures the camera once; without that thread it runs on the caller's
     * thread.
     */
    public void restartPreview() {
        final CameraController cm = getCameraController();
        if (cm != null && cm.isPreviewing()) {
            if (callbackHandler != null) {
                callbackHandler.removeCallbacksAndMessages(null);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        configureCamera(cm);
                    }
                });
            } else {
                configureCamera(cm);
            }
        }
    }

    /**
     * Stops and restarts preview, then re-fetches the camera and passes it to preview.restart; a
     * null camera reports -4. Any exception thrown here is swallowed.
     */
    private void configureCamera(CameraController cm) {
        try {
            cm.stopPreview();
            cm.startPreview();
            Camera camera = cm.getCamera();
            if (camera == null) {
                initListener.onStateChanged(-4);
            } else {
                preview.restart(camera, cm.getCameraConfig(context));
            }
        } catch (Throwable e) {
        }
    }


    /**
     * Null when no preview view has been set.
     */
    public Bitmap takeSnapshot() {
        return preview == null ? null : preview.captureBitmap();
    }

    public void takeCompare(int mode, CameraController.ShotCallback onTakeCompareListener) {
        getCameraController().takeCompare(mode, onTakeCompareListener);
    }

    public void compareBitmap(Bitmap compare, CameraController.CompareCallback listener) {
        getCameraController().compareBitmap(compare, listener);
    }

    /**
     * Created on first use, and created again after reset has cleared it.
     */
    private CameraController getCameraController() {
        if (cameraController == null) {
            cameraController = new CameraControllerImpl();
        }
        return cameraController;
    }


}
