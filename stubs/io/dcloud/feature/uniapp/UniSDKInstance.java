package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance (the uni-app SDK is not served): the members the
 * plug-ins call. The host that loads the plug-ins makes it and takes the events it hands on.
 */
public class UniSDKInstance {

    private final Context mContext;
    private final boolean mImmersive;

    public UniSDKInstance(Context context, boolean immersive) {
        this.mContext = context;
        this.mImmersive = immersive;
    }

    public Context getContext() {
        return mContext;
    }

    /** Whether the page draws under the system bars. */
    public boolean isImmersive() {
        return mImmersive;
    }

    /** Sends a global event to the page's JS; this stand-in logs it, a host overrides it. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.d("UniSDKInstance", eventName + " " + params);
    }

    /** Sends a component's event to the page's JS; this stand-in logs it, a host overrides it. */
    public void fireEvent(String ref, String type, Map<String, Object> params) {
        Log.d("UniSDKInstance", ref + " " + type + " " + params);
    }
}
