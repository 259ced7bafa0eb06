/*
 * Exposes device utilities to uni-app script code: notification and runtime-permission checks,
 * free storage space, opening the app's settings page, restarting the app, downloading files into
 * a public Downloads subfolder, and screen and navigation-bar measurements. Most methods read the
 * context of the uni SDK instance the module is attached to. onActivityCreate must run before
 * bottomSafeArea, because that method divides by the density the hook stores in AppSettings.
 * downloadFile hands its work to the system DownloadManager and answers the script callback later
 * through a DownloadReceiver registered for that request. The full-screen check is computed once
 * and cached in static fields shared by all instances, and debug and error mirror log lines to the
 * script console when AppSettings.isDebug is set.
 */
package com.lannedex.mall.tools;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.lannedex.mall.R;
import com.lannedex.mall.global.AppSettings;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ToolsModule extends UniModule {

    /**
     * Logcat tag, also written in brackets in front of every message that debug and error forward
     * to the script console.
     */
    String TAG = "jsjmall:Tools";

    /**
     * Once this is true, isAllScreenDevice returns the cached mIsAllScreenDevice without measuring
     * again; both fields are static, so the first answer serves every module instance for the life
     * of the process.
     */
    private static volatile boolean mHasCheckAllScreen;
    private static volatile boolean mIsAllScreenDevice;

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        //设置导航栏颜色为白色
        Activity ac = (Activity) this.mUniSDKInstance.getContext();
        // The context is cast to Activity, so this module must be attached to an activity; the
        // density stored next is the px-per-dp factor that bottomSafeArea divides by.
        ac.getWindow().setNavigationBarColor(ContextCompat.getColor(mUniSDKInstance.getContext(), R.color.white));
        AppSettings.density = ac.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /**
     * 检查是否开启了推送通知
     ***/
    @UniJSMethod(uiThread = false)
    public boolean isNotificationEnabled() {
        debug("isNotificationEnabled--");

        // Same system check that checkPermission uses for the 'push' name.
        return NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
    }

    /**
     * 获取磁盘信息
     *
     * @return 磁盘可用空间(M)
     */
    @UniJSMethod(uiThread = false)
    public double space() {
        debug("space--");

        // Measures the partition holding the app's internal data directory, not external storage.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Bytes are divided by 1000 twice, so the unit is decimal megabytes: 4096-byte blocks
        // times 1,000,000 free blocks give 4,096,000,000 bytes, returned as 4096.0; the BigDecimal
        // step rounds to nine decimal places, half up.
        return new BigDecimal((blockSize * availableBlocks) / 1000.0 / 1000.0).setScale(9, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Returns false at the first permission that is not granted and true when all are, including
     * for an empty list; each permission is queried twice, once for the log line and once for the
     * test.
     */
    public boolean checkPermissionAllGranted(List<String> permissions) {
        for (String permission : permissions) {
            debug("checkPermissionAllGranted--" + permission + " -- " + ContextCompat.checkSelfPermission(mUniSDKInstance.getContext().getApplicationContext(), permission) + "!= 0");

            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext().getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @UniJSMethod(uiThread = false)
    public boolean checkPermission(String permission) {
        // Maps a script-side permission name to Android permissions: 'push' reads the notification
        // setting, 'memo' is always reported as denied, and the names below each require every
        // listed permission. Any other name leaves the list empty, which checkPermissionAllGranted
        // reports as granted.
        debug("checkPermission--" + permission);

        // 推送权限直接走系统
        if ("push".equals(permission)) {
            return NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
        }
        else if ("memo".equals(permission)) {
            return false;
        }

        List<String> list = new ArrayList<>();

        // 定位
        if ("location".equals(permission)) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // 相机
        else if ("camera".equals(permission)) {
            list.add(Manifest.permission.CAMERA);
        }
        // 存储
        else if ("photo".equals(permission)) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // 麦克风
        else if ("record".equals(permission)) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        // 通讯录
        else if ("contact".equals(permission)) {
            list.add(Manifest.permission.READ_CONTACTS);
            list.add(Manifest.permission.WRITE_CONTACTS);
            list.add(Manifest.permission.GET_ACCOUNTS);
        }
        // 日历
        else if ("calendar".equals(permission)) {
            list.add(Manifest.permission.READ_CALENDAR);
            list.add(Manifest.permission.WRITE_CALENDAR);
        }

        return checkPermissionAllGranted(list);
    }

    @UniJSMethod(uiThread = false)
    public void gotoPermissionSetting() {
        debug("gotoPermissionSetting--");

        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null));
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an activity.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mUniSDKInstance.getContext().getApplicationContext().startActivity(settingsIntent);
    }

    @UniJSMethod(uiThread = false)
    public void restart(String mode) {
        debug("restart--");

        // ☆1 彻底重启（会退出强制关闭App，然后拉起新的实例）
        if (Objects.equals(mode, "flag")) {
            // Mode 'flag' relaunches the launcher activity in a fresh task with the old task
            // cleared, then ends the process with both killProcess and System.exit; any other
            // mode, null included since Objects.equals accepts it, takes the second branch.
            Context ct = mUniSDKInstance.getContext().getApplicationContext();
            Intent intent = ct.getPackageManager().getLaunchIntentForPackage(mUniSDKInstance.getContext().getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            mUniSDKInstance.getContext().getApplicationContext().startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid()); //结束进程
            System.exit(0); //结束进程
        }
        // ☆2 重启MainActivity
        else {
            Context ct = mUniSDKInstance.getContext().getApplicationContext();
            Intent intent = ct.getPackageManager().getLaunchIntentForPackage(mUniSDKInstance.getContext().getPackageName());
            // makeRestartActivityTask builds an intent that clears the task and starts the
            // launcher component as its root; the process exits right after the start request.
            Intent restartIntent = Intent.makeRestartActivityTask(intent != null ? intent.getComponent() : null);
            mUniSDKInstance.getContext().startActivity(restartIntent);  // 要重启的Activity
            Runtime.getRuntime().exit(0); // 自杀
        }
    }

    @UniJSMethod(uiThread = false)
    public void downloadFile(JSONObject obj, UniJSCallback callback) {
        debug("downloadFile--");

        // Every failure path invokes the callback once with null: a null argument, a missing
        // filePath or fileName key, or a fileName that would leave the jsjmall folder.
        if (obj != null) {
            if (obj.containsKey("filePath") && obj.containsKey("fileName")) {
                String filePath = obj.getString("filePath");
                String fileName = obj.getString("fileName");

                File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jsjmall");
                // Rejects names that resolve outside Download/jsjmall, such as '../x.apk', before
                // anything is enqueued.
                if (!isInsideFolder(downloadFolder, fileName)) {
                    callback.invoke(null);
                    return;
                }

                DownloadManager downloadManager = (DownloadManager) this.mUniSDKInstance.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(filePath));

                // The download may use mobile data or Wi-Fi and shows a notification that stays
                // after completion. It lands in the public Downloads folder under jsjmall with the
                // caller's file name.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setTitle(fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "jsjmall/" + fileName);

                // A new receiver is registered for each download; it answers only this download's
                // id and unregisters itself once it has.
                DownloadReceiver receiver = new DownloadReceiver(callback, Environment.DIRECTORY_DOWNLOADS + "/jsjmall/" + fileName);
                // Registering before enqueue means the completion broadcast cannot arrive before a
                // receiver exists; until _id is set below it stays -1, and onReceive ignores that
                // value.
                this.mUniSDKInstance.getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                receiver._id = downloadManager.enqueue(request);
            }
            else {
                callback.invoke(null);
            }
        }
        else {
            callback.invoke(null);
        }
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links before comparing. Appending the
     * separator makes a sibling such as jsjmall2/x fail the prefix test, and a name resolving to
     * the base folder itself fails too. A null name or an IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, String name) {
        if (name == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public int bottomSafeArea() {
        Context mContext = this.mUniSDKInstance.getContext();

        // Returns the navigation-bar height in dp only when four conditions hold: the page is
        // immersive, the screen is tall enough to count as full-screen, the device is not in
        // portrait, and a navigation-bar view is found. Every other case gives 0.
        if (this.mUniSDKInstance.isImmersive()) {
            // 是否全面屏
            boolean isAllScreen = isAllScreenDevice();

            if (isAllScreen) {
                int orientation = getOrientation();

                if (orientation != Configuration.ORIENTATION_PORTRAIT && hasNavigationBar()) {
                    int height = getNavigationBarHeight(mContext);
                    debug("NavigationBar height: " + height + " px");
                    if (height > 0) {
                        // Converts pixels to dp with the density stored in onActivityCreate,
                        // rounding up: 126 px at density 2.75 is 45.8, returned as 46.
                        int renderNavHeight = (int) Math.ceil(height / AppSettings.density);
                        debug("navigationBarRealHeight: " + renderNavHeight + "px");

                        return renderNavHeight;
                    } else {
                        return 0;
                    }
                }
                else {
                    return 0;
                }
            }
            else {
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    @UniJSMethod(uiThread = false)
    public int[] getScreenSize(Context context) {
        // Starts from the metrics of the default display, which can leave out decor areas such as
        // the navigation bar. getRealSize, called by reflection, then replaces them with the full
        // physical size, and any exception from it keeps the metrics values. Returns {width,
        // height} in pixels.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;

        // 全面屏适配
        try {
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            Point realPoint = new Point();
            getRealSize.invoke(display, realPoint);

            screenWidth = realPoint.x;
            screenHeight = realPoint.y;
        } catch (Exception e) {
        }

        return new int[]{screenWidth, screenHeight};
    }

    @UniJSMethod(uiThread = false)
    public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension; an id of 0 means it is not defined,
        // and the result is then 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public int getOrientation() {
        // Compare the result against Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
        return this.mUniSDKInstance.getContext().getResources().getConfiguration().orientation;
    }

    @UniJSMethod(uiThread = false)
    public int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's navigation_bar_height dimension in pixels; bottomSafeArea converts
        // it to dp.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resources.getDimensionPixelSize(resourceId);
    }

    @UniJSMethod(uiThread = false)
    public boolean isAllScreenDevice() {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        // The flag is set before measuring, so even when no WindowManager is available the false
        // result is cached.
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;

        WindowManager windowManager = (WindowManager) this.mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            float width;
            float height;
            // Sides are ordered so the ratio is long over short whatever the rotation. With the
            // cut-off of 1.97 below, 1080 by 2340 gives about 2.17 and counts, while 1080 by 1920
            // gives about 1.78 and does not.
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }

            // 部分全面屏比例不是完全等于2
            if (height / width >= (2.0f - 0.03f)) {
                mIsAllScreenDevice = true;
            }

            return mIsAllScreenDevice;
        }

        return mIsAllScreenDevice;
    }

    @UniJSMethod(uiThread = false)
    public boolean hasNavigationBar() {
        boolean result = false;
        try {
            // Scans the decor view's direct children for one whose id resource name is
            // navigationBarBackground; an exception is logged through error, and whatever was
            // found up to that point is returned.
            Activity mContext = (Activity) this.mUniSDKInstance.getContext();
            ViewGroup vp = (ViewGroup) mContext.getWindow().getDecorView();
            for (int i = 0; i < vp.getChildCount(); i++) {
                // Children without an id (NO_ID) are skipped, since looking up their resource name
                // would throw.
                if (vp.getChildAt(i).getId() != View.NO_ID && "navigationBarBackground".equals(mContext.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Always writes to Logcat; with AppSettings.isDebug on, it also fires the global 'app_console'
     * event so the script side can print the tagged message as info.
     */
    private void debug(String msg) {
        if (AppSettings.isDebug) {
            Map<String, Object> data = new HashMap<>(1);
            //print,info,warn,error
            data.put("type", "info");
            //msg
            data.put("msg", String.format("[%s]:%s", TAG, msg));
            //触发跨平台通知,使用 'app_console' 名称标记为调试消息
            mUniSDKInstance.fireGlobalEventCallback("app_console", data);
        }

        Log.d(TAG, msg);
    }

    /**
     * Same as debug, but the event is marked 'error' and the Logcat entry carries the exception's
     * stack trace.
     */
    private void error(String msg, Exception ex) {
        if (AppSettings.isDebug) {
            Map<String, Object> data = new HashMap<>(1);
            //print,info,warn,error
            data.put("type", "error");
            //msg
            data.put("msg", String.format("[%s]:%s", TAG, msg));
            //触发跨平台通知,使用 'app_console' 名称标记为调试消息
            mUniSDKInstance.fireGlobalEventCallback("app_console", data);
        }

        Log.e(TAG, msg, ex);
    }

    /**
     * Completion listener for one download: it holds the script callback, the path to report and
     * the DownloadManager id it waits for.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        private final UniJSCallback _callback;
        private final String _path;
        /**
         * Written by downloadFile after enqueue and read in onReceive, so it is volatile; -1 means
         * the id is not yet known.
         */
        private volatile long _id = -1;

        public DownloadReceiver(UniJSCallback callback, String path) {
            this._callback = callback;
            this._path = path;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a match it unregisters itself first so later broadcasts cannot invoke the
            // callback again, then passes the path relative to the external storage root, such as
            // Download/jsjmall/a.pdf.
            long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts without a download id or for another download are ignored.
            if (refId != -1 && refId == this._id) {
                context.unregisterReceiver(this);
                this._callback.invoke(this._path);
            }
        }
    }
}
