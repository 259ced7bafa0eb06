package com.tencent.qcloud.core.auth;

/** Stand-in for the Tencent Cloud SDK core (not served here): caches the credentials a subclass fetches. */
public abstract class BasicLifecycleCredentialProvider {

    private QCloudLifecycleCredentials credentials;

    /** New credentials, or null when none could be had. */
    protected abstract QCloudLifecycleCredentials fetchNewCredentials();

    /** The cached credentials while valid, else fetched ones (null on failure); one fetch at a time. */
    public synchronized QCloudLifecycleCredentials getCredentials() {
        if (credentials == null || !credentials.isValid()) {
            credentials = fetchNewCredentials();
        }
        return credentials;
    }
}
