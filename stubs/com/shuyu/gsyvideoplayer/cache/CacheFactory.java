package com.shuyu.gsyvideoplayer.cache;

/** Stand-in for GSYVideoPlayer (not served here): only marks the chosen cache; nothing is cached. */
public class CacheFactory {

    private static Class<? extends ICacheManager> sCacheManager;

    public static void setCacheManager(Class<? extends ICacheManager> cacheManager) {
        sCacheManager = cacheManager;
    }
}
