package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

/** Stand-in for GSYVideoPlayer (not served here): the singleton that holds the one live player, made of PlayerFactory's class. */
public class GSYVideoManager implements GSYVideoViewBridge {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private IPlayerManager mPlayer;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    /** Releases the live player and makes a new one. */
    public IPlayerManager newPlayer() {
        release();
        mPlayer = PlayerFactory.getPlayManager();
        return mPlayer;
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.getAndroidPlayer().release();
            mPlayer = null;
        }
    }

    @Override
    public IPlayerManager getPlayer() {
        return mPlayer;
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getAndroidPlayer().getCurrentPosition();
    }

    @Override
    public void seekTo(long time) {
        if (mPlayer != null) {
            mPlayer.getAndroidPlayer().seekTo((int) time);
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.getAndroidPlayer().stop();
        }
    }
}
