/*
 * Tests FFmpegModule by running the ffmpeg and ffprobe programs, which must be on the path. clip()
 * generates test videos, probe() reads stream fields back, and call() returns the reply only if
 * the callback ran before the module method returned. The stop tests run a long conversion on a
 * second thread and end it through cancel or activity destroy.
 */
package com.lannedex.mall.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private FFmpegModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new FFmpegModule();
        // A plain instance, since these tests read replies, not events.
        module.mUniSDKInstance = new UniSDKInstance(activity, false);
        module.onActivityCreate();
    }

    /** A test clip of the given length made by ffmpeg, with the given output options. */
    private String clip(String name, int seconds, String... options) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // Generates a 320x240 picture at 10 frames per second plus a sine tone, cut to the given
        // seconds; the extra options come before the path so they apply to the output.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc2=size=320x240:rate=10", "-f", "lavfi", "-i", "sine", "-t", "" + seconds));
        cmd.addAll(Arrays.asList(options));
        cmd.add(path);
        // inheritIO shows ffmpeg's own errors, and any exit code but 0 fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return path;
    }

    private static String probe(String path, String entries) throws Exception {
        // csv=p=0 prints only values, comma-separated, one line per stream, so a video-then-audio
        // file reads mpeg4,240 then aac.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** Calls a module method and returns what JS receives. */
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, JSONObject param) {
        // The array lets the lambda store the reply; out[0] stays null if the callback has not run
        // when the method returns.
        JSONObject[] out = new JSONObject[1];
        method.accept(param, data -> out[0] = JSON.parseObject(JSON.toJSONString(data)));
        return out[0];
    }

    private static JSONObject url(String url) {
        JSONObject param = new JSONObject();
        param.put("url", url);
        return param;
    }

    private static void assertJpegIn(File dir, JSONObject data) throws Exception {
        File jpeg = new File(data.getString("path"));
        assertEquals(dir, jpeg.getParentFile());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // Every JPEG starts with the bytes FF D8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void toMP4RemuxesMp4IntoExternalCache() throws Exception {
        String mp4 = clip("a.mp4", 1, "-c:v", "mpeg4");
        JSONObject result = call(module::toMP4, url(mp4));
        assertFalse(result.getBooleanValue("error"));
        String out = result.getString("data");
        assertEquals(activity.getExternalCacheDir(), new File(out).getParentFile());
        // The codec and the 240 height are unchanged, so an MP4 input is copied, not encoded
        // again.
        assertEquals("mpeg4,240\naac", probe(out, "stream=codec_name,height"));
    }

    @Test
    public void toMP4EncodesOtherFormatsAsH264Aac720() throws Exception {
        // 270x480 at 720 high would be 405 wide, which libx264 refuses; the width must come out even.
        JSONObject result = call(module::toMP4, url(clip("a.avi", 1, "-s", "270x480")));
        assertFalse(result.getBooleanValue("error"));
        assertEquals("h264,406,720\naac", probe(result.getString("data"), "stream=codec_name,width,height"));
    }

    @Test
    public void videoCoverWritesJpegBesideVideoOrIntoRoot() throws Exception {
        JSONObject param = url(clip("a.mp4", 1));
        // Time is passed as text; root is unset, so the JPEG lands beside the video.
        param.put("time", "0.5");
        JSONObject result = call(module::videoCover, param);
        assertFalse(result.getBooleanValue("error"));
        assertJpegIn(tmp.getRoot(), result.getJSONObject("data"));
        // duration is the command's run time in milliseconds, so any real run gives more than 0.
        assertTrue(result.getJSONObject("data").getLongValue("duration") > 0);

        File root = tmp.newFolder("root");
        // Without time and with root set, the JPEG goes into root instead.
        param.remove("time");
        param.put("root", root.getPath());
        assertJpegIn(root, call(module::videoCover, param).getJSONObject("data"));
    }

    @Test
    public void toWavWrites16kMonoBesideSource() throws Exception {
        JSONObject result = call(module::toWav, url(clip("a.avi", 1)));
        assertFalse(result.getBooleanValue("error"));
        String wav = result.getString("data");
        assertEquals(tmp.getRoot(), new File(wav).getParentFile());
        // 16-bit little-endian PCM at 16000 Hz, one channel.
        assertEquals("pcm_s16le,16000,1", probe(wav, "stream=codec_name,sample_rate,channels"));
    }

    /** Starts a long conversion, stops it with the given call, and expects 转换失败 soon after. */
    private void assertStops(Runnable stop) throws Exception {
        // 600 seconds keeps the conversion running when the stop call comes.
        JSONObject param = url(clip("long.avi", 600, "-q:v", "31"));
        JSONObject[] result = new JSONObject[1];
        File cache = activity.getExternalCacheDir();
        int before = cache.list().length;
        Thread conversion = new Thread(() -> result[0] = call(module::toMP4, param));
        conversion.start();
        // ffmpeg writes its output file once it runs
        for (int i = 0; i < 300 && cache.list().length == before; i++) {
            Thread.sleep(100);
        }
        stop.run();
        // Allows up to 10 seconds for the stopped conversion to answer; a null result means it
        // never did.
        conversion.join(10000);
        assertNotNull(result[0]);
        assertTrue(result[0].getBooleanValue("error"));
        assertEquals("转换失败", result[0].getString("msg"));
    }

    @Test
    public void cancelEndsRunningConversion() throws Exception {
        assertStops(module::cancel);
    }

    @Test
    public void activityDestroyEndsRunningConversion() throws Exception {
        assertStops(module::onActivityDestroy);
    }

    @Test
    public void errorPaths() {
        String missing = new File(tmp.getRoot(), "missing.avi").getPath();
        // A missing input fails inside the conversion, while a missing url and null options are
        // refused with their own messages.
        JSONObject result = call(module::toMP4, url(missing));
        assertTrue(result.getBooleanValue("error"));
        assertEquals("转换失败", result.getString("msg"));
        assertEquals("没有找到转换文件", call(module::toMP4, new JSONObject()).getString("msg"));
        assertEquals("参数错误", call(module::toMP4, null).getString("msg"));
        // videoCover and toWav share one failure message for a missing file.
        assertEquals("处理失败", call(module::videoCover, url(missing)).getString("msg"));
        assertEquals("处理失败", call(module::toWav, url(missing)).getString("msg"));
    }
}
