package com.lannedex.mall.global;

/**
 * 全局设置, shared by the plug-in modules.
 */
public class AppSettings {

    /** The backend's base URL; CosModule.initApi sets it. */
    public static String api;

    /** When true, the modules also send their log lines to JS as "app_console" global events. */
    public static boolean isDebug = false;

    /** The display density; ToolsModule sets it when the page is created. */
    public static float density;
}
