/*
 * Loads the AR algorithm record and the material models that a camera preview renders, reporting
 * progress and errors through LoadingController. loadAlgorithm checks the device and asks the
 * server for support; onAlgorithmReady then runs fetchAlgorithm, which compares the server's
 * algorithm version with the record held in memory, ObjectCache or CacheStore, and either reuses
 * the file on disk via onCacheReady or stores a new record. loadMaterials needs that file; it
 * requests material info by id, loadCacheFiles fetches the files and buildRenderModels hands the
 * models to the preview. The singleton's algorithmCache links all these steps.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.magicmirror.data.model.CacheDataModel;
import com.taobao.magicmirror.data.model.CacheFileModel;
import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DataManager {
    /**
     * Public static flag; within this class it is only ever set, to true, by onCacheReady.
     */
    public static AtomicBoolean cacheReady = new AtomicBoolean(false);
    /**
     * The algorithm record shared by every step here. It is filled lazily from ObjectCache, then
     * from CacheStore, and replaced when the server reports a different version. Its filePath is
     * checked before any material is loaded or rendered.
     */
    private CacheDataModel algorithmCache;

    /**
     * The instance is created the first time InstanceHolder is loaded, which happens on the first
     * call here.
     */
    public static DataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shows the loading indicator first; every path that ends without reaching onAlgorithmReady
     * shows an error code and then hides it. The code is -1 when the device check fails or the
     * server says unsupported, and -5 when the support request fails.
     */
    public void loadAlgorithm(Context ctx, String businessType) {
        LoadingController.getInstance().showLoading("\u52a0\u8f7d\u4e2d...");

        // Both local checks must pass before any network call is made.
        if (FileUtils.isAbiSupported() && FileUtils.isDeviceSupported(ctx)) {
            SupportRequest supportRequest = new SupportRequest(businessType);
            supportRequest.requestSupport(new ResponseCallback() {
                @Override
                public void onSuccess(int requestType, MagicMirrorResponse response) {
                    boolean isSupport = SupportRequest.parseSupportResult(response);
                    if (isSupport) {
                        onAlgorithmReady();
                    } else {
                        LoadingController.getInstance().showError(-1);
                        LoadingController.getInstance().hideLoading();
                    }
                }

                @Override
                public void onError(int requestType, MagicMirrorResponse response) {
                    LoadingController.getInstance().showError(-5);
                    LoadingController.getInstance().hideLoading();
                }
            });

        } else {
            LoadingController.getInstance().showError(-1);
            LoadingController.getInstance().hideLoading();
        }
    }

    public void onAlgorithmReady() {
        if (MirrorCameraManager.getInstance().getInitListener() != null) {
            MirrorCameraManager.getInstance();
        }
        // Continues on the singleton, so the version fetch and the later material steps share the
        // same algorithmCache.
        DataManager.getInstance().fetchAlgorithm();
    }


    /**
     * Without a context from MirrorCameraManager no request is sent and no callback runs.
     */
    public void fetchAlgorithm() {
        // 加载AR算法
        if (MirrorCameraManager.getInstance().getContext() != null) {
            AlgorithmVersionRequest request = new AlgorithmVersionRequest();
            // The fixed base version matches the default returned by getAlgorithmVersion and the
            // soVersion sent by SupportRequest.
            request.requestAlgorithm("5.0", new ResponseCallback() {
                @Override
                public void onSuccess(int requestType, MagicMirrorResponse response) {
                    // The cache is resolved only after the version reply arrives. An ObjectCache
                    // entry of the right type replaces the in-memory record, and any other value,
                    // or a failure while reading, removes the entry. When no such entry is found,
                    // the record already in memory is kept.
                    try {
                        Object tmpObj = ObjectCache.getInstance().get(CacheKeys.algorithmKey());
                        if (tmpObj instanceof CacheDataModel) {
                            algorithmCache = (CacheDataModel) tmpObj;
                        } else {
                            // 清除无效缓存
                            ObjectCache.getInstance().remove(CacheKeys.algorithmKey());
                        }
                    } catch (Throwable e) {
                        // 清除无效缓存
                        ObjectCache.getInstance().remove(CacheKeys.algorithmKey());
                    }
                    // CacheStore is the second source, taken only if its record has a non-empty
                    // src.
                    if (algorithmCache == null) {
                        CacheDataModel tmpCache = CacheStore.getInstance().getAlgorithmCache();
                        if (tmpCache != null && !FileHelper.isEmpty(tmpCache.src)) {
                            algorithmCache = tmpCache;
                        }
                    }

                    // parseAlgorithmData returns null for a missing or unreadable data entry,
                    // which sends control to the cache-only branch below.
                    AlgorithmData algorithmsData = AlgorithmVersionRequest.parseAlgorithmData(response);
                    // With no usable version info, a cached record whose file still exists is used
                    // as is; otherwise -5 is shown.
                    if (algorithmsData == null) {
                        // 无法获取AR算法信息，尝试取缓存；无缓存，则报错
                        if (algorithmCache != null && FileUtils.fileExists(algorithmCache.filePath)) {
                            onCacheReady();
                            LoadingController.getInstance().hideLoading();
                        } else {
                            LoadingController.getInstance().showError(-5);
                            LoadingController.getInstance().hideLoading();
                        }
                    } else {
                        // Reuse needs all three: a record, its file on disk, and
                        // FileHelper.isEqual on the server and cached versions.
                        if (algorithmCache != null && FileUtils.fileExists(algorithmCache.filePath) && FileHelper.isEqual(algorithmsData.version, algorithmCache.algorithmVersion)) {
                            onCacheReady();
                            LoadingController.getInstance().hideLoading();
                        } else {
                            // isUpdate tells LoadingController whether an older algorithm file was
                            // on disk. Example: a record with its file present but a different
                            // version gives true; no record, or a record whose file is gone, gives
                            // false.
                            boolean isUpdate = false;
                            if (algorithmCache != null && FileUtils.fileExists(algorithmCache.filePath)) {
                                isUpdate = true;
                            }
                            CacheDataModel cacheDataModel = new CacheDataModel();
                            cacheDataModel.algorithmVersion = algorithmsData.version;
                            cacheDataModel.src = algorithmsData.fileUrl;
                            // The file name is the decimal hashCode of the URL, so a new URL gets
                            // a new file and the same URL maps to the same path. A negative
                            // hashCode gives a name starting with a minus sign.
                            cacheDataModel.filePath = StoragePaths.getInstance().getAlgorithmDir() + algorithmsData.fileUrl.hashCode();
                            cacheDataModel.md5 = algorithmsData.md5;

                            // A failed ObjectCache write is ignored; the CacheStore copy saved
                            // next is still found by the CacheStore fallback above.
                            try {
                                ObjectCache.getInstance().put(CacheKeys.algorithmKey(), cacheDataModel, 31536000L);
                            } catch (Throwable e) {

                            }
                            CacheStore.getInstance().saveAlgorithmCache(cacheDataModel);
                            // Anything already at the new path is removed, so the record never
                            // points at a file left from an earlier download of the same URL.
                            // Until a file exists there, loadMaterials and buildRenderModels
                            // report -2.
                            FileUtils.deleteFile(cacheDataModel.filePath);

                            // The new record replaces the in-memory one before LoadingController
                            // is told about the update.
                            algorithmCache = cacheDataModel;

                            LoadingController.getInstance().hideLoading();

                            LoadingController.getInstance().onAlgorithmUpdate(isUpdate);
                        }
                    }
                }

                @Override
                public void onError(int requestType, MagicMirrorResponse response) {
                    // Unlike a successful reply with unreadable data, a failed request does not
                    // fall back to the cached file; it always shows -5.
                    Logger.e("DataManager", "loadAlgorithmFile onError : response.errorCode=" + response.getErrorCode() + "; response.ErrorMessage=" + response.getErrorMsg());
                    LoadingController.getInstance().showError(-5);
                    LoadingController.getInstance().hideLoading();
                }
            });
        }
    }

    /**
     * Both callers in this class first check that algorithmCache is non-null and that its file
     * exists. This method dereferences it without a check whenever a preview is present. The
     * algorithm is set with type 1, and the init listener, if any, is told stage 4.
     */
    public void onCacheReady() {
        cacheReady.set(true);
        if (MirrorCameraManager.getInstance().getPreview() != null) {
            MirrorCameraManager.getInstance().getPreview().setAlgorithm(1, algorithmCache.filePath);
        }

        InitListener onInitListener = MirrorCameraManager.getInstance().getInitListener();
        if (onInitListener != null) {
            onInitListener.onStageReached(4);
        }
    }

    /**
     * Needs the algorithm file on disk; otherwise it shows -2 and sends no request.
     */
    public void loadMaterials(final List<AlgorithmItem> materialInfos) {
        if (algorithmCache == null || !FileUtils.fileExists(algorithmCache.filePath)) {
            // 模型文件异常
            LoadingController.getInstance().showError(-2);
            return;
        }

        // A null or empty list clears the preview's models without showing the loading indicator
        // or calling the server.
        if (materialInfos == null || materialInfos.size() < 1) {
            // 重置模型
            if (MirrorCameraManager.getInstance().getPreview() != null) {
                MirrorCameraManager.getInstance().getPreview().setRenderModels(new ArrayList<RenderModel>());
            }
            return;
        }

        // 组装参数
        final HashMap<String, AlgorithmItem> materialItemModelHashMap = new HashMap<>();
        final StringBuffer cspuidList = new StringBuffer();
        // The separator starts empty and becomes a comma after the first appended id, so skipped
        // nulls leave no gaps. Example: items with ids A, null, B produce [A,B], and the ids are
        // not quoted.
        String seg = "";
        cspuidList.append("[");
        for (int i = 0; i < materialInfos.size(); i++) {
            AlgorithmItem tmpItem = materialInfos.get(i);
            if (tmpItem != null) {
                // Ids map to their items so renderParam and extra can later be attached to the
                // models the server returns. With duplicate ids the last item wins, while the id
                // string lists the id twice.
                materialItemModelHashMap.put(tmpItem.cspuId, tmpItem);
                cspuidList.append(seg);
                cspuidList.append(tmpItem.cspuId);
                seg = ",";
            }
        }
        cspuidList.append("]");

        // Shown only now, once the request is actually going out.
        LoadingController.getInstance().showLoading("\u52a0\u8f7d\u4e2d...");

        MaterialInfoRequest materialInfoRequest = new MaterialInfoRequest();
        materialInfoRequest.requestMaterialInfo(cspuidList.toString(), new ResponseCallback() {
            @Override
            public void onSuccess(int requestType, MagicMirrorResponse response) {
                // A reply that parses to null is handled exactly like a failed request, so the
                // cache fallback in onError runs before the log line.
                ArrayList<CacheDataModel> cacheDataModels = MaterialInfoRequest.parseMaterialResponse(response);
                if (cacheDataModels != null) {
                    loadCacheFiles(cacheDataModels, materialItemModelHashMap);
                } else {
                    onError(requestType, response);
                    Logger.e("DataManager", "loadMaterialFile onSuccess : no get data; algrithmVersion : " + getAlgorithmVersion()
                            + " ; cspuidList : " + cspuidList.toString());
                }
            }

            @Override
            public void onError(int requestType, MagicMirrorResponse response) {
                Logger.e("DataManager", "loadMaterialFile onError : requestType=" + requestType
                        + "; response=" + response.getErrorCode() + " ; errorMsg=" + response.getErrorMsg()
                        + " ; cspuid : " + cspuidList.toString());

                // Fallback: each requested id is looked up in CacheStore's material cache, and
                // only records whose file still exists are kept. Records stored through
                // putGlassesCache are not looked up here.
                ArrayList<CacheDataModel> canUse = new ArrayList<>();
                for (AlgorithmItem itemModel : materialInfos) {
                    if (itemModel != null) {
                        CacheDataModel item = CacheStore.getInstance().getMaterialCache(itemModel.cspuId);
                        if (item != null && FileUtils.fileExists(item.filePath)) {
                            canUse.add(item);
                        }
                    }
                }
                // With at least one cached file the models are built without a new download; with
                // none, -6 is shown.
                if (canUse.size() > 0) {
                    buildRenderModels(canUse, materialItemModelHashMap);
                } else {
                    // 无可用缓存，报错
                    LoadingController.getInstance().hideLoading();
                    LoadingController.getInstance().showError(-6);
                }
            }

        });

    }

    /**
     * Starts one download per non-null model, plus background image downloads. needCacheFile
     * counts expected downloads, and finishedCacheFiles counts finished ones, whether they
     * succeeded or failed. For example, two models with one background image raise needCacheFile
     * to 3, so rendering waits for three completions. With nothing to download, the models are
     * built at once.
     */
    public void loadCacheFiles(final ArrayList<CacheDataModel> cacheDataModels, final HashMap<String, AlgorithmItem> materialItemModels) {
        // AtomicInteger lets the anonymous listeners below change the counts through final
        // references.
        final AtomicInteger finishedCacheFiles = new AtomicInteger(0);
        final AtomicInteger needCacheFile = new AtomicInteger(0);
        // isFirst starts true, and each type 2 model sets it back to true, so the background check
        // runs for the first non-null model and for every glasses model. Example: for material,
        // glasses, material, only the first two are checked.
        boolean isFirst = true;
        for (final CacheDataModel itemModel : cacheDataModels) {
            if (itemModel != null) {
                // 缓存CacheDataModel
                if (itemModel.type == 2) {
                    CacheStore.getInstance().putGlassesCache(itemModel.cspuId, itemModel);
                    isFirst = true;
                } else if (itemModel.type == 1) {
                    CacheStore.getInstance().putMaterialCache(itemModel.cspuId, itemModel);
                }
                // 缓存 CacheFileModel
                CacheFileModel fileModel = CacheStore.getInstance().getFileCache(itemModel.src);
                if (fileModel == null) {
                    fileModel = new CacheFileModel();
                    fileModel.src = itemModel.src;
                }

                fileModel.addUseCount(itemModel.cspuId);
                CacheStore.getInstance().putFileCache(fileModel.src, fileModel);
                // This model's expected completion is counted before its load starts.
                needCacheFile.getAndIncrement();

                // 下载墨镜背景贴图
                if (isFirst) {
                    isFirst = false;
                    // For glasses the URL comes from the extra map's glassBgImage entry; for other
                    // types the field keeps the value it already had.
                    if (itemModel.extra != null && itemModel.type == 2) {
                        itemModel.backgroundImageFor3DGlassesUrl = itemModel.extra.get("glassBgImage");
                    }
                    // The background download is counted before its load starts, so a listener
                    // that fires at once still sees it as pending.
                    if (!FileHelper.isEmpty(itemModel.backgroundImageFor3DGlassesUrl)) {
                        // 第一帧贴图，全部下载完，才开始渲染
                        needCacheFile.getAndIncrement();
                        // 缓存 CacheFileModel
                        CacheFileModel fileModelForBG = CacheStore.getInstance().getFileCache(itemModel.backgroundImageFor3DGlassesUrl);
                        if (fileModelForBG == null) {
                            fileModelForBG = new CacheFileModel();
                            fileModelForBG.src = itemModel.backgroundImageFor3DGlassesUrl;
                            // A new background record is stored at once; an existing one is
                            // changed in place and not stored again.
                            CacheStore.getInstance().putFileCache(fileModelForBG.src, fileModelForBG);
                        }
                        // The _glasses suffix keeps this use apart from the model's own use under
                        // the same cspuId.
                        fileModelForBG.addUseCount(itemModel.cspuId + "_glasses");
                        final CacheFileModel finalFileModel = fileModelForBG;
                        final String glassesFile = StoragePaths.getInstance().getModelDir() + itemModel.backgroundImageFor3DGlassesUrl.hashCode();
                        CacheStore.getInstance().loadFile(itemModel.backgroundImageFor3DGlassesUrl, glassesFile, new FileLoadListener() {
                            @Override
                            public void onLoadSuccess(String src, String filePath) {
                                // The background path stored on the model is what later makes
                                // buildRenderModels choose type 2.
                                itemModel.backgroundImageFor3DGlassesFilePath = filePath;

                                finalFileModel.filePath = filePath;
                                // 缓存加载完成
                                finishedCacheFiles.getAndIncrement();
                                // 缓存完成，渲染之
                                if (needCacheFile.get() <= finishedCacheFiles.get() && finishedCacheFiles.get() >= cacheDataModels.size()) {
                                    // Both bounds must hold. With no null entries the list size is
                                    // at most the final expected count, so the expected count
                                    // decides when rendering starts.
                                    buildRenderModels(cacheDataModels, materialItemModels);
                                }
                            }

                            @Override
                            public void onLoadFailed(String src) {
                                // A failed background load deletes any partial file and still
                                // counts as finished, so rendering is not held up. The model then
                                // has no background path unless one was already set, and it is
                                // drawn as type 1.
                                if (FileUtils.fileExists(glassesFile)) {
                                    FileUtils.deleteFile(glassesFile);
                                }
                                // 出错，加载完成一个
                                finishedCacheFiles.getAndIncrement();
                                // 缓存完成，渲染之
                                if (needCacheFile.get() <= finishedCacheFiles.get() && finishedCacheFiles.get() >= cacheDataModels.size()) {
                                    buildRenderModels(cacheDataModels, materialItemModels);
                                }
                            }
                        }, itemModel);
                    }
                }

                final CacheFileModel finalFileModel = fileModel;
                CacheStore.getInstance().loadFile(itemModel.src, itemModel.filePath, new FileLoadListener() {
                    @Override
                    public void onLoadSuccess(String src, String filePath) {
                        // The record takes the model's own filePath rather than the path passed to
                        // the listener.
                        finalFileModel.filePath = itemModel.filePath;
                        // 缓存加载完成
                        finishedCacheFiles.getAndIncrement();
                        // 缓存完成，渲染之
                        if (needCacheFile.get() <= finishedCacheFiles.get() && finishedCacheFiles.get() >= cacheDataModels.size()) {
                            buildRenderModels(cacheDataModels, materialItemModels);
                        }
                    }

                    @Override
                    public void onLoadFailed(String src) {
                        Logger.e("DataManager", "CacheManager.getInstances().loadFile src=" + src);
                        // The failed file is deleted, so the existence check in buildRenderModels
                        // leaves this model out, but the completion still counts.
                        if (FileUtils.fileExists(itemModel.filePath)) {
                            FileUtils.deleteFile(itemModel.filePath);
                        }
                        // 出错，加载完成一个
                        finishedCacheFiles.getAndIncrement();
                        // 缓存完成，渲染之
                        if (needCacheFile.get() <= finishedCacheFiles.get() && finishedCacheFiles.get() >= cacheDataModels.size()) {
                            buildRenderModels(cacheDataModels, materialItemModels);
                        }
                    }
                }, itemModel);
            }
        }
        // Also reached with an empty list, where buildRenderModels then shows -6.
        if (needCacheFile.get() == 0) {
            buildRenderModels(cacheDataModels, materialItemModels);
        }
    }

    /**
     * Keeps only models whose file exists, merges the caller's renderParam and extra into each,
     * then passes the algorithm and the list to the preview. The loading indicator is hidden on
     * every path.
     */
    public void buildRenderModels(ArrayList<CacheDataModel> cacheDataModels, HashMap<String, AlgorithmItem> materialItemModels) {
        if (cacheDataModels == null || cacheDataModels.size() < 1) {
            // 无法获取素材组合信息
            LoadingController.getInstance().hideLoading();
            LoadingController.getInstance().showError(-6);
            return;
        }

        final ArrayList<RenderModel> canUses = new ArrayList<>();

        for (int i = 0; i < cacheDataModels.size(); i++) {
            CacheDataModel tmpCacheDataModel = cacheDataModels.get(i);
            if (tmpCacheDataModel != null && FileUtils.fileExists(tmpCacheDataModel.filePath)) {
                RenderModel makeupRenderModel = new RenderModel();
                makeupRenderModel.type = tmpCacheDataModel.type;
                makeupRenderModel.filePath = tmpCacheDataModel.filePath;

                // A copy of the cached model's map, so the putAll below leaves the cached model's
                // extra as it was.
                makeupRenderModel.extra = tmpCacheDataModel.extra == null ? null : new HashMap<>(tmpCacheDataModel.extra);

                if (materialItemModels != null) {
                    // Items are matched by cspuId; a model with no matching item keeps only the
                    // server extra and gets no renderParam here.
                    AlgorithmItem tmpMaterialItemModel = materialItemModels.get(tmpCacheDataModel.cspuId);
                    if (tmpMaterialItemModel != null) {
                        makeupRenderModel.renderParam = tmpMaterialItemModel.renderParam;
                        if (tmpMaterialItemModel.extra != null) {
                            // On a key present in both maps, the item's value wins because it is
                            // put last. With no server extra, the item's own map is used directly.
                            if (makeupRenderModel.extra != null) {
                                makeupRenderModel.extra.putAll(tmpMaterialItemModel.extra);
                            } else {
                                makeupRenderModel.extra = tmpMaterialItemModel.extra;
                            }
                        }
                    }
                }

                // The final type depends only on whether a background file was downloaded, and it
                // overrides the type copied above. Example: a glasses model whose background load
                // failed renders as type 1.
                makeupRenderModel.type = TextUtils.isEmpty(tmpCacheDataModel.backgroundImageFor3DGlassesFilePath) ? 1 : 2;
                if (makeupRenderModel.type == 2 && !FileHelper.isEmpty(tmpCacheDataModel.backgroundImageFor3DGlassesFilePath)) {
                    makeupRenderModel.backgroundFilePath = tmpCacheDataModel.backgroundImageFor3DGlassesFilePath;
                }
                canUses.add(makeupRenderModel);
            }
        }

        LoadingController.getInstance().hideLoading();

        // The preview receives the first usable model's type as the algorithm type, then the whole
        // list. When no model is usable but the algorithm file exists, nothing is sent and no
        // error is shown.
        if (canUses.size() > 0 && algorithmCache != null && FileUtils.fileExists(algorithmCache.filePath)) {
            if (MirrorCameraManager.getInstance().getPreview() != null) {
                MirrorCameraManager.getInstance().getPreview().setAlgorithm(canUses.get(0).type, algorithmCache.filePath);
                MirrorCameraManager.getInstance().getPreview().setRenderModels(canUses);
            }
        } else {
            // 模型文件异常
            if (algorithmCache == null || !FileUtils.fileExists(algorithmCache.filePath)) {
                LoadingController.getInstance().showError(-2);
            }
        }
    }

    /**
     * Reads through getAlgorithmCache, which may load the record from the caches. A missing record
     * or an empty version gives the same fixed 5.0 used in fetchAlgorithm.
     */
    public String getAlgorithmVersion() {
        CacheDataModel tmpAlgorithmDataModel = DataManager.getInstance().getAlgorithmCache();
        String algorithmVersion = null;
        if (tmpAlgorithmDataModel != null) {
            algorithmVersion = tmpAlgorithmDataModel.algorithmVersion;
        }
        if (FileHelper.isEmpty(algorithmVersion)) {
            algorithmVersion = "5.0";
        }
        return algorithmVersion;
    }

    /**
     * Uses the same lookup order as fetchAlgorithm, ObjectCache first and then CacheStore with a
     * non-empty src, but only when no record is in memory. A record already in memory is never
     * refreshed here, and the result can still be null.
     */
    public CacheDataModel getAlgorithmCache() {
        CacheDataModel result;
        if (algorithmCache != null) {
            result = algorithmCache;
        } else {
            try {
                Object tmpObj = ObjectCache.getInstance().get(CacheKeys.algorithmKey());
                if (tmpObj instanceof CacheDataModel) {
                    algorithmCache = (CacheDataModel) tmpObj;
                } else {
                    // 清除无效缓存
                    ObjectCache.getInstance().remove(CacheKeys.algorithmKey());
                }
            } catch (Throwable e) {
                // 清除无效缓存
                ObjectCache.getInstance().remove(CacheKeys.algorithmKey());
            }
            if (algorithmCache == null) {
                CacheDataModel tmpCache = CacheStore.getInstance().getAlgorithmCache();
                if (tmpCache != null && !FileHelper.isEmpty(tmpCache.src)) {
                    algorithmCache = tmpCache;
                }
            }
            result = algorithmCache;
        }

        return result;
    }

    /**
     * Holds the single instance; the JVM creates it when this class is first used.
     */
    static class InstanceHolder {
        public static final DataManager INSTANCE = new DataManager();

        private InstanceHolder() {

        }
    }
}
