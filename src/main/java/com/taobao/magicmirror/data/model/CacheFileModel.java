/*
 * Kept by CacheStore under file_ plus src; useIds is a set, so adding the same id twice records it
 * once.
 */
package com.taobao.magicmirror.data.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A downloaded file and the ids that use it.
 */
public class CacheFileModel implements Serializable {

    public String src;
    public String filePath;
    private final Set<String> useIds = new HashSet<>();

    public void addUseCount(String id) {
        useIds.add(id);
    }
}
