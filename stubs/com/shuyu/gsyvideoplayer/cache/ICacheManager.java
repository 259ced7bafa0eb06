package com.shuyu.gsyvideoplayer.cache;

/** Stand-in for GSYVideoPlayer (not served here): a cache choice for CacheFactory. */
public interface ICacheManager {
}
