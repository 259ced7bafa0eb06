/*
 * Exposes uni-app JS methods that set the backend API base URL, re-encode local images as WebP in
 * the app's external cache directory, and upload files to a fixed Tencent COS bucket. Every method
 * answers through its callback with a JSON object holding "error" plus either "data" or "msg".
 * Each upload call builds a new CosXmlService from the shared, lazily created serviceConfig and a
 * ServerCredentialProvider. That provider fetches temporary keys from AppSettings.api, so initApi
 * must run before any upload for the credential requests to reach the intended server. Batch work
 * goes to BatchWebpConverter and Promise.all, and log lines go to logcat and, when
 * AppSettings.isDebug is set, to an "app_console" global event.
 */
package com.lannedex.mall.cos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lannedex.mall.cos.model.UploadFile;
import com.lannedex.mall.cos.model.UploadResult;
import com.lannedex.mall.cos.model.WebPResult;
import com.lannedex.mall.cos.tools.Promise;
import com.lannedex.mall.cos.tools.UrlParamConverter;
import com.lannedex.mall.cos.webp.BatchWebpConverter;
import com.lannedex.mall.cos.webp.WebpScale;
import com.lannedex.mall.global.AppSettings;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 腾讯云-COS功能模块
 */
public class CosModule extends UniModule {

    /**
     * Used as the logcat tag and as the bracketed prefix of every console event message.
     */
    public static final String TAG = "jsjmall:COS";

    // 默认值
    private final String region = "ap-beijing";
    /**
     * Every upload in this class targets this bucket, and region is read only when serviceConfig
     * is first built.
     */
    private final String bucket = "examplebucket-1250000000";

    /**
     * Shared by uploadFile and uploadFiles: the first upload creates it and later calls reuse it,
     * so the region and debug flag are fixed from then on.
     */
    private CosXmlServiceConfig serviceConfig;


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }


    /**
     * 初始化接口Api
     *
     * @param options 选项
     */
    @UniJSMethod(uiThread = false)
    public void initApi(JSONObject options) {
        // A null options object or one without "url" leaves AppSettings.api unchanged. The value
        // is static, so it affects every credential provider created after this call.
        if (options != null) {
            if (options.containsKey("url")) {
                AppSettings.api = options.getString("url");
                debug("initApi-- url: " + AppSettings.api);
            }
        }
    }


    /**
     * 本地图片转成webp格式
     *
     * @param options 选项
     */
    @UniJSMethod(uiThread = false)
    public void toWebP(JSONObject options, UniJSCallback uniJSCallback) {
        debug("toWebP--" + options);
        JSONObject result = new JSONObject();
        if (options == null) {
            result.put("error", true);
            result.put("msg", "参数错误");
            uniJSCallback.invoke(result);
            return;
        }

        if (!options.containsKey("filePath")) {
            result.put("error", true);
            result.put("msg", "缺少参数");
            uniJSCallback.invoke(result);
            return;
        }

        // If external storage is unavailable, getExternalCacheDir returns null and requireNonNull
        // throws instead of reporting through the callback.
        File externalCacheDir = mUniSDKInstance.getContext().getExternalCacheDir();
        if (Objects.requireNonNull(externalCacheDir).canWrite()) {
            String extendName = ".webp";
            // Random UUID with dashes removed gives 32 hex characters plus ".webp", so each call
            // writes a new file and never overwrites an earlier result.
            String filename = UUID.randomUUID().toString().replace("-", "") + extendName;
            // This string path is what JS receives on success; it names the same file that the
            // stream below opens via File(externalCacheDir, filename).
            String filePath = externalCacheDir.getPath() + "/" + filename;

            Bitmap bitmap = null;
            Bitmap scaledBitmap = null;
            FileOutputStream outputStream = null;
            boolean isSuccess = false;
            try {
                // decodeFile returns null for an unreadable path or non-image data. In that case
                // nothing is written, isSuccess stays false and the callback reports image
                // processing failure.
                bitmap = BitmapFactory.decodeFile(options.getString("filePath"));
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int maxWidth = 1080;
                    // Only a factor below 1.0 triggers resizing. For example, a factor of 0.5 on a
                    // 2160x1440 image gives Math.round results of 1080x720.
                    float scaleFactor = WebpScale.calculateScaleFactor(width, height, maxWidth);

                    // 如果超出最大尺寸，则进行缩放
                    if (scaleFactor < 1.0f) {
                        int newWidth = Math.round(width * scaleFactor);
                        int newHeight = Math.round(height * scaleFactor);
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    } else {
                        scaledBitmap = bitmap;
                    }
                    outputStream = new FileOutputStream(new File(externalCacheDir, filename));
                    // android11及以上webp转码
                    // 品质质量为 0~100，缩放过的图片用85，其余用95
                    Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
                    // compress returns false when encoding fails, which becomes the failure
                    // callback. Resized images use quality 85 and unscaled ones 95.
                    isSuccess = scaledBitmap.compress(format, scaleFactor < 1.0f ? 85 : 95, outputStream);
                    outputStream.flush();
                }
            } catch (IOException e) {
                error(e.getMessage(), e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    // When no scaling happened, scaledBitmap is the same object as bitmap, so this
                    // check prevents recycling it twice. When decoding failed, both are null and
                    // equal, so requireNonNull is never reached.
                    if (scaledBitmap != bitmap) {
                        Objects.requireNonNull(scaledBitmap).recycle();
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (IOException e) {
                    error(e.getMessage(), e);
                }
            }
            // The callback runs only after the stream is closed and the bitmaps are recycled, and
            // exactly one branch invokes it.
            if (isSuccess) {
                result.put("error", false);
                result.put("data", filePath);
                uniJSCallback.invoke(result);
            } else {
                result.put("error", true);
                result.put("msg", "图片处理失败");
                uniJSCallback.invoke(result);
            }

        } else {
            result.put("error", true);
            result.put("msg", "文件权限异常");
            uniJSCallback.invoke(result);
        }
    }


    /**
     * 主动上传文件到腾讯云
     *
     * @param options 选项
     */
    @UniJSMethod(uiThread = false)
    public void uploadFile(JSONObject options, UniJSCallback uniJSCallback) {
        // Logs the options with the token removed, so the credential never reaches logcat or the
        // console event.
        debug("uploadFile--" + withoutToken(options));
        final JSONObject callbackResult = new JSONObject();
        if (options == null) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "参数错误");
            uniJSCallback.invoke(callbackResult);
            return;
        }
        // All three keys must be present; fileKey is both the object key in the bucket and the key
        // sent when requesting credentials.
        if (!options.containsKey("fileKey") || !options.containsKey("filePath") || !options.containsKey("token")) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "缺少参数");
            uniJSCallback.invoke(callbackResult);
            return;
        }

        String token = options.getString("token");
        String filePath = options.getString("filePath");
        String fileKey = options.getString("fileKey");

        // Lazy creation; the builder method on this SDK builder is named builder().
        if (serviceConfig == null) {
            // 创建CosXmlServiceConfig对象，根据需要修改默认的配置参数
            serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .setDebuggable(true)
                    .builder();
        }

        // 创建上传的认证信息
        ServerCredentialProvider credentialProvider = new ServerCredentialProvider(fileKey, token);
        // The service is bound to a provider scoped to this one fileKey and token, so it is not
        // reused across calls.
        CosXmlService service = new CosXmlService(mUniSDKInstance.getContext(), serviceConfig, credentialProvider);
        TransferConfig transferConfig = new TransferConfig.Builder()
                // 上传的文件大小超过该阈值会使用分块上传
                .setDivisionForUpload(1024 * 1024)
                .build();
        // 传入 Config 实例和 CosService 实例， TransferManager 可复用。
        TransferManager transferManager = new TransferManager(service, transferConfig);
        // fileKey is used as the object path in the bucket. The upload id is null because no
        // earlier multipart upload is resumed.
        COSXMLUploadTask uploadTask = transferManager.upload(bucket, fileKey, filePath, null);
        // The listener fires after the asynchronous upload ends, so uploadFile returns before the
        // JS callback is invoked.
        uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                // The upload task's result type carries accessUrl, which is returned to JS as
                // "data".
                COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                callbackResult.put("error", false);
                callbackResult.put("data", uploadResult.accessUrl);
                uniJSCallback.invoke(callbackResult);
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                // Logs the client-side exception when present, otherwise the service exception. JS
                // gets the same generic message in either case.
                if (exception != null) {
                    error(exception.getMessage(), exception);
                } else if (serviceException != null) {
                    error(serviceException.getMessage(), serviceException);
                }
                callbackResult.put("error", true);
                callbackResult.put("msg", "文件上传失败");
                uniJSCallback.invoke(callbackResult);
            }
        });
    }


    /**
     * 批量个本地图片转成webp格式
     *
     * @param options 选项
     */
    @UniJSMethod(uiThread = false)
    public void toWebPList(JSONObject options, UniJSCallback uniJSCallback) {
        debug("toWebPList--" + options);
        JSONObject callbackResult = new JSONObject();
        if (options == null) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "参数错误");
            uniJSCallback.invoke(callbackResult);
            return;
        }
        if (!options.containsKey("files")) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "缺少参数");
            uniJSCallback.invoke(callbackResult);
            return;
        }
        // Converted files go into the external cache directory; a null directory throws here, as
        // in toWebP.
        String outputDirPath = Objects.requireNonNull(mUniSDKInstance.getContext().getExternalCacheDir()).getAbsolutePath();
        // "files" must be a JSON array of local path strings.
        List<String> imagePaths = options.getJSONArray("files").toJavaList(String.class);
        // Every image in the batch uses quality 85. onFailure drops the exception, so only the
        // generic message reaches JS and nothing is logged here.
        BatchWebpConverter.batchConvert(imagePaths, outputDirPath, 85, new BatchWebpConverter.ConversionListener() {
            @Override
            public void onSuccess(List<WebPResult> results) {
                callbackResult.put("error", false);
                callbackResult.put("data", results);
                uniJSCallback.invoke(callbackResult);
            }

            @Override
            public void onFailure(Exception e) {
                callbackResult.put("error", true);
                callbackResult.put("msg", "图片处理失败");
                uniJSCallback.invoke(callbackResult);
            }
        });
    }


    /**
     * 批量上传文件到腾讯云
     *
     * @param options 选项
     */
    @UniJSMethod(uiThread = false)
    public void uploadFiles(JSONObject options, UniJSCallback uniJSCallback) {
        debug("uploadFiles--" + withoutToken(options));
        final JSONObject callbackResult = new JSONObject();
        if (options == null) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "参数错误");
            uniJSCallback.invoke(callbackResult);
            return;
        }
        // Each element of "files" is mapped to UploadFile, whose fileKey feeds both the credential
        // request and, via Promise.all, the upload.
        if (!options.containsKey("files") || !options.containsKey("token")) {
            callbackResult.put("error", true);
            callbackResult.put("msg", "缺少参数");
            uniJSCallback.invoke(callbackResult);
            return;
        }

        String token = options.getString("token");
        // 收集所有文件的 fileKey，用逗号拼接
        List<UploadFile> files = options.getJSONArray("files").toJavaList(UploadFile.class);
        // Joins keys with commas, e.g. "a/1.png" and "b/2.png" become "a/1.png,b/2.png". The
        // provider splits this back into separate values, so a key containing a comma would be
        // split too.
        StringBuilder fileKeys = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            UploadFile file = files.get(i);
            if (i > 0) {
                fileKeys.append(",");
            }
            fileKeys.append(file.getFileKey());
        }

        if (serviceConfig == null) {
            // 创建CosXmlServiceConfig对象，根据需要修改默认的配置参数
            serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .setDebuggable(true)
                    .builder();
        }

        // 创建上传的认证信息
        // 多文件分批请求凭证实例
        ServerCredentialProvider credentialProvider = new ServerCredentialProvider(fileKeys.toString(), token);
        CosXmlService service = new CosXmlService(mUniSDKInstance.getContext(), serviceConfig, credentialProvider);
        // Unlike uploadFile, this uses the default TransferConfig, without the 1 MiB multipart
        // threshold set there.
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        // 传入 Config 实例和 CosService 实例， TransferManager 可复用。
        TransferManager transferManager = new TransferManager(service, transferConfig);

        try {
            // Promise.all can throw InterruptedException and returns a list whose length is
            // checked against the input below.
            List<UploadResult> results = Promise.all(transferManager, files, bucket);
            debug("Promise.all results--"+JSONObject.toJSONString(results,true));
            // A count mismatch is reported as an error even if some uploads succeeded. For
            // example, 3 files with 2 results gives the verification error and no data.
            if (results.size() == files.size()) {
                callbackResult.put("error", false);
                callbackResult.put("data", results);
                uniJSCallback.invoke(callbackResult);
            } else {
                callbackResult.put("error", true);
                callbackResult.put("msg", "批量上传验证异常");
                uniJSCallback.invoke(callbackResult);
            }
        } catch (InterruptedException e) {
            error(e.getMessage(), e);
            callbackResult.put("error", true);
            callbackResult.put("msg", "批量上传事务异常");
            uniJSCallback.invoke(callbackResult);
        }
    }


    // 日志输出时去掉 token
    private static JSONObject withoutToken(JSONObject options) {
        // Null stays null, so the debug line then prints "null".
        if (options == null) {
            return null;
        }
        // Copies into a new LinkedHashMap so removing the token does not change the caller's
        // options, and key order in the log matches the input.
        JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>(options));
        copy.remove("token");
        return copy;
    }

    /**
     * Always writes to logcat; the JS console event is sent only in debug mode.
     */
    private void debug(String info) {
        if (AppSettings.isDebug) {
            Map<String, Object> event = new HashMap<>(1);
            event.put("type", "info");
            event.put("msg", String.format("[%s]:%s", TAG, info));
            mUniSDKInstance.fireGlobalEventCallback("app_console", event);
        }
        Log.d(TAG, info);
    }

    private void error(String msg, Exception e) {
        if (AppSettings.isDebug) {
            Map<String, Object> event = new HashMap<>(1);
            event.put("type", "error");
            event.put("msg", String.format("[%s]:%s", TAG, msg));
            mUniSDKInstance.fireGlobalEventCallback("app_console", event);
        }
        Log.e(TAG, msg, e);
    }


    /**
     * 自定义COS临时密钥
     */
    public class ServerCredentialProvider extends BasicLifecycleCredentialProvider {
        /**
         * Each provider, and so each upload call, creates its own OkHttpClient.
         */
        public OkHttpClient client = new OkHttpClient();
        private final String fileKeys;
        private final String token;
        private final String authUrl;
        /**
         * Chosen once from the token length in the constructor; it selects both the endpoint and
         * whether requests carry an MD5 Sign header.
         */
        private final boolean isSign;
        private static final String TOKEN_URL = "/cos/credential";
        private static final String SIGN_URL = "/sign";
        private static final String BEARER = "Bearer";

        public ServerCredentialProvider(String fileKeys, String token) {
            this.fileKeys = fileKeys;
            this.token = token;
            // 32位的令牌视为AccessToken
            if (token.length() == 32) {
                isSign = true;
                authUrl = AppSettings.api + SIGN_URL;
            } else {
                isSign = false;
                authUrl = AppSettings.api + TOKEN_URL;
            }

            // Calls the enclosing CosModule's debug, which is why this is an inner class rather
            // than a static one.
            debug("init authUrl --> " + authUrl);
        }

        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() {
            JSONObject data = null;
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(authUrl))
                    .newBuilder();
            // Each key becomes a repeated "fileKeys" query parameter, e.g.
            // ?fileKeys=a/1.png&fileKeys=b/2.png.
            String[] fileKeyArray = fileKeys.split(",");
            for (String fileKey : fileKeyArray) {
                urlBuilder.addQueryParameter("fileKeys", fileKey);
            }
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("fileKeys", fileKeyArray);
            // The signature base starts from the same keys, formatted by UrlParamConverter, so the
            // server can rebuild it from the query.
            StringBuilder signData = new StringBuilder(UrlParamConverter.convertToUrlParams(paramsMap));

            Headers.Builder builder = new Headers.Builder();
            builder.add("Authorization", BEARER + " " + token);
            // 如果传入的是AccessToken，则启用签名验证
            if (isSign) {
                // One millisecond timestamp goes into both the query and the signed string, which
                // ends with "&_t=<t>,<token>". The token is hashed but not placed in the query.
                String _t = String.valueOf(new Date().getTime());
                urlBuilder.addQueryParameter("_t", _t);
                signData.append("&_t=").append(_t);
                signData.append(",").append(token);
                // 生成MD5签名
                String md5Hex = UrlParamConverter.md5Hex(signData.toString());
                // If hashing yields null, the request is still sent, just without a Sign header.
                if (md5Hex != null) {
                    builder.add("Sign", md5Hex);
                }
            }

            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .headers(builder.build())
                    .build();
            // try-with-resources closes the response body whether parsing succeeds or throws.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    JSONObject jsonObject = null;
                    if (response.body() != null) {
                        jsonObject = JSON.parseObject(response.body().string());
                    }
                    if (jsonObject != null) {
                        // Only a body whose "code" is 0 supplies credentials; any other code, a
                        // non-2xx status or an IOException leaves data null.
                        if (jsonObject.getInteger("code") == 0) {
                            data = jsonObject.getJSONObject("data");
                        }
                    }
                }
            } catch (IOException e) {
                error(e.getMessage(), e);
            }
            // Maps the server's tmpSecretId, tmpSecretKey, sessionToken, startTime and expiredTime
            // into session credentials. Every failure path ends in the null return instead.
            if (data != null) {
                return new SessionQCloudCredentials(data.getString("tmpSecretId"),
                        data.getString("tmpSecretKey"), data.getString("sessionToken"),
                        data.getLong("startTime"), data.getLong("expiredTime"));
            }
            return null;
        }
    }

}
