package com.shuyu.gsyvideoplayer.player;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

/** Stand-in for GSYVideoPlayer (not served here): the IPlayerManager class new players are made of. */
public class PlayerFactory {

    private static Class<? extends IPlayerManager> sPlayManager = Exo2PlayerManager.class;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayManager = playManager;
    }

    public static IPlayerManager getPlayManager() {
        try {
            return sPlayManager.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
