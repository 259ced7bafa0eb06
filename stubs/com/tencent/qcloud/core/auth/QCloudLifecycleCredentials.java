package com.tencent.qcloud.core.auth;

/** Stand-in for the Tencent Cloud SDK core (not served here): credentials valid for a limited time. */
public interface QCloudLifecycleCredentials {

    boolean isValid();
}
