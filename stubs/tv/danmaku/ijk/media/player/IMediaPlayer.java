package tv.danmaku.ijk.media.player;

/** Stand-in for GSYVideoPlayer's ijk player interface (not served here): the live media player. */
public interface IMediaPlayer {

    void setLooping(boolean looping);
}
