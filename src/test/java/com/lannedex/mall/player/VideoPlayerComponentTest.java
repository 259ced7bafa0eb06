/*
 * Robolectric tests drive VideoPlayerComponent through its prop setters and methods on a real host
 * view. The overridden UniSDKInstance.fireEvent collects every event the component fires: names
 * keeps their order, and details keeps the detail map of each type. Playback timing comes from the
 * ShadowMediaPlayer media info registered for SRC. Time moves only when a test idles the main
 * looper. create builds a fresh page and component for each test, and the helpers reach into the
 * player and the view tree.
 */
package com.lannedex.mall.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Registering SpeedShadow is what lets methodsControlPlayback read back the rate that playbackRate
 * hands to MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerComponentTest.SpeedShadow.class)
public class VideoPlayerComponentTest {

    /** MediaPlayer's playback speed is native; this records it. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        /**
         * The field is static, so it lives across tests; only methodsControlPlayback reads it, and
         * only after setting it.
         */
        static float speed;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Only the speed is kept; the other fields of params are dropped and nothing reaches a
            // real player.
            speed = params.getSpeed();
        }
    }

    private static final String SRC = "/sdcard/v.mp4";
    private final List<String> names = new ArrayList<>();
    /**
     * A later event of the same type overwrites the earlier one, so detail() always reads the most
     * recent event of that type.
     */
    private final Map<String, Map<String, Object>> details = new HashMap<>();
    private Activity page;
    private FrameLayout root;
    private VideoPlayerComponent c;

    @Before
    @SuppressWarnings("unchecked")
    public void create() {
        // Gives SRC a 3000 ms length and a preparation delay of 0, so it prepares as soon as the
        // looper runs; no other path gets media info here, and badSourceFiresError relies on its
        // missing path failing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // setup() takes the activity through create, start and resume, so the page has a window
        // that the full-screen test can use.
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        root = new FrameLayout(page);
        page.setContentView(root);
        // Events are captured here instead of going to the page's script; the unchecked cast
        // assumes each event's "detail" entry is a map.
        UniSDKInstance instance = new UniSDKInstance(page, false) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                names.add(type);
                details.put(type, (Map<String, Object>) params.get("detail"));
            }
        };
        c = new VideoPlayerComponent(instance, null, new AbsComponentData("jsjmall-video"));
        // The -1 values are MATCH_PARENT. The host view needs a parent so that exitFullScreen has
        // a place to return it to, which is checked against root.
        root.addView(c.getHostView(), new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Advances the main looper clock by ms and runs every task due by then; position polling and
     * timeupdate events happen only inside these calls.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Values arrive as any Number and longValue truncates them, so a position of 2.3 s reads as 2.
     * This throws NullPointerException if that event type never fired.
     */
    private long detail(String type, String key) {
        return ((Number) details.get(type).get(key)).longValue();
    }

    /**
     * Goes through the manager to the live MediaPlayer; after onActivityDestroy getPlayer() is
     * null, so tests keep a reference before destroying.
     */
    private MediaPlayer mp() {
        return c.getHostView().getGSYVideoManager().getPlayer().getAndroidPlayer();
    }

    /**
     * The 10 ms idle lets the zero-delay prepare and the start callbacks run, so the play-related
     * events have fired on return.
     */
    private void play() {
        c.setSrc(SRC);
        c.play();
        idle(10);
    }

    /**
     * Depth-first search for the first ImageView scaled CENTER_CROP, taken as the poster view; it
     * returns null if none exists, and the test would then fail with a NullPointerException.
     */
    private static ImageView poster(View v) {
        if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER_CROP) {
            return (ImageView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = poster(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void propsSetTheViews() throws Exception {
        // A 40×30 solid red PNG written to the cache directory gives setPoster a real local file
        // to decode.
        File png = new File(page.getCacheDir(), "poster.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        c.setSrc(SRC);
        c.setTitle("T");
        c.setPoster(png.getPath());
        c.setAutoplay(false);
        c.setLoop(false);
        c.setMuted(false);
        c.setInitialTime(1);
        c.setDuration(30);
        c.setShowBackBtn(false);
        c.setControls(false);
        c.setShowFullscreenBtn(false);
        c.setShowCenterPlayBtn(true);
        c.setPageGesture(true);
        c.setFullscreenGesture(false);
        c.setEnablePlayGesture(false);
        c.setDirection(90);
        c.setShowPlayBtn(false);
        c.setShowLoading(false);
        c.setEnableProgressGesture(false);
        c.setShowMuteBtn(true);
        // a prop handed over as null keeps its default
        c.setShowPlayBtn(null);
        c.setShowLoading(null);
        c.setEnableProgressGesture(null);
        c.setShowMuteBtn(null);
        VideoPlayer p = c.getHostView();
        // With autoplay off, the title "T" shows the top bar, showBackBtn false hides back,
        // controls false hides the bottom bar, and showCenterPlayBtn true shows the start button.
        assertEquals("T", p.getTitleTextView().getText().toString());
        assertEquals(View.VISIBLE, p.getTopContainer().getVisibility());
        assertEquals(View.GONE, p.getBackButton().getVisibility());
        assertEquals(View.GONE, p.getBottomContainer().getVisibility());
        assertEquals(View.GONE, p.getFullscreenButton().getVisibility());
        assertEquals(View.VISIBLE, p.getStartButton().getVisibility());
        c.setTitle(null);
        // With the back button hidden, a null title leaves nothing in the top bar, so it is
        // hidden; turning the back button on brings it back.
        assertEquals(View.GONE, p.getTopContainer().getVisibility());
        c.setShowBackBtn(true);
        c.setControls(true);
        c.setShowCenterPlayBtn(false);
        assertEquals(View.VISIBLE, p.getTopContainer().getVisibility());
        assertEquals(View.VISIBLE, p.getBackButton().getVisibility());
        assertEquals(View.VISIBLE, p.getBottomContainer().getVisibility());
        assertEquals(View.GONE, p.getStartButton().getVisibility());
        // No setter fires an event while autoplay is off and play is never called.
        assertTrue(names.isEmpty());
        ImageView thumb = poster(p);
        // The poster loads off the main thread, so this loop alternates looper idling with real
        // sleeps for up to 100 rounds (about 7 s) until the drawable arrives.
        for (int i = 0; i < 100 && thumb.getDrawable() == null; i++) {
            idle(20);
            Thread.sleep(50);
        }
        assertNotNull(thumb.getDrawable());
    }

    @Test
    public void playsToTheEnd() {
        play();
        // The first three events must include these three types in any order.
        assertTrue(names.subList(0, 3).containsAll(List.of("loadstart", "loadeddata", "play")));
        // Durations are reported in whole seconds: 3000 ms gives 3.
        assertEquals(3, detail("loadedmetadata", "duration"));
        idle(1000);
        assertEquals(3, detail("timeupdate", "duration"));
        assertTrue(detail("timeupdate", "currentTime") < 3);
        // 10 + 1000 + 2100 = 3110 ms passes the 3000 ms end, so the last two events are a final
        // timeupdate at 3 followed by ended.
        idle(2100);
        assertEquals(List.of("timeupdate", "ended"), names.subList(names.size() - 2, names.size()));
        assertEquals(3, detail("timeupdate", "currentTime"));
        assertEquals(3, detail("ended", "duration"));
        // the duration prop is what ended reports; play after the end starts anew
        c.setDuration(30);
        c.play();
        idle(3100);
        // ended and the last timeupdate both report the 30 from the duration prop, not the media's
        // 3 seconds.
        assertEquals(30, detail("ended", "duration"));
        assertEquals(30, detail("timeupdate", "currentTime"));
    }

    @Test
    public void loopStartsAgainUntilTurnedOff() {
        c.setLoop(true);
        play();
        assertTrue(mp().isLooping());
        // 3510 ms into a 3000 ms looping clip the position is about 0.5 s, which truncates to 0,
        // and no ended fires.
        idle(3500);
        assertFalse(names.contains("ended"));
        assertTrue(mp().isPlaying());
        assertEquals(0, detail("timeupdate", "currentTime"));
        // The loop change must reach the live player, or the clip would keep looping and ended
        // would never come.
        c.setLoop(false);
        assertFalse(mp().isLooping());
        idle(3000);
        assertTrue(names.contains("ended"));
        MediaPlayer ended = mp();
        c.onActivityDestroy();
        // END is ShadowMediaPlayer's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
    }

    @Test
    public void badSourceFiresError() {
        c.setAutoplay(true);
        // Autoplay with no source set already fires error as its last event.
        assertEquals("error", names.get(names.size() - 1));
        names.clear();
        c.setSrc("/sdcard/missing.mp4");
        assertTrue(names.contains("error"));
        assertFalse(names.contains("loadedmetadata"));
    }

    @Test
    public void beforePrepared() {
        // None of these calls may throw or fire an event before a player exists. Muted and the 2 s
        // start time are held and applied on play: volume 0 and a position of 2000 ms, within 20.
        c.setMuted(true);
        c.setInitialTime(2);
        c.pause();
        c.seek(1);
        c.stop();
        c.onActivityPause();
        assertTrue(names.isEmpty());
        play();
        assertEquals(0f, shadowOf(mp()).getLeftVolume(), 0);
        assertEquals(2000, mp().getCurrentPosition(), 20);
        c.setMuted(false);
        assertEquals(1f, shadowOf(mp()).getLeftVolume(), 0);
    }

    @Test
    public void methodsControlPlayback() {
        play();
        c.pause();
        assertEquals("pause", names.get(names.size() - 1));
        assertFalse(mp().isPlaying());
        // After pause no timeupdate may arrive, so the event count stays the same across 1000 ms
        // of idling.
        int updates = names.size();
        idle(1000);
        assertEquals(updates, names.size());
        c.play();
        assertEquals("play", names.get(names.size() - 1));
        assertTrue(mp().isPlaying());
        c.seek(2);
        idle(300);
        // seek(2) plus 300 ms of playback reaches about 2.3 s, reported as 2.
        assertEquals(2, detail("timeupdate", "currentTime"));
        c.playbackRate(1.5f);
        assertEquals(1.5f, SpeedShadow.speed, 0);
        // enable-play-gesture: a double tap on the video toggles play only when allowed
        c.setEnablePlayGesture(false);
        doubleTap();
        assertTrue(mp().isPlaying());
        c.setEnablePlayGesture(true);
        doubleTap();
        assertFalse(mp().isPlaying());
        c.play();
        // stop must also stop the periodic timeupdate events; the count check over 1000 ms covers
        // that.
        c.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mp()).getState());
        updates = names.size();
        idle(1000);
        assertEquals(updates, names.size());
    }

    /**
     * Two down/up pairs at (5, 200), 100 ms apart, with each up 10 ms after its down. This stays
     * inside the platform double-tap timeout, so a gesture detector sees one double tap.
     */
    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        for (long d : new long[] {0, 100}) {
            c.getHostView().dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 5, 200, 0));
            c.getHostView().dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 10, MotionEvent.ACTION_UP, 5, 200, 0));
        }
    }

    @Test
    public void fullScreenAndButtons() {
        VideoPlayer p = c.getHostView();
        // Full screen moves the host view into the window's decor view and reports fullScreen
        // true; exitFullScreen puts it back under root and reports false.
        c.requestFullScreen();
        assertSame(page.getWindow().getDecorView(), p.getParent());
        assertEquals(Boolean.TRUE, details.get("fullscreenchange").get("fullScreen"));
        c.hideStatusBar();
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        c.showStatusBar();
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        c.exitFullScreen();
        assertSame(root, p.getParent());
        assertEquals(Boolean.FALSE, details.get("fullscreenchange").get("fullScreen"));
        p.getFullscreenButton().performClick();
        assertEquals(Boolean.TRUE, details.get("fullscreenclick").get("fullScreen"));
        // The back button fires back-click with whatever detail it carries; only the name is
        // checked.
        p.getBackButton().performClick();
        assertTrue(names.contains("back-click"));
    }

    @Test
    public void pageLifecycle() {
        play();
        // Leaving the page pauses a playing video and fires pause.
        c.onActivityPause();
        assertEquals("pause", names.get(names.size() - 1));
        assertFalse(mp().isPlaying());
        MediaPlayer player = mp();
        c.onActivityDestroy();
        // Destroy clears the manager's player and releases the MediaPlayer, which the shadow shows
        // as END.
        assertNull(c.getHostView().getGSYVideoManager().getPlayer());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
