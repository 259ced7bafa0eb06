package com.shuyu.gsyvideoplayer.utils;

/** Stand-in for GSYVideoPlayer (not served here): screen rotation helper; listens to nothing here. */
public class OrientationUtils {

    public void releaseListener() {
    }
}
