/*
 * Extends GSY's standard player so the component can reach the top and bottom bars, turn
 * double-tap handling off, and toggle playback from code through the start-icon click.
 */
package com.lannedex.mall.player;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 视频播放控件: GSY 的标准播放器, 加上组件用到而 GSY 没有的成员.
 */
public class VideoPlayer extends StandardGSYVideoPlayer {

    /**
     * 是否允许双击暂停播放
     */
    private boolean mEnableDoublePlay = true;

    public VideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    /**
     * 顶部栏(返回键, 标题)
     */
    public ViewGroup getTopContainer() {
        return mTopContainer;
    }

    /**
     * 底部栏(全屏键)
     */
    public ViewGroup getBottomContainer() {
        return mBottomContainer;
    }

    /**
     * 双击是否切换播放/暂停
     */
    public void setEnableDoublePlay(boolean enableDoublePlay) {
        this.mEnableDoublePlay = enableDoublePlay;
    }

    @Override
    protected void touchDoubleUp(MotionEvent e) {
        // With the flag off, the double tap stops here and GSY's handler never runs.
        if (mEnableDoublePlay) {
            super.touchDoubleUp(e);
        }
    }

    /**
     * 播放/暂停 切换: 播放中则暂停, 暂停中则继续
     */
    public void start() {
        // This takes the same path as a tap on the start icon, so the effect depends on the
        // player's current state.
        clickStartIcon();
    }
}
