/*
 * Robolectric tests for ToolsModule. tools() gives each test a PandoraEntry page, binds a
 * UniSDKInstance for it to the module, and runs onActivityCreate. Each test then checks one method
 * against a Robolectric shadow: notification manager, StatFs, granted permissions, started
 * activities, download manager or process. Screen tests choose size, density and orientation
 * through Config qualifiers. The two WeChat entry activities are also checked.
 */
package com.lannedex.mall.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lannedex.mall.wxapi.WXEntryActivity;
import com.lannedex.mall.wxapi.WXPayEntryActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ToolsModuleTest {

    private final List<Object> callbacks = new ArrayList<>();
    private Activity page;

    @Before
    public void resetScreenCheck() throws Exception {
        // isAllScreenDevice keeps its first answer for the process; each test measures anew.
        Field checked = ToolsModule.class.getDeclaredField("mHasCheckAllScreen");
        // Passing null to set works only because the field is static.
        checked.setAccessible(true);
        checked.set(null, false);
    }

    /**
     * immersive becomes the UniSDKInstance's second argument, which bottomSafeArea depends on;
     * each call also replaces page.
     */
    private ToolsModule tools(boolean immersive) {
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        ToolsModule module = new ToolsModule();
        module.mUniSDKInstance = new UniSDKInstance(page, immersive);
        module.onActivityCreate();
        return module;
    }

    @Test
    public void pageGetsWhiteNavigationBar() {
        tools(false);
        // Running onActivityCreate alone is enough to turn the page's navigation bar white.
        assertEquals(Color.WHITE, page.getWindow().getNavigationBarColor());
    }

    @Test
    public void notificationsFollowTheSystem() {
        ToolsModule tools = tools(false);
        assertTrue(tools.isNotificationEnabled());
        shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(tools.isNotificationEnabled());
        // The "push" permission name gives the same answer as isNotificationEnabled.
        assertFalse(tools.checkPermission("push"));
    }

    @Test
    public void spaceIsFreeMegabytesOfDataPartition() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 600000, 500000);
        // The arguments are total, free and available blocks; only the 500000 available blocks
        // count. At ShadowStatFs.BLOCK_SIZE = 4096 that is 2048 decimal megabytes.
        assertEquals(ShadowStatFs.BLOCK_SIZE * 500000L / 1e6, tools(false).space(), 1e-9);
    }

    @Test
    public void permissionNamesNeedAllTheirPermissions() {
        ToolsModule tools = tools(false);
        for (String name : new String[]{"location", "camera", "photo", "record", "contact", "calendar"}) {
            assertFalse(name, tools.checkPermission(name));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone leaves "location" false; it turns true once coarse location is
        // granted too.
        assertFalse(tools.checkPermission("location"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        assertTrue(tools.checkPermission("location"));
        assertTrue(tools.checkPermission("contact"));
        // An unknown name such as "memo" gives false, while "bluetooth" gives true with nothing
        // granted.
        assertFalse(tools.checkPermission("memo"));
        assertTrue(tools.checkPermission("bluetooth"));
    }

    @Test
    public void gotoPermissionSettingOpensAppDetails() {
        tools(false).gotoPermissionSetting();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI carries the application id.
        assertEquals("package:com.lannedex.mall", started.getDataString());
    }

    @Test
    public void restartQueuesTheLauncherAndEndsTheProcess() {
        ToolsModule tools = tools(false);
        // restart ends the process with System.exit. This manager turns that exit into an
        // exception, so the test survives and can read status 0. Its empty checkPermission allows
        // everything else, including installing it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (String mode : new String[]{"flag", "main"}) {
                try {
                    tools.restart(mode);
                    fail("the process goes on");
                } catch (SecurityException expected) {
                    assertEquals("exit 0", expected.getMessage());
                }
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Both modes start PandoraEntry with FLAG_ACTIVITY_CLEAR_TASK before exiting, and
                // the process is also killed by its own pid.
                assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
                assertTrue(mode, (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // Removing the manager in finally keeps later tests able to exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void downloadFileCallsBackWithItsPath() {
        ToolsModule tools = tools(false);
        JSONObject options = new JSONObject();
        options.put("filePath", "http://127.0.0.1/a.pdf");
        options.put("fileName", "a.pdf");
        tools.downloadFile(options, callbacks::add);
        DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/Download/jsjmall/a.pdf"));
        // another download's end is not this one's; this one's is answered once
        for (long id : new long[] {7, 0, 0}) {
            page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Download/jsjmall/a.pdf"), callbacks);

        // A name with "../", a missing name and null options each call back with null at once and
        // enqueue nothing, so the request count stays 1.
        options.put("fileName", "../x");
        tools.downloadFile(options, callbacks::add);
        options.remove("fileName");
        tools.downloadFile(options, callbacks::add);
        tools.downloadFile(null, callbacks::add);
        assertEquals(4, callbacks.size());
        assertNull(callbacks.get(1));
        assertNull(callbacks.get(2));
        assertNull(callbacks.get(3));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void screenMeasuresOfTallPortraitPage() {
        ToolsModule tools = tools(false);
        // At xxhdpi, density 3 turns 400×800 dp into 1200×2400 px.
        assertArrayEquals(new int[]{1200, 2400}, tools.getScreenSize(page));
        assertTrue(tools.getStatusBarHeight(page) > 0);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, tools.getOrientation());
        // A 2:1 screen counts as all-screen, while 360×640 (16:9) in the next test does not.
        assertTrue(tools.isAllScreenDevice());
        assertFalse(tools.hasNavigationBar());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void sixteenByNineIsNotAllScreen() {
        assertFalse(tools(false).isAllScreenDevice());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-xxhdpi")
    public void bottomSafeAreaOnlyForImmersiveTallLandscapeWithNavigationBar() {
        ToolsModule tools = tools(true);
        // Without a view carrying the navigationBarBackground id in the decor view, there is no
        // navigation bar and the safe area is 0.
        assertEquals(0, tools.bottomSafeArea());
        View navigationBar = new View(page);
        navigationBar.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) page.getWindow().getDecorView()).addView(navigationBar);
        assertTrue(tools.hasNavigationBar());
        int height = tools.getNavigationBarHeight(page);
        // The bar height in px is divided by density 3 and rounded up: 130 px gives ceil(43.3) =
        // 44.
        assertEquals((int) Math.ceil(height / 3.0), tools.bottomSafeArea());
        assertTrue(tools.bottomSafeArea() > 0);

        tools.mUniSDKInstance = new UniSDKInstance(page, false);
        // The same page under a non-immersive instance gives 0.
        assertEquals(0, tools.bottomSafeArea());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void bottomSafeAreaIsZeroInPortrait() {
        ToolsModule tools = tools(true);
        View navigationBar = new View(page);
        navigationBar.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) page.getWindow().getDecorView()).addView(navigationBar);
        // Portrait gives 0 even with immersive mode and a navigation bar present.
        assertEquals(0, tools.bottomSafeArea());
    }

    @Test
    public void weChatEntriesTakeTheIntentAndFinish() {
        Activity login = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        assertTrue(login.isFinishing());
        assertTrue(pay.isFinishing());
        // Both entries finish during setup with an empty intent; the pay entry also sets
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
