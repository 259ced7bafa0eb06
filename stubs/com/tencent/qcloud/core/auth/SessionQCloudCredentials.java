package com.tencent.qcloud.core.auth;

/** Stand-in for the Tencent Cloud SDK core (not served here): temporary keys with a session token, valid until expiredTime (seconds); the stand-in keeps only the token and the expiry. */
public class SessionQCloudCredentials implements QCloudLifecycleCredentials {

    private final String sessionToken;
    private final long expiredTime;

    public SessionQCloudCredentials(String secretId, String secretKey, String sessionToken, long startTime, long expiredTime) {
        this.sessionToken = sessionToken;
        this.expiredTime = expiredTime;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public boolean isValid() {
        return System.currentTimeMillis() / 1000 < expiredTime;
    }
}
