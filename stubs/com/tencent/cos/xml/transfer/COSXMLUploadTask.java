/*
 * Uploading begins on a daemon pool thread when the task is built. Its ending is kept in the
 * future as a deferred call, and each listener set later receives that call on the pool.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the Tencent COS SDK (not served here): one upload, a single PUT with the session token, run
 * on its own thread; the object lies at https://&lt;bucket&gt;.cos.&lt;region&gt;.myqcloud.com/&lt;key&gt;, or at
 * &lt;cos.endpoint&gt;/&lt;bucket&gt;/&lt;key&gt; when the system property cos.endpoint is set.
 */
public class COSXMLUploadTask {

    private static final ExecutorService THREADS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cos-upload");
        thread.setDaemon(true);
        return thread;
    });
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final CompletableFuture<Consumer<CosXmlResultListener>> outcome;

    COSXMLUploadTask(CosXmlService service, String bucket, String key, String srcPath) {
        outcome = CompletableFuture.supplyAsync(() -> {
            try {
                return upload(service, bucket, key, srcPath);
            } catch (IOException | RuntimeException e) {
                return listener -> listener.onFail(null, new CosXmlClientException(e.toString(), e), null);
            }
        }, THREADS);
    }

    /** The listener is called once, on an upload thread, even when the upload has already ended. */
    public void setCosXmlResultListener(CosXmlResultListener listener) {
        outcome.thenAcceptAsync(report -> report.accept(listener), THREADS);
    }

    private static Consumer<CosXmlResultListener> upload(CosXmlService service, String bucket, String key, String srcPath) throws IOException {
        QCloudLifecycleCredentials credentials = service.getCredentialProvider().getCredentials();
        if (!(credentials instanceof SessionQCloudCredentials)) {
            throw new IOException("no credentials");
        }
        File file = new File(srcPath);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("cannot read " + srcPath);
        }
        String endpoint = System.getProperty("cos.endpoint");
        String url = endpoint == null
                ? "https://" + bucket + ".cos." + service.getConfig().getRegion() + ".myqcloud.com/" + key
                : endpoint + "/" + bucket + "/" + key;
        // Only the session token is sent, with no signature, unlike the COS SDK, which signs each
        // request in an Authorization header.
        Request request = new Request.Builder()
                .url(url)
                .header("x-cos-security-token", ((SessionQCloudCredentials) credentials).getSessionToken())
                .put(RequestBody.create(file, null))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // This exception holds only the status and URL, while the SDK's also carries COS's
                // error code.
                CosXmlServiceException refused = new CosXmlServiceException("HTTP " + response.code() + " for " + url);
                return listener -> listener.onFail(null, null, refused);
            }
        }
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        result.accessUrl = url;
        return listener -> listener.onSuccess(null, result);
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
        public String accessUrl;
    }
}
