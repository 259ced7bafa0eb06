/*
 * Every state change goes through setState, which relabels the start button and reports to the
 * state listener. setState also starts the 300 ms progress task, which runs only while the state
 * is playing (2). clickStartIcon moves between pause, resume and a fresh prepareVideo. The
 * MediaPlayer's prepared, completion and error listeners set the rest of the states. The callback
 * field never holds null, since an empty GSYSampleCallBack replaces a missing one.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;

import java.io.IOException;

/**
 * Stand-in for GSYVideoPlayer (not served here): GSY's player view classes flattened into one. It plays through
 * the manager PlayerFactory names (android.media.MediaPlayer, no video picture), drives the callbacks and
 * listeners from it, and shows placeholder controls: solid shapes with a word on each button.
 */
public abstract class GSYBaseVideoPlayer extends FrameLayout {

    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;

    private final float mDp;
    private final ImageView mBackButton;
    private final TextView mTitleTextView;
    private final TextView mStartButton;
    private final ImageView mFullscreenButton;
    private final TextView mLockButton;
    private final FrameLayout mThumbLayout;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGesture;

    private VideoAllCallBack mCallBack = new GSYSampleCallBack();
    private GSYVideoProgressListener mProgressListener;
    private GSYStateUiListener mStateUiListener;
    private LockClickListener mLockClickListener;
    private IPlayerManager mPlayer;
    private String mUrl;
    private String mTitle = "";
    private int mState;
    private boolean mPrepared, mLooping, mStartAfterPrepared = true, mNeedLockFull, mLock, mFullHideStatusBar;
    private boolean mIfCurrentIsFullscreen;
    private long mSeekOnStart;
    private float mSpeed = 1f;
    private Activity mFullActivity;
    private ViewGroup mOldParent;
    private int mOldIndex;
    private ViewGroup.LayoutParams mOldParams;

    /** Calls the progress listener every 300 ms while playing. */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = mediaPlayer();
            if (mState != 2 || mp == null || !mp.isPlaying()) {
                return;
            }
            if (mProgressListener != null) {
                long position = mp.getCurrentPosition(), duration = mp.getDuration();
                // secProgress, the second argument, is always 0 here, unlike GSY, which passes the
                // buffered percentage.
                mProgressListener.onProgress(duration > 0 ? position * 100 / duration : 0, 0, position, duration);
            }
            mHandler.postDelayed(this, 300);
        }
    };

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = Boolean.TRUE.equals(fullFlag);
        mDp = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        mThumbLayout = new FrameLayout(context);
        addView(mThumbLayout, new LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0x99000000);
        mBackButton = new ImageView(context);
        mBackButton.setImageDrawable(shape(0xFFE67E22, "返回"));
        top.addView(mBackButton, new LinearLayout.LayoutParams(dp(56), dp(32)));
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setPadding(dp(8), 0, dp(8), 0);
        top.addView(mTitleTextView);
        mTopContainer = top;
        addView(top, new LayoutParams(-1, dp(40), Gravity.TOP));

        mStartButton = button("播放", 0xFF27AE60);
        mStartButton.setOnClickListener(v -> clickStartIcon());
        addView(mStartButton, new LayoutParams(dp(72), dp(40), Gravity.CENTER));

        mLockButton = button("锁", 0xFF8E44AD);
        mLockButton.setVisibility(GONE);
        mLockButton.setOnClickListener(v -> {
            mLock = !mLock;
            if (mLockClickListener != null) {
                mLockClickListener.onClick(v, mLock);
            }
        });
        addView(mLockButton, new LayoutParams(dp(40), dp(40), Gravity.CENTER_VERTICAL | Gravity.START));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        bottom.setBackgroundColor(0x99000000);
        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageDrawable(shape(0xFF2980B9, "全屏"));
        bottom.addView(mFullscreenButton, new LinearLayout.LayoutParams(dp(56), dp(32)));
        mBottomContainer = bottom;
        addView(bottom, new LayoutParams(-1, dp(40), Gravity.BOTTOM));

        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mIfCurrentIsFullscreen) {
                    mCallBack.onClickBlankFullscreen(mUrl, mTitle, GSYBaseVideoPlayer.this);
                } else {
                    mCallBack.onClickBlank(mUrl, mTitle, GSYBaseVideoPlayer.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchDoubleUp(e);
                return true;
            }
        });
    }

    public abstract void startPlayLogic();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGesture.onTouchEvent(event);
        return true;
    }

    /** A double tap on the video toggles play and pause. */
    protected void touchDoubleUp(MotionEvent e) {
        clickStartIcon();
    }

    /** The start button: pauses when playing, resumes when paused, otherwise starts playback. */
    protected void clickStartIcon() {
        if (mState == 2) {
            mediaPlayer().pause();
            if (mIfCurrentIsFullscreen) {
                mCallBack.onClickStopFullscreen(mUrl, mTitle, this);
            } else {
                mCallBack.onClickStop(mUrl, mTitle, this);
            }
            setState(5);
        } else if (mState == 5) {
            startPlayer();
            if (mIfCurrentIsFullscreen) {
                mCallBack.onClickResumeFullscreen(mUrl, mTitle, this);
            } else {
                mCallBack.onClickResume(mUrl, mTitle, this);
            }
            setState(2);
        } else if (mState != 1) {
            if (mState == 7) {
                mCallBack.onClickStartError(mUrl, mTitle, this);
            } else {
                mCallBack.onClickStartIcon(mUrl, mTitle, this);
            }
            startPlayLogic();
        }
    }

    /** Makes a new player through GSYVideoManager and prepares the source; an error ends in onPlayError. */
    protected void prepareVideo() {
        mPrepared = false;
        mCallBack.onStartPrepared(mUrl, mTitle, this);
        setState(1);
        mPlayer = GSYVideoManager.instance().newPlayer();
        MediaPlayer mp = mPlayer.getAndroidPlayer();
        mp.setOnPreparedListener(p -> {
            mPrepared = true;
            if (mSeekOnStart > 0) {
                p.seekTo((int) mSeekOnStart);
                mSeekOnStart = 0;
            }
            mCallBack.onPrepared(mUrl, mTitle, this);
            if (mStartAfterPrepared) {
                startPlayer();
                setState(2);
            } else {
                setState(5);
            }
        });
        mp.setOnCompletionListener(p -> {
            setState(6);
            mCallBack.onAutoComplete(mUrl, mTitle, this);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            onError(what, extra);
            return true;
        });
        try {
            if (TextUtils.isEmpty(mUrl)) {
                throw new IOException("no source");
            }
            mp.setDataSource(mUrl);
            mp.setLooping(mLooping);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onError(int what, int extra) {
        mPrepared = false;
        setState(7);
        mCallBack.onPlayError(mUrl, mTitle, this, what, extra);
    }

    private void startPlayer() {
        mediaPlayer().start();
        if (mSpeed != 1f) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            mediaPlayer().setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        } catch (IllegalStateException | IllegalArgumentException e) {
            // MediaPlayer refuses this speed
        }
    }

    /**
     * Only states 0, 1, 2, 5, 6 and 7 are ever set here. This player never reports buffering (3),
     * unlike GSY.
     */
    private void setState(int state) {
        mState = state;
        mStartButton.setText(state == 2 ? "暂停" : "播放");
        mHandler.removeCallbacks(mProgressTask);
        if (state == 2) {
            mHandler.postDelayed(mProgressTask, 300);
        }
        if (mStateUiListener != null) {
            mStateUiListener.onStateChanged(state);
        }
    }

    private MediaPlayer mediaPlayer() {
        return mPlayer == null ? null : mPlayer.getAndroidPlayer();
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        // cacheWithPlay is ignored and true is always returned, unlike GSY, which uses that flag
        // to cache the source while it plays.
        mUrl = url;
        mTitle = title == null ? "" : title;
        mTitleTextView.setText(mTitle);
        return true;
    }

    /** No effect: MediaPlayer finds the format itself. */
    public void setOverrideExtension(String overrideExtension) {
    }

    /** Applied when the next player is made. */
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    /** Seeks the prepared player; before that, stores the start position. */
    public void seekTo(long position) {
        if (mPrepared) {
            mediaPlayer().seekTo((int) position);
        } else {
            mSeekOnStart = position;
        }
    }

    public void setSpeedPlaying(float speed, boolean soundTouch) {
        // soundTouch is ignored here, unlike GSY, which passes it on to the player manager along
        // with the speed.
        mSpeed = speed;
        if (mState == 2) {
            applySpeed();
        }
    }

    /** The duration in ms; 0 before prepared. */
    public long getDuration() {
        return mPrepared ? mediaPlayer().getDuration() : 0;
    }

    public void release() {
        if (mPlayer != null && GSYVideoManager.instance().getPlayer() == mPlayer) {
            GSYVideoManager.instance().release();
        }
        mPlayer = null;
        mPrepared = false;
        setState(0);
    }

    public GSYVideoViewBridge getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** Shows this player full screen, moved into the activity's decor view over everything. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // This view is moved into the decor view and returned, unlike GSY, which builds a new
        // full-screen player instance and returns that.
        if (mIfCurrentIsFullscreen) {
            return this;
        }
        mFullActivity = (Activity) context;
        mOldParent = (ViewGroup) getParent();
        if (mOldParent != null) {
            mOldIndex = mOldParent.indexOfChild(this);
            mOldParams = getLayoutParams();
            mOldParent.removeView(this);
        }
        ((ViewGroup) mFullActivity.getWindow().getDecorView()).addView(this, new LayoutParams(-1, -1));
        mIfCurrentIsFullscreen = true;
        hideStatusBar(statusBar || mFullHideStatusBar);
        mLockButton.setVisibility(mNeedLockFull ? VISIBLE : GONE);
        mCallBack.onEnterFullscreen(mUrl, mTitle, this);
        return this;
    }

    /** Puts the full-screen player back where it was. */
    public void onBackFullscreen() {
        if (!mIfCurrentIsFullscreen || mFullActivity == null) {
            return;
        }
        hideStatusBar(false);
        ((ViewGroup) getParent()).removeView(this);
        if (mOldParent != null) {
            mOldParent.addView(this, mOldIndex, mOldParams);
        }
        mIfCurrentIsFullscreen = false;
        mLock = false;
        mLockButton.setVisibility(GONE);
        mCallBack.onQuitFullscreen(mUrl, mTitle, this);
    }

    /** Whether full screen hides the status bar; applied at once when full screen. */
    public void setFullHideStatusBar(boolean fullHideStatusBar) {
        mFullHideStatusBar = fullHideStatusBar;
        if (mIfCurrentIsFullscreen && mFullActivity != null) {
            hideStatusBar(fullHideStatusBar);
        }
    }

    private void hideStatusBar(boolean hide) {
        if (hide) {
            mFullActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mFullActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public GSYBaseVideoPlayer getCurrentPlayer() {
        // Always this, since full screen reuses this view. GSY returns the separate full-window
        // player while one is showing.
        return this;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /** Shows the view (a poster) in the thumb area behind the controls. */
    public void setThumbImageView(View view) {
        mThumbLayout.removeAllViews();
        mThumbLayout.addView(view, new LayoutParams(-1, -1));
    }

    /** No slide gestures in the stand-in. */
    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    /** No slide gestures in the stand-in. */
    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        mStartAfterPrepared = startAfterPrepared;
    }

    /** Shows the lock button when full screen. */
    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mCallBack = callBack == null ? new GSYSampleCallBack() : callBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mProgressListener = listener;
    }

    public void setGSYStateUiListener(GSYStateUiListener listener) {
        mStateUiListener = listener;
    }

    public void setLockClickListener(LockClickListener listener) {
        mLockClickListener = listener;
    }

    private int dp(int value) {
        return (int) (value * mDp);
    }

    private TextView button(String word, int colour) {
        TextView button = new TextView(getContext());
        button.setText(word);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackground(shape(colour, null));
        return button;
    }

    /** A rounded shape of the colour, with the word drawn on it when given. */
    private GradientDrawable shape(int colour, String word) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * mDp);
        paint.setTextAlign(Paint.Align.CENTER);
        GradientDrawable drawable = new GradientDrawable() {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                if (word != null) {
                    Rect b = getBounds();
                    canvas.drawText(word, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
        };
        drawable.setColor(colour);
        drawable.setCornerRadius(6 * mDp);
        return drawable;
    }
}
