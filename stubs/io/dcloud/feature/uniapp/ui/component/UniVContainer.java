package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * Stand-in for the uni-app SDK: a native component with a host view. The view is created on the
 * first getHostView(); the host adds it to the page.
 */
public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer {

    private final UniSDKInstance mInstance;
    private final AbsComponentData mComponentData;
    private T mHost;

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.mInstance = instance;
        this.mComponentData = componentData;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mComponentData.getRef(), type, params);
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
