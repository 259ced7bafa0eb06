package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Stand-in for the uni-app SDK: the base of a native module; the host sets the instance and calls the hooks. */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
