package tv.danmaku.ijk.media.exo2;

import android.media.MediaPlayer;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Stand-in for GSYVideoPlayer's Exo engine (not served here): plays through android.media.MediaPlayer. */
public class Exo2PlayerManager implements IPlayerManager {

    private final MediaPlayer mPlayer = new MediaPlayer();

    public Exo2PlayerManager() {
        // full volume, as a new MediaPlayer has
        mPlayer.setVolume(1f, 1f);
    }

    @Override
    public IMediaPlayer getMediaPlayer() {
        return mPlayer::setLooping;
    }

    @Override
    public void setNeedMute(boolean needMute) {
        float volume = needMute ? 0f : 1f;
        mPlayer.setVolume(volume, volume);
    }

    @Override
    public MediaPlayer getAndroidPlayer() {
        return mPlayer;
    }
}
