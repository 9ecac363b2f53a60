/*
 * A serializable record that CacheStore writes to its own file per key: the source and local path
 * of a download, its versions and md5, and for glasses also a background image.
 */
package com.taobao.magicmirror.data.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One cached record: the algorithm file or a material (type 1) or glasses (type 2) file.
 */
public class CacheDataModel implements Serializable {

    public String cspuId;
    public String materialVersion;
    public String src;
    public String filePath;
    public Map<String, String> extra;
    public String algorithmVersion;
    /**
     * Hex MD5 that CacheStore.loadFile checks through FileUtils.verifyMd5 when the loaded src
     * equals this src; an empty value accepts any file.
     */
    public String md5;
    /**
     * Defaults to 1, so only glasses need to set it.
     */
    public int type = 1;
    public String backgroundImageFor3DGlassesUrl;
    public String backgroundImageFor3DGlassesFilePath;
}
