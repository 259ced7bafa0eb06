/*
 * Tests CosModule against local CosStubServer instances, each on a free port and accepting one
 * token. setUp builds the page and attaches an instance that records global events in logs. It
 * then creates the module and points both the cos.endpoint property and initApi at the first
 * server. Every module call goes through call(), whose callback queues the reply; the test thread
 * waits up to a minute for the first one and turns it into a plain JSONObject that compares by
 * content. tearDown resets the debug flag and the property and stops every server started, so no
 * test leaks into the next.
 */
package com.lannedex.mall.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannedex.mall.global.AppSettings;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CosStubServer;

@RunWith(RobolectricTestRunner.class)
public class CosModuleTest {

    /**
     * Accepted by the server setUp starts; it is not 32 characters, and the assertions expect its
     * auth URL to end in /cos/credential.
     */
    private static final String TOKEN = "user-token-42";
    /**
     * This token is 32 characters, which the signing test pairs with an auth URL ending in /sign.
     */
    private static final String SIGN_TOKEN = "0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The test thread reads these lists while the module's callbacks add to them, hence the
     * concurrent collections.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    /**
     * Holds every server started, including extra ones from single tests, so tearDown can stop all
     * of them.
     */
    private final List<CosStubServer> servers = new ArrayList<>();
    private Activity activity;
    private CosModule module;
    private String base;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new CosModule();
        // The instance must be set before onActivityCreate; only each global event's name and msg
        // are kept.
        module.mUniSDKInstance = new UniSDKInstance(activity, false) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                logs.add(eventName + " " + params.get("msg"));
            }
        };
        module.onActivityCreate();
        // Robolectric's native graphics fill their JNI class cache on the first decode and can abort
        // the JVM when converter threads race to do it: decode once here first.
        BitmapFactory.decodeFile(png(1, 1));
        base = startServer(TOKEN);
        use(base);
    }

    @After
    public void tearDown() {
        AppSettings.isDebug = false;
        System.clearProperty("cos.endpoint");
        servers.forEach(CosStubServer::stop);
    }

    private String startServer(String acceptedToken) throws IOException {
        // Port 0 lets the system pick a free port, read back through getPort; each server stores
        // objects in its own temporary folder.
        CosStubServer server = new CosStubServer(0, acceptedToken, tmp.newFolder());
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getPort();
    }

    private void use(String url) {
        // Both the system property and the module's initApi point at the same base.
        System.setProperty("cos.endpoint", url);
        module.initApi(opts("url", url));
    }

    /** Options as JS hands them over. */
    private static JSONObject opts(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key, value; the JSON round trip turns Java lists and maps into
        // JSONArray and JSONObject, the form options from JS take.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JSON.parseObject(JSON.toJSONString(map));
    }

    /** The first reply, as JS gets it. */
    private JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, JSONObject options) throws InterruptedException {
        // The queue's add is the callback; later replies stay queued, which the toWebPList test
        // uses to check that nothing follows the first.
        method.accept(options, replies::add);
        Object reply = replies.poll(60, TimeUnit.SECONDS);
        assertNotNull("no callback", reply);
        return JSON.parseObject(JSON.toJSONString(reply));
    }

    private JSONObject upload(String fileKey, String text, String token) throws Exception {
        return call(module::uploadFile, opts("fileKey", fileKey, "filePath", file(text), "token", token));
    }

    private JSONObject uploadAll(List<String> fileKeys, String token) throws Exception {
        List<Map<String, String>> files = new ArrayList<>();
        for (String fileKey : fileKeys) {
            // Each file holds its own key as text, so reading an uploaded URL back shows which
            // file landed there.
            files.add(Map.of("fileKey", fileKey, "filePath", file(fileKey)));
        }
        return call(module::uploadFiles, opts("files", files, "token", token));
    }

    private static JSONObject failure(String msg) {
        // JSONObject equality compares whole maps, so a reply matches only with exactly these two
        // keys.
        return opts("error", true, "msg", msg);
    }

    private String file(String text) throws IOException {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    private String png(int width, int height) throws IOException {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    private static void assertWebp(String path, int width, int height) throws IOException {
        // A WebP file is a RIFF container with WEBP in bytes 8 to 11, so the first 12 bytes read
        // RIFF, a size, then WEBP.
        String head = new String(Files.readAllBytes(new File(path).toPath()), 0, 12);
        assertTrue(head, head.startsWith("RIFF") && head.endsWith("WEBP"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void initApiSetsTheBackendLaterUploadsAsk() throws Exception {
        String nowhere = "http://127.0.0.1:9";
        // Null options and options without url must both leave the first address in place; with no
        // server there the upload then fails.
        module.initApi(opts("url", nowhere));
        module.initApi(null);
        module.initApi(opts("other", base));
        assertEquals(nowhere, AppSettings.api);
        assertEquals(failure("文件上传失败"), upload("a.txt", "a", TOKEN));
    }

    @Test
    public void toWebPWritesAWebpOf1080OnTheLongSideInTheExternalCache() throws Exception {
        JSONObject reply = call(module::toWebP, opts("filePath", png(3000, 2000)));
        assertFalse(reply.getBooleanValue("error"));
        String path = reply.getString("data");
        assertEquals(activity.getExternalCacheDir(), new File(path).getParentFile());
        // The long side is scaled to 1080 and the other in proportion: 3000x2000 gives 1080x720.
        assertWebp(path, 1080, 720);
    }

    @Test
    public void toWebPListCallsBackOnceWithOneResultPerFile() throws Exception {
        List<String> sources = List.of(png(3000, 2000), png(3000, 2000), png(2000, 3000));
        JSONArray data = call(module::toWebPList, opts("files", sources)).getJSONArray("data");
        // No second reply within a second, so the whole batch answers once.
        assertNull(replies.poll(1, TimeUnit.SECONDS));
        Set<String> converted = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject result = data.getJSONObject(i);
            converted.add(result.getString("filePath"));
            // The 2000x3000 source is tall, so its height is the long side and it comes out
            // 720x1080.
            boolean tall = result.getString("filePath").equals(sources.get(2));
            assertWebp(result.getString("filePathResult"), tall ? 720 : 1080, tall ? 1080 : 720);
        }
        assertEquals(3, data.size());
        // Comparing sets checks that each source was converted once, whatever order the results
        // come in.
        assertEquals(Set.copyOf(sources), converted);
    }

    @Test
    public void uploadFileStoresTheFileAndAnswersItsUrl() throws Exception {
        JSONObject reply = upload("img/a.txt", "hello cos", TOKEN);
        assertFalse(reply.getBooleanValue("error"));
        // The URL is the server base, then the bucket path, then the key.
        assertEquals(base + "/examplebucket-1250000000/img/a.txt", reply.getString("data"));
        assertEquals("hello cos", get(reply.getString("data")));
    }

    @Test
    public void uploadFilesAnswersEveryKeyWithItsUrl() throws Exception {
        // 4 named keys plus 47 numbered ones make 51 files in one batch.
        List<String> keys = new ArrayList<>(List.of("a/1.txt", "a/2.txt", "b.txt", "c.txt"));
        // more files than 50, the upload pool's old size
        for (int i = 0; i < 47; i++) {
            keys.add("d/" + i + ".txt");
        }
        JSONObject reply = uploadAll(keys, TOKEN);
        assertFalse(reply.getBooleanValue("error"));
        JSONArray data = reply.getJSONArray("data");
        Set<String> uploaded = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            String fileKey = data.getJSONObject(i).getString("fileKey");
            uploaded.add(fileKey);
            // Each URL must serve its own key, so no two files swapped places.
            assertEquals(fileKey, get(data.getJSONObject(i).getString("accessUrl")));
        }
        assertEquals(Set.copyOf(keys), uploaded);
    }

    @Test
    public void debugLogsReachJsWithoutTheToken() throws Exception {
        AppSettings.isDebug = true;
        upload("d.txt", "d", TOKEN);
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("app_console [jsjmall:COS]:uploadFile--") && l.contains("d.txt")));
        // The token must appear in no log line at all.
        assertTrue(logs.stream().noneMatch(l -> l.contains(TOKEN)));
    }

    @Test
    public void toWebPChecksItsOptionsAndKeepsSmallImages() throws Exception {
        // Checks in order null options, options without filePath and a file that is not an image,
        // each with its own message.
        assertEquals(failure("参数错误"), call(module::toWebP, null));
        assertEquals(failure("缺少参数"), call(module::toWebP, opts()));
        assertEquals(failure("图片处理失败"), call(module::toWebP, opts("filePath", file("not an image"))));
        // 800x600 is under 1080 on the long side and keeps its size.
        assertWebp(call(module::toWebP, opts("filePath", png(800, 600))).getString("data"), 800, 600);
    }

    @Test
    public void tokensOf32CharactersAreSignedOthersSentAsBearer() throws Exception {
        AppSettings.isDebug = true;
        // The first upload goes through the default server with TOKEN, the second through a new
        // server accepting only SIGN_TOKEN.
        assertFalse(upload("u.txt", "u", TOKEN).getBooleanValue("error"));
        String signing = startServer(SIGN_TOKEN);
        use(signing);
        assertFalse(upload("s.txt", "s", SIGN_TOKEN).getBooleanValue("error"));
        // The debug log names the auth URL each token led to.
        assertTrue(logs.stream().anyMatch(l -> l.endsWith("authUrl --> " + base + "/cos/credential")));
        assertTrue(logs.stream().anyMatch(l -> l.endsWith("authUrl --> " + signing + "/sign")));
    }

    @Test
    public void refusedTokenFailsUploads() throws Exception {
        // The same refused token gives different messages for the single and the batch upload.
        assertEquals(failure("文件上传失败"), upload("r.txt", "r", "stolen-token"));
        assertEquals(failure("批量上传验证异常"), uploadAll(List.of("r1.txt", "r2.txt"), "stolen-token"));
    }

    @Test
    public void uploadFileWithoutAKeyIsRefused() throws Exception {
        assertEquals(failure("缺少参数"), call(module::uploadFile, opts("filePath", file("x"), "token", TOKEN)));
    }

    @Test
    public void toWebPListReportsABadFileAndLaterBatchesStillConvert() throws Exception {
        // The failed batch must not leave the converter unable to handle the next one.
        assertEquals(failure("图片处理失败"), call(module::toWebPList, opts("files", List.of(file("bad")))));
        assertEquals(1, call(module::toWebPList, opts("files", List.of(png(100, 100)))).getJSONArray("data").size());
    }
}
