/*
 * Wraps a VideoPlayer view as a uni-app container component. Page props arrive through the
 * @UniComponentProp setters and page commands through the @UniJSMethod methods. Player callbacks
 * become page events through onFireEvent, which always nests the payload under a "detail" key. The
 * constructor switches the static player and cache factories to the Exo managers, and
 * initComponentHostView then builds the view, attaches its listeners once and returns it; every
 * later setter reaches that view through getHostView(). Two flags are shared by setters, commands
 * and callbacks: isPlay is true once a source has finished preparing, and isPause tracks whether
 * progress should be reported.
 */
package com.lannedex.mall.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.cache.CacheFactory;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager;

/**
 * The m* fields at the end of the class keep each prop's last value, so callbacks and later
 * setters can read it back: onPrepared reads mMuted, and onAutoComplete reads mLoop and mDuration.
 */
public class VideoPlayerComponent extends UniVContainer<VideoPlayer> {

    /**
     * 日志标签
     */
    public String TAG = "jsjmall:VideoPlayerCmp";

    /**
     * 横竖屏切换控制
     */
    protected OrientationUtils orientationUtils;

    /**
     * 是否播放并初始化过
     */
    protected boolean isPlay = false;

    /**
     * 是否已暫停
     */
    protected boolean isPause = true;

    /**
     * 初始化
     */
    public VideoPlayerComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        // The parent must be constructed first. The factory calls below are static, so the Exo
        // choice applies process-wide rather than to this component alone.
        super(instance, parent, basicComponentData);
        //设置 EXO 模式
        PlayerFactory.setPlayManager(Exo2PlayerManager.class);
        // The cache manager is set together with the player manager, and both are chosen before
        // initComponentHostView builds the view.
        CacheFactory.setCacheManager(ExoPlayerCacheManager.class);
        Log.d(TAG, "EXO模式");
    }

    /**
     * 初始化 Video
     */
    @Override
    protected VideoPlayer initComponentHostView(Context context) {
        //视频播放控件
        VideoPlayer videoPlayer = new VideoPlayer(context, false);

        //返回键 视图
        if (mShowBackBtn) {
            // setShowBackBtn repeats this visibility change, so the button follows the prop
            // whenever it is set later.
            videoPlayer.getBackButton().setVisibility(View.VISIBLE);
        } else {
            videoPlayer.getBackButton().setVisibility(View.GONE);
        }

        // Options only collect in the builder until build(videoPlayer) at the end of the chain
        // applies them. setPageGesture and setFullscreenGesture can later override the two touch
        // flags.
        GSYVideoOptionBuilder videoOption = new GSYVideoOptionBuilder();
        videoOption.setCacheWithPlay(true)//边播边缓存
                .setStartAfterPrepared(true)//加载完成后播放
                .setIsTouchWiget(false) //是否可以滑动调整
                .setIsTouchWigetFull(true) //全屏是否可以滑动调整
                .setRotateViewAuto(false) //是否自动根据系统旋转刷新状态
                .setRotateWithSystem(true) //是否根据系统旋转自动横竖屏半屏全屏切换
                .setLockLand(false)//是否横屏下锁定在横屏而不是自动全屏
                .setShowFullAnimation(false) //是否使用全屏动画效果
                .setNeedLockFull(true) //是否启用自动锁屏功能
                .setNeedShowWifiTip(true) //是否显示移动网络提示
                .setAutoFullWithSize(false) //全屏时是否根据视频尺寸自动选择横竖屏
                .setNeedOrientationUtils(false) //是否使用内置横竖屏工具
                .setSeekRatio(1) //滑动快进的比例
                .setVideoAllCallBack(new GSYSampleCallBack() {

                    /** 开始播放 加载状态 */
                    @Override
                    public void onStartPrepared(String url, Object... objects) {
                        debug("开始加载: " + url);
                        // isPlay is cleared on every new load. Until onPrepared sets it again,
                        // seek, stop, pause and the loop and muted setters leave the player alone.
                        isPlay = false;
                        //播放器介质资源可加载
                        onFireEvent("loadeddata");
                        onFireEvent("loadstart");
                    }

                    /** 开始播放 加载成功 */
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        debug("加载成功: " + url);
                        isPlay = true;
                        // Mute is applied here because setMuted only reaches the player once
                        // isPlay is true. A muted prop set before preparation therefore takes
                        // effect at this point.
                        getHostView().getGSYVideoManager().getPlayer().setNeedMute(mMuted);
                        Map<String, Object> data = new HashMap<>();
                        // getDuration is in milliseconds and the division truncates to whole
                        // seconds, so 95500 ms reports 95.
                        data.put("duration", getHostView().getDuration() / 1000L);
                        onFireEvent("loadedmetadata", data);
                    }

                    /** 点击了开始按键播放 */
                    @Override
                    public void onClickStartIcon(String url, Object... objects) {
                        debug("点击了开始按键播放: " + url);
                    }

                    /** 点击了错误状态下的开始按键 */
                    @Override
                    public void onClickStartError(String url, Object... objects) {
                        debug("点击了错误状态下的开始按键: " + url);
                    }

                    /** 点击了播放状态下的开始按键--->停止 */
                    @Override
                    public void onClickStop(String url, Object... objects) {
                        // The inline and full-screen stop clicks both fire pause and set isPause.
                        // That flag makes the progress listener stop sending timeupdate.
                        debug("点击了播放状态下的开始按键--->停止: " + url);
                        onFireEvent("pause");
                        isPause = true;
                    }

                    /** 点击了全屏播放状态下的开始按键--->停止 */
                    @Override
                    public void onClickStopFullscreen(String url, Object... objects) {
                        debug("点击了全屏播放状态下的开始按键--->停止: " + url);
                        onFireEvent("pause");
                        isPause = true;
                    }

                    /** 点击了暂停状态下的开始按键--->播放 */
                    @Override
                    public void onClickResume(String url, Object... objects) {
                        // Clearing isPause lets the progress listener resume timeupdate events.
                        debug("点击了暂停状态下的开始按键--->播放: " + url);
                        onFireEvent("play");
                        isPause = false;
                    }

                    /** 点击了全屏暂停状态下的开始按键--->播放 */
                    @Override
                    public void onClickResumeFullscreen(String url, Object... objects) {
                        debug("点击了全屏暂停状态下的开始按键--->播放: " + url);
                        //播放器开始切换到播放状态
                        onFireEvent("play");
                        isPause = false;
                    }

                    /** 点击了空白弹出seekbar */
                    @Override
                    public void onClickSeekbar(String url, Object... objects) {
                        debug("点击了空白弹出seekbar: " + url);
                    }

                    /** 点击了全屏的seekbar */
                    @Override
                    public void onClickSeekbarFullscreen(String url, Object... objects) {
                        debug("点击了全屏的seekbar: " + url);

                        Map<String, Object> data = new HashMap<>();
                        // Only the full-screen seekbar click reports seeked. The position is in
                        // milliseconds and is truncated to seconds.
                        data.put("time", getHostView().getGSYVideoManager().getCurrentPosition() / 1000L);
                        onFireEvent("seeked", data);
                    }

                    /** 播放完了 */
                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        debug("播放完了: " + url);
                        // A positive duration prop wins over the player's value. With duration=30,
                        // mDuration is 30000, so both currentTime and duration report 30. With no
                        // prop (0), the player's millisecond duration is cast to int and used
                        // instead.
                        int duration = mDuration > 0 ? mDuration : (int) getHostView().getDuration();
                        Map<String, Object> process = new HashMap<>();
                        process.put("currentTime", duration / 1000);
                        process.put("duration", duration / 1000);
                        // A final timeupdate with currentTime equal to duration goes out before
                        // ended, so the page sees the position at the end.
                        onFireEvent("timeupdate", process);

                        Map<String, Object> data = new HashMap<>();
                        data.put("duration", duration / 1000);
                        onFireEvent("ended", data);

                        // Both flags are reset as if stopped. When looping, startPlayLogic
                        // restarts playback and isPause is cleared so timeupdate resumes. isPlay
                        // stays false until onPrepared sets it again.
                        isPause = true;
                        isPlay = false;

                        if (mLoop) {
                            getHostView().startPlayLogic();
                            isPause = false;
                        }
                    }

                    /** 进入全屏 */
                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        debug("进入全屏: " + url);

                        Map<String, Object> data = new HashMap<>();
                        data.put("fullScreen", true);
                        // The payload has the same shape as in onQuitFullscreen and differs only
                        // in the fullScreen value.
                        data.put("direction", null);
                        onFireEvent("fullscreenchange", data);
                    }

                    /** 退出全屏 */
                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        debug("退出全屏: " + url);

                        Map<String, Object> data = new HashMap<>();
                        data.put("fullScreen", false);
                        data.put("direction", null);
                        onFireEvent("fullscreenchange", data);
                    }

                    /** 进入小窗口 */
                    @Override
                    public void onQuitSmallWidget(String url, Object... objects) {
                        debug("进入小窗口: " + url);
                    }

                    /** 退出小窗口 */
                    @Override
                    public void onEnterSmallWidget(String url, Object... objects) {
                        debug("退出小窗口: " + url);
                    }

                    /** 触摸调整声音 */
                    @Override
                    public void onTouchScreenSeekVolume(String url, Object... objects) {
                        debug("触摸调整声音: " + url);
                    }

                    /** 触摸调整进度 */
                    @Override
                    public void onTouchScreenSeekPosition(String url, Object... objects) {
                        debug("触摸调整进度: " + url);
                    }

                    /** 触摸调整亮度 */
                    @Override
                    public void onTouchScreenSeekLight(String url, Object... objects) {
                        debug("触摸调整亮度: " + url);
                    }

                    /** 播放失败 */
                    @Override
                    public void onPlayError(String url, Object... objects) {
                        // When the player passes more than three extra arguments, the fourth is
                        // put into the log message. A fresh Exception is passed only so the log
                        // carries a stack trace.
                        if (objects.length > 3) {
                            error(String.format("播放错误(%s)", objects[3]), new Exception());
                        } else {
                            error("播放错误", new Exception());
                        }
                        // The error event carries no detail payload in either branch.
                        onFireEvent("error");
                    }

                    /** 点击了空白区域开始播放 */
                    @Override
                    public void onClickStartThumb(String url, Object... objects) {
                        debug("点击了空白区域开始播放: " + url);
                    }

                    /** 点击了播放的空白区域 */
                    @Override
                    public void onClickBlank(String url, Object... objects) {
                        debug("点击了播放中的空白区域: " + url);
                        // Both blank-area callbacks report show=true. This callback never reports
                        // hiding the controls.
                        Map<String, Object> data = new HashMap<>();
                        data.put("show", true);
                        onFireEvent("controlstoggle", data);
                    }

                    /** 点击了全屏播放中的空白区域 */
                    @Override
                    public void onClickBlankFullscreen(String url, Object... objects) {
                        debug("点击了全屏播放中的空白区域: " + url);
                        Map<String, Object> data = new HashMap<>();
                        data.put("show", true);
                        onFireEvent("controlstoggle", data);
                    }

                    /** 非正常播放完了,比如新的播放旧的释放 */
                    @Override
                    public void onComplete(String url, Object... objects) {
                        debug("非正常播放完了,比如新的播放旧的释放: " + url);
                    }

                })
                .setGSYVideoProgressListener(
                        //播放进度 回调
                        (progress, secProgress, currentPosition, duration) -> {
                            // Ticks are dropped while isPause is true, so no timeupdate goes out
                            // between a pause and the next play or resume. Positions arrive in
                            // milliseconds and are sent as whole seconds: a currentPosition of
                            // 12345 becomes 12.
                            if (!isPause) {
                                Map<String, Object> data = new HashMap<>();
                                data.put("currentTime", currentPosition / 1000L);
                                data.put("duration", duration / 1000L);
                                onFireEvent("timeupdate", data);
                            }
                        })
                .setLockClickListener(
                        //锁屏 监听
                        (view, lock) -> {
                            debug("锁定屏幕: " + lock);
                            // The lock flag from the click listener is forwarded unchanged as
                            // detail.lock.
                            Map<String, Object> data = new HashMap<>();
                            data.put("lock", lock);
                            onFireEvent("lock", data);
                        })
                .setGSYStateUiListener(
                        //状态 监听
                        state -> {
                            // res only feeds the debug log. The real effects are isPause updates
                            // for states 2, 5 and 6 and the waiting event for state 3. Values not
                            // listed, such as 4, log an empty label.
                            String res = "";
                            switch (state) {
                                case 0: //正常
                                    res = "正常";
                                    break;
                                case 1: //准备中
                                    res = "准备中";
                                    break;
                                case 2: //播放中
                                    isPause = false;
                                    res = "播放中";
                                    break;
                                case 3: //开始缓冲
                                    onFireEvent("waiting");
                                    res = "开始缓冲";
                                    break;
                                case 5: //暂停
                                    isPause = true;
                                    res = "暂停";
                                    break;
                                case 6: //播放结束
                                    isPause = true;
                                    res = "播放结束";
                                    break;
                                case 7: //播放错误
                                    res = "播放错误";
                                    break;
                                default:
                                    break;
                            }
                            debug("状态: " + res);
                        })
                .build(videoPlayer); //绑定播放器


        //全屏点击
        videoPlayer.getFullscreenButton().setOnClickListener(view -> {
            //直接横屏
            videoPlayer.startWindowFullscreen(getContext(), mFullActionBar, mFullStatusBar);

            // The fullScreen value is read right after startWindowFullscreen returns, so it
            // reports the state after the switch.
            Map<String, Object> data = new HashMap<>();
            data.put("fullScreen", videoPlayer.isIfCurrentIsFullscreen());
            onFireEvent("fullscreenclick", data);
        });

        //返回
        videoPlayer.getBackButton().setOnClickListener(view -> {
            // back-click carries a null detail, like every event fired through the one-argument
            // onFireEvent.
            onFireEvent("back-click");
        });

        Log.d(TAG, "initComponentHostView");
        // The returned view is the host view that getHostView() returns in every setter and method
        // below.
        return videoPlayer;
    }

    @UniComponentProp(name = "poster")
    public void setPoster(String poster) {
        debug("setPoster: " + poster);
        this.mPoster = poster;
        // Each call builds a new ImageView and hands it to the player as its thumbnail. Glide
        // fills it asynchronously, so the image can appear after setThumbImageView has run.
        ImageView imageView = new ImageView(getContext().getApplicationContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Glide is bound to the application context, so the load follows the application's
        // lifecycle rather than the page's.
        Glide.with(getContext().getApplicationContext())
                .load(mPoster)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .into(imageView);
        getHostView().setThumbImageView(imageView);
    }

    @UniComponentProp(name = "title")
    public void setTitle(String title) {
        debug("setTitle: " + title);
        // null becomes "", and setTop treats that as having no title.
        this.mTitle = title == null ? "" : title;
        getHostView().getTitleTextView().setText(mTitle);
        // A title change can show or hide the top bar, so its visibility is recomputed.
        setTop();
    }

    @UniComponentProp(name = "src")
    public void setSrc(String src) {
        debug("setSrc: " + src);
        //地址未变化时不重新加载
        boolean srcUnchanged = mSrc.equals(src);
        this.mSrc = src == null ? "" : src;
        if (!srcUnchanged) {
            setUp();
        }
    }

    /**
     * Empty sources are skipped. The m3u8 test lowercases the whole URL and checks its end, so
     * ".../live.M3U8" matches and the extension is forced to m3u8. The title passed to the view is
     * whatever mTitle holds at this moment.
     */
    private void setUp() {
        if (!TextUtils.isEmpty(mSrc)) {
            if (mSrc.toLowerCase().endsWith("m3u8")) {
                getHostView().setOverrideExtension("m3u8");
            }
            //1、mSrc 视频地址，2、缓存启动、3、title
            getHostView().setUp(mSrc, true, mTitle);
            // Playback starts here when autoplay is already on. setAutoplay starts it when
            // autoplay turns on after the source is set.
            if (mAutoplay) {
                getHostView().startPlayLogic();
            }
        }
    }

    private void setTop() {
        // The top bar is visible when the back button is shown or a title exists. Both setTitle
        // and setShowBackBtn call this method.
        if (mShowBackBtn || !TextUtils.isEmpty(mTitle)) {
            getHostView().getTopContainer().setVisibility(View.VISIBLE);
        } else {
            getHostView().getTopContainer().setVisibility(View.GONE);
        }
    }

    @UniComponentProp(name = "autoplay")
    public void setAutoplay(Boolean autoplay) {
        debug("setAutoplay: " + autoplay);
        // A null value falls back to true, while the field default is false. A true value calls
        // startPlayLogic at once.
        this.mAutoplay = autoplay != null ? autoplay : true;
        if (mAutoplay) {
            getHostView().startPlayLogic();
        }
    }

    @UniComponentProp(name = "loop")
    public void setLoop(Boolean loop) {
        debug("setLoop: " + loop);
        this.mLoop = loop != null ? loop : true;
        // The view's looping flag is always updated. The media player behind it is updated as well
        // only once isPlay is true. onAutoComplete also reads mLoop to restart playback.
        getHostView().setLooping(mLoop);
        if (isPlay) {
            getHostView().getGSYVideoManager().getPlayer().getMediaPlayer().setLooping(mLoop);
        }
    }

    @UniComponentProp(name = "muted")
    public void setMuted(Boolean muted) {
        debug("setMuted: " + muted);
        // Before preparation the value is only stored, and onPrepared applies it.
        this.mMuted = muted != null ? muted : false;
        if (isPlay) {
            getHostView().getGSYVideoManager().getPlayer().setNeedMute(mMuted);
        }
    }

    @UniComponentProp(name = "initial-time")
    public void setInitialTime(int initialTime) {
        debug("setInitialTime: " + initialTime);
        this.mTime = initialTime;
        // The value is in seconds and is converted to milliseconds for seekTo, so 15 seeks to
        // 15000. Zero or negative values leave the position alone.
        if (mTime > 0) {
            getHostView().seekTo(mTime * 1000L);
        }
    }

    @UniComponentProp(name = "duration")
    public void setDuration(int duration) {
        debug("setDuration: " + duration);
        // The value is stored in milliseconds, so 30 becomes 30000. onAutoComplete reads it, and
        // only a positive value replaces the player's own duration.
        this.mDuration = duration * 1000;
    }

    @UniComponentProp(name = "controls")
    public void setControls(Boolean controls) {
        debug("setControls: " + controls);
        this.mControls = controls != null ? controls : true;
        // The start button and bottom bar toggle together. setShowCenterPlayBtn also changes the
        // start button, so whichever of the two props is set last decides its visibility.
        if (mControls) {
            getHostView().getStartButton().setVisibility(View.VISIBLE);
            getHostView().getBottomContainer().setVisibility(View.VISIBLE);
        } else {
            getHostView().getStartButton().setVisibility(View.GONE);
            getHostView().getBottomContainer().setVisibility(View.GONE);
        }
    }

    @UniComponentProp(name = "page-gesture")
    public void setPageGesture(Boolean pageGesture) {
        debug("setPageGesture: " + pageGesture);
        // Null falls back to true, while the field default is false. The result overrides the
        // setIsTouchWiget(false) chosen in the builder.
        mPageGesture = pageGesture != null ? pageGesture : true;
        getHostView().setIsTouchWiget(mPageGesture);
    }

    @UniComponentProp(name = "fullscreen-gesture")
    public void setFullscreenGesture(Boolean fullscreenGesture) {
        debug("setFullscreenGesture: " + fullscreenGesture);
        mFullscreenGesture = fullscreenGesture != null ? fullscreenGesture : true;
        getHostView().setIsTouchWigetFull(mFullscreenGesture);
    }

    @UniComponentProp(name = "direction")
    public void setDirection(int direction) {
        debug("setDirection: " + direction);
        this.mDirection = direction;
    }

    @UniComponentProp(name = "show-fullscreen-btn")
    public void setShowFullscreenBtn(Boolean showFullscreenBtn) {
        debug("setShowFullscreenBtn: " + showFullscreenBtn);
        this.mShowFullscreenBtn = showFullscreenBtn != null ? showFullscreenBtn : true;
        if (mShowFullscreenBtn) {
            getHostView().getFullscreenButton().setVisibility(View.VISIBLE);
        } else {
            getHostView().getFullscreenButton().setVisibility(View.GONE);
        }
    }

    @UniComponentProp(name = "show-play-btn")
    public void setShowPlayBtn(Boolean showPlayBtn) {
        debug("setShowPlayBtn: " + showPlayBtn);
        this.mShowPlayBtn = showPlayBtn != null ? showPlayBtn : true;
    }

    @UniComponentProp(name = "show-center-play-btn")
    public void setShowCenterPlayBtn(Boolean showCenterPlayBtn) {
        debug("setShowCenterPlayBtn: " + showCenterPlayBtn);
        this.mShowCenterPlayBtn = showCenterPlayBtn != null ? showCenterPlayBtn : true;
        if (mShowCenterPlayBtn) {
            getHostView().getStartButton().setVisibility(View.VISIBLE);
        } else {
            getHostView().getStartButton().setVisibility(View.GONE);
        }
    }

    @UniComponentProp(name = "show-loading")
    public void setShowLoading(Boolean showLoading) {
        debug("setShowLoading: " + showLoading);
        this.mShowLoading = showLoading != null ? showLoading : true;
    }

    @UniComponentProp(name = "enable-progress-gesture")
    public void setEnableProgressGesture(Boolean enableProgressGesture) {
        debug("setEnableProgressGesture: " + enableProgressGesture);
        this.mEnableProgressGesture = enableProgressGesture != null ? enableProgressGesture : true;
    }

    @UniComponentProp(name = "show-mute-btn")
    public void setShowMuteBtn(Boolean showMuteBtn) {
        debug("setShowMuteBtn: " + showMuteBtn);
        this.mShowMuteBtn = showMuteBtn != null ? showMuteBtn : false;
    }

    @UniComponentProp(name = "enable-play-gesture")
    public void setEnablePlayGesture(Boolean enablePlayGesture) {
        debug("setEnablePlayGesture: " + enablePlayGesture);
        this.mEnablePlayGesture = enablePlayGesture != null ? enablePlayGesture : true;
        getHostView().setEnableDoublePlay(mEnablePlayGesture);
    }

    @UniComponentProp(name = "show-back-btn")
    public void setShowBackBtn(Boolean showBackBtn) {
        debug("setShowBackBtn: " + showBackBtn);
        this.mShowBackBtn = showBackBtn != null ? showBackBtn : true;
        // The view change alone is not enough, because hiding the back button may also leave the
        // top bar with nothing to show; setTop re-checks that.
        if (mShowBackBtn) {
            getHostView().getBackButton().setVisibility(View.VISIBLE);
        } else {
            getHostView().getBackButton().setVisibility(View.GONE);
        }
        setTop();
    }

    @UniJSMethod
    public void play() {
        // There are three cases. Prepared and paused calls start(). Prepared and playing leaves
        // the view as is. Never prepared, or reset by onAutoComplete, runs startPlayLogic to load
        // mSrc again. In every case isPause is cleared and play is fired, even if nothing changed.
        if (isPlay) {
            if (isPause) {
                getHostView().start();
                debug("play: start");
            }
        } else {
            getHostView().startPlayLogic();
            debug("play: startPlayLogic");
        }
        isPause = false;
        onFireEvent("play");
    }

    @UniJSMethod
    public void pause() {
        // Nothing happens before preparation, not even an event. Once prepared, the view's start()
        // is called only when isPause is false, and pause fires either way. isPause itself is left
        // to the state listener and the stop callbacks.
        if (isPlay) {
            debug("pause");
            if (!isPause) {
                getHostView().start();
            }
            onFireEvent("pause");
        }
    }

    @UniJSMethod
    public void seek(int position) {
        // position is in seconds and is converted to milliseconds. Calls made before preparation
        // are dropped, not queued.
        if (isPlay) {
            debug("seek: " + position);
            getHostView().getGSYVideoManager().seekTo(position * 1000L);
        }
    }

    @UniJSMethod
    public void stop() {
        if (isPlay) {
            // Ignored until prepared, and neither isPlay nor isPause changes here.
            getHostView().getGSYVideoManager().stop();
        }
    }

    @UniJSMethod
    public void playbackRate(float rate) {
        // The rate applies to the view even before preparation, unlike seek and stop.
        getHostView().setSpeedPlaying(rate, true);
    }

    @UniJSMethod
    public void requestFullScreen() {
        // The method only enters full screen when not already there. It uses the same action-bar
        // and status-bar flags as the full-screen button.
        if (!getHostView().isIfCurrentIsFullscreen()) {
            getHostView().startWindowFullscreen(getContext(), mFullActionBar, mFullStatusBar);
        }
    }

    @UniJSMethod
    public void exitFullScreen() {
        // The method only leaves full screen when currently in it. No fullscreenchange is fired
        // here; that event comes from the onQuitFullscreen callback.
        if (getHostView().isIfCurrentIsFullscreen()) {
            getHostView().onBackFullscreen();
        }
    }

    @UniJSMethod
    public void showStatusBar() {
        // This only changes the view's full-screen status-bar setting and fires no event.
        getHostView().setFullHideStatusBar(false);
    }

    @UniJSMethod
    public void hideStatusBar() {
        getHostView().setFullHideStatusBar(true);
    }

    public void onFireEvent(final String eventName, final Map<String, Object> data) {
        // Every event carries a map with a single "detail" key, and the page reads the values from
        // there.
        Map<String, Object> detail = new HashMap<>();
        detail.put("detail", data);
        fireEvent(eventName, detail);
    }

    public void onFireEvent(final String eventName) {
        Map<String, Object> detail = new HashMap<>();
        // detail is put explicitly as null so events without data keep the same shape.
        detail.put("detail", null);
        fireEvent(eventName, detail);
    }

    //销毁视频播放器
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The current player is released even when it has ended or is still loading, since it
        // holds the media from startPlayLogic on. orientationUtils is checked for null because this
        // class never assigns it.
        getHostView().getCurrentPlayer().release();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        debug("onActivityDestroy");
    }

    //暂停视频播放
    @Override
    public void onActivityPause() {
        // This follows pause(). When prepared, start() is called only if isPause is false, and
        // pause is fired. Before preparation nothing is fired.
        super.onActivityPause();
        if (isPlay) {
            if (!isPause) {
                getHostView().start();
            }
            onFireEvent("pause");
        }
    }

    /** debug 信息 */
    private void debug(String text) {
        Log.d(TAG, text);
    }

    /** 输出错误 */
    private void error(String text, Exception exception) {
        Log.e(TAG, text, exception);
    }

    /** 视频外链 */
    protected String mSrc = "";
    /** 是否自动播放 */
    protected boolean mAutoplay = false;
    /** 视频 首帧图片 */
    protected String mPoster;
    /** 是否循环 */
    protected boolean mLoop = false;
    /** 是否 静音 */
    protected boolean mMuted = false;
    /** 起始时间 */
    protected int mTime = 0;
    /** 视频时长(毫秒) */
    protected int mDuration = 0;
    /** 是否显示 默认播放 控制条*/
    protected boolean mControls = true;
    /** 是否允许页面手势 */
    protected boolean mPageGesture = false;
    /** 是否允许全屏手势 */
    protected boolean mFullscreenGesture = true;
    /** 播放方向 */
    protected int mDirection = 0;
    /** 是否显示全屏按钮 */
    protected boolean mShowFullscreenBtn = true;
    /** 是否显示暂停/播放按钮 */
    protected boolean mShowPlayBtn = true;
    /** 是否显示视屏 中心播放按钮 */
    protected boolean mShowCenterPlayBtn = true;
    /** 是否显示视屏 loading 动画 */
    protected boolean mShowLoading = true;
    /** 是否允许进度控制手势 */
    protected boolean mEnableProgressGesture = true;
    /** 是否显示静音按钮 */
    protected boolean mShowMuteBtn = false;
    /** 视频标题 */
    protected String mTitle = "";
    /** 是否允许双击暂停播放 */
    protected boolean mEnablePlayGesture = true;
    /** 是否显示 返回键 */
    protected boolean mShowBackBtn = false;
    /** 全屏时是否隐藏ActionBar，true隐藏，false显示 */
    protected boolean mFullActionBar;
    /** 全屏时是否隐藏状态栏，true隐藏，false显示 */
    protected boolean mFullStatusBar = false;

}
