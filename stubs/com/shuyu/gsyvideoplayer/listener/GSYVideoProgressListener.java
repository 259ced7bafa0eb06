package com.shuyu.gsyvideoplayer.listener;

/** Stand-in for GSYVideoPlayer (not served here): playback progress, called at a steady interval while playing. */
public interface GSYVideoProgressListener {

    void onProgress(long progress, long secProgress, long currentPosition, long duration);
}
