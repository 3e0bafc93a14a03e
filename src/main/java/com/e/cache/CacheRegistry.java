/*
 * Keeps a mutable list of cached segments, returned directly by getCaches, plus a dirty flag that
 * is only ever set.
 */
package com.e.cache;

import java.util.ArrayList;
import java.util.List;

public class CacheRegistry {

    private ArrayList<CachedSegment> caches = new ArrayList<>();
    private boolean dirty;

    public List<CachedSegment> getCaches() {
        return caches;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
