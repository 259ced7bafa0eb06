/*
 * Drives plug-ins step by step the way the uni-app host would, and prints each answer as a
 * labelled JSON line. run() fills the name-to-class registry and installs a security manager that
 * reports exits. It then hands each step to step(), which either changes the simulated device or
 * calls a plug-in. plugin() and page() build plug-ins and the single PandoraEntry page lazily, so
 * the page exists before any plug-in and all plug-ins share one UniSDKInstance and one root
 * layout. call() fills a method's parameters from the step's JSON args, and playSystem() runs
 * after every step to complete downloads and report started activities.
 */
package com.lannedex.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannedex.mall.global.AppSettings;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the uni-app host's part under Robolectric. It builds the PandoraEntry page, reads the
 * plug-in registry src/main/assets/dcloud_uniplugins.json, makes a plug-in when a step first names it, runs
 * the steps of the JSON file given as -Dcalls=FILE and prints what the plug-ins hand back.
 * Run: mvn -q test -Dtest=HostExample -Dcalls=FILE [-Ddebug=true] [-Dimmersive=true]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Maps each plug-in name to its class name from the registry file; a later entry with the same
     * name replaces an earlier one.
     */
    private final Map<String, String> registry = new HashMap<>();
    /**
     * Plug-ins already built, by name; insertion order is the order lifecycle steps call them in.
     */
    private final Map<String, Object> made = new LinkedHashMap<>();
    private ActivityController<PandoraEntry> controller;
    private FrameLayout root;
    private UniSDKInstance instance;
    /**
     * Counts the DownloadManager requests fetched so far; it carries over between steps so each
     * request is fetched once.
     */
    private long downloads = 0;

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the property reads "true" (case ignored), so a
        // missing -Ddebug leaves debugging off.
        AppSettings.isDebug = Boolean.getBoolean("debug");
        // Each nativePlugins entry has a plugins array whose items give name and class; every item
        // goes into the registry.
        JSONArray entries = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json")).getJSONArray("nativePlugins");
        for (Object entry : entries) {
            for (Object plugin : ((JSONObject) entry).getJSONArray("plugins")) {
                registry.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
            }
        }
        // restart() ends the process: say so, and what it started, before it goes.
        System.setSecurityManager(new SecurityManager() {
            // The empty check grants every permission, so this manager blocks nothing, including
            // the setSecurityManager(null) in the finally block.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // checkExit returns without throwing, so the exit goes ahead once pending
                // downloads and started activities are printed.
                playSystem();
                System.out.println("exit " + status);
            }
        });
        try {
            // Steps run in file order, and playSystem follows each one so its effects are printed
            // before the next step starts.
            for (Object step : JSON.parseArray(read(System.getProperty("calls")))) {
                step((JSONObject) step);
                playSystem();
            }
        } finally {
            // Runs even when a step throws, so the reporting manager is never left installed.
            System.setSecurityManager(null);
        }
    }

    private void step(JSONObject step) throws Exception {
        // The first key found picks the step kind, in this order; a step with none of these keys
        // is a plug-in call.
        if (step.containsKey("qualifiers")) {
            RuntimeEnvironment.setQualifiers(step.getString("qualifiers"));
        } else if (step.containsKey("media")) {
            // Registers a source with its duration in milliseconds for ShadowMediaPlayer; a
            // missing duration gives 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(step.getString("media")),
                    new ShadowMediaPlayer.MediaInfo(step.getIntValue("duration"), 0));
        } else if (step.containsKey("wait")) {
            // Sleeps in real time so worker threads progress, and advances the main looper so
            // posted work runs: a wait of 120 sleeps 50 three times and advances 50, 50, 20.
            for (long left = step.getLongValue("wait"); left > 0; left -= 50) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(Math.min(50, left), TimeUnit.MILLISECONDS);
            }
        } else if (step.containsKey("activity")) {
            // setClassName with a Context takes the page's package, and page() builds the page
            // first if no step has yet.
            Intent intent = new Intent().setClassName(page(), step.getString("activity"));
            Activity activity = Robolectric.buildActivity(Class.forName(step.getString("activity")).asSubclass(Activity.class), intent).setup().get();
            // finished and resultCode reveal an activity that closes itself or sets a result while
            // starting.
            print("activity " + step.getString("activity"), Map.of("finished", activity.isFinishing(), "resultCode", shadowOf(activity).getResultCode()));
        } else if (step.containsKey("lifecycle")) {
            // Only "pause" maps to the pause hook; any other value calls the destroy hook.
            String hook = "pause".equals(step.getString("lifecycle")) ? "onActivityPause" : "onActivityDestroy";
            for (Object plugin : made.values()) {
                // Every plug-in built so far gets the hook, so each must have that public
                // no-argument method.
                plugin.getClass().getMethod(hook).invoke(plugin);
            }
        } else if (step.containsKey("screenshot")) {
            View view = page().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(step.getString("screenshot"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            // "module" wins when a step has both keys; the component constructor is chosen by
            // whether "component" is present.
            String name = step.containsKey("module") ? step.getString("module") : step.getString("component");
            Object plugin = plugin(name, step.containsKey("component"));
            JSONObject props = step.containsKey("props") ? step.getJSONObject("props") : new JSONObject();
            // Props are applied before the method, each to every method whose UniComponentProp
            // name matches; the value goes in a one-element array so call() hands it to the first
            // JSON-filled parameter.
            for (String key : props.keySet()) {
                for (Method method : plugin.getClass().getMethods()) {
                    UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
                    if (prop != null && prop.name().equals(key)) {
                        call(name, plugin, method, new JSONArray().fluentAdd(props.get(key)));
                    }
                }
            }
            // Every public overload with that name and UniJSMethod is called; a step without
            // "method" only builds the plug-in and applies props.
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(step.getString("method")) && method.isAnnotationPresent(UniJSMethod.class)) {
                    call(name, plugin, method, step.getJSONArray("args"));
                }
            }
        }
    }

    /** Makes the plug-in the first time a step names it, by the class the registry gives. */
    private Object plugin(String name, boolean component) throws Exception {
        Object plugin = made.get(name);
        if (plugin == null) {
            // A name missing from the registry fails here, before anything is built.
            Class<?> type = Class.forName(registry.get(name));
            // Makes the page, root and shared instance exist before the constructors below use
            // them.
            page();
            if (component) {
                // Components get the shared instance, no parent container and component data
                // carrying their name; their host view then fills the root, -1 being MATCH_PARENT.
                plugin = type.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                        .newInstance(instance, null, new AbsComponentData(name));
                root.addView((View) type.getMethod("getHostView").invoke(plugin), new FrameLayout.LayoutParams(-1, -1));
            } else {
                // Modules are built bare, given the shared instance through their public field,
                // and only then told the activity was created.
                plugin = type.getConstructor().newInstance();
                type.getField("mUniSDKInstance").set(plugin, instance);
                type.getMethod("onActivityCreate").invoke(plugin);
            }
            made.put(name, plugin);
        }
        return plugin;
    }

    private Activity page() {
        if (controller == null) {
            // the device's disk is this machine's
            File disk = new File(".");
            // StatFs takes block counts, so each byte figure of the working directory's disk is
            // divided by the shadow's block size.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
            // Robolectric's native graphics cache their JNI classes on the first decode, which must not
            // happen on two worker threads at once.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The 1x1 PNG round trip makes that first decode happen here on the test thread,
            // before any plug-in starts workers.
            BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
            controller = Robolectric.buildActivity(PandoraEntry.class).setup();
            root = new FrameLayout(controller.get());
            controller.get().setContentView(root);
            // -Dimmersive feeds the instance's second constructor flag; the overrides turn events
            // meant for JS into printed lines.
            instance = new UniSDKInstance(controller.get(), Boolean.getBoolean("immersive")) {
                @Override
                public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                    print("global " + eventName, params);
                }

                @Override
                public void fireEvent(String ref, String type, Map<String, Object> params) {
                    print("event " + ref + " " + type, params);
                }
            };
        }
        return controller.get();
    }

    private void call(String name, Object plugin, Method method, JSONArray args) {
        Class<?>[] types = method.getParameterTypes();
        // Each parameter is filled by type: a Context gets the page, a UniJSCallback prints
        // whatever it receives, and every other type takes the next JSON arg.
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                values[i] = page();
            } else if (types[i] == UniJSCallback.class) {
                values[i] = (UniJSCallback) data -> print("callback " + name + "." + method.getName(), data);
            } else {
                // Missing args become null and surplus ones are ignored: for (JSONObject,
                // UniJSCallback) with args [{"url":"x"}], values are that object and a printing
                // callback.
                Object arg = args != null && next < args.size() ? args.get(next++) : null;
                // The JSON round trip converts the arg to the parameter's declared type.
                values[i] = JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        try {
            Object result = method.invoke(plugin, values);
            // Void methods print nothing here; others print their return value, null included.
            if (method.getReturnType() != void.class) {
                print("return " + name + "." + method.getName(), result);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // The printed text is the cause, which for an InvocationTargetException is what the
            // plug-in itself threw.
            print("error " + name + "." + method.getName(), String.valueOf(e.getCause()));
        }
    }

    /** The system's part after each step: fetches what DownloadManager was asked for, lists started activities. */
    private void playSystem() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        for (; downloads < manager.getRequestCount(); downloads++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads));
            // java.net.URL reads the request's URI, so http and file sources both work; the
            // destination's directories are created and any old file replaced.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Path target = Paths.get(request.getDestination().getPath());
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                // The completion broadcast goes out only after the file is in place, carrying the
                // request's index as the download id.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads));
            } catch (Exception e) {
                // A failed fetch is printed and not retried, as the loop still advances past it.
                print("download failed", String.valueOf(e));
            }
        }
        // Runs queued main-thread work, such as receivers of the broadcast above, so activities
        // they start are in the list read next.
        ShadowLooper.idleMainLooper();
        // Drains the started-activity queue, so each started intent is printed once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("action", started.getAction());
            data.put("data", started.getDataString());
            data.put("component", started.getComponent() == null ? null : started.getComponent().getClassName());
            print("activity started", data);
        }
    }

    private static void print(String what, Object data) {
        // Every output line is a label, a space and the data as JSON.
        System.out.println(what + " " + JSON.toJSONString(data));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }
}
