package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.cache.ICacheManager;

/** Stand-in for GSYVideoPlayer's Exo cache (not served here): only marks the cache choice. */
public class ExoPlayerCacheManager implements ICacheManager {
}
