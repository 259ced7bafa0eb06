package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app SDK: hands a result back to the JS function that called the plug-in. */
public interface UniJSCallback {
    void invoke(Object data);
}
