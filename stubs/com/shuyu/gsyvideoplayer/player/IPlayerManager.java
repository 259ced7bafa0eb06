package com.shuyu.gsyvideoplayer.player;

import android.media.MediaPlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Stand-in for GSYVideoPlayer (not served here): a playing engine; here one android.media.MediaPlayer. */
public interface IPlayerManager {

    IMediaPlayer getMediaPlayer();

    void setNeedMute(boolean needMute);

    /** Stand-in plumbing: the MediaPlayer that plays. */
    MediaPlayer getAndroidPlayer();
}
