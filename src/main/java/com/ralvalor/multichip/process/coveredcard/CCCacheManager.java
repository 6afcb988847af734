/*
 * Holds one CCJniApi per process, built on the first request with that call's context. After
 * clear, the next getCCJniApi builds a fresh api with a new SE transport. Both methods lock the
 * one instance, so concurrent first calls share one api.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;

/**
 * Caches the CCJniApi; once cleared, the next call makes a new one.
 */
public class CCCacheManager {

    private static final CCCacheManager instance = new CCCacheManager();
    private CCJniApi ccJniApi;

    public static CCCacheManager getInstance() {
        return instance;
    }

    public synchronized CCJniApi getCCJniApi(Context context) {
        if (ccJniApi == null) {
            ccJniApi = new CCJniApi(context);
        }
        return ccJniApi;
    }

    public synchronized void clear() {
        ccJniApi = null;
    }
}
