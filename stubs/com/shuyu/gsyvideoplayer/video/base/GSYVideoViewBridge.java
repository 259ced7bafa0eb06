package com.shuyu.gsyvideoplayer.video.base;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

/** Stand-in for GSYVideoPlayer (not served here): what a player view asks of the manager that plays. */
public interface GSYVideoViewBridge {

    /** The live player, null until one exists. */
    IPlayerManager getPlayer();

    long getCurrentPosition();

    void seekTo(long time);

    void stop();
}
