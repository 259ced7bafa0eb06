package com.shuyu.gsyvideoplayer.listener;

/** Stand-in for GSYVideoPlayer (not served here): the player's state changed (0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused, 6 complete, 7 error). */
public interface GSYStateUiListener {

    void onStateChanged(int state);
}
