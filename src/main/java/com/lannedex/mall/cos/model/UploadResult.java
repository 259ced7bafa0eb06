package com.lannedex.mall.cos.model;

/**
 * 上传结果: the object key and the URL it can be read from.
 */
public class UploadResult {

    private final String fileKey;
    private final String accessUrl;

    public UploadResult(String fileKey, String accessUrl) {
        this.fileKey = fileKey;
        this.accessUrl = accessUrl;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getAccessUrl() {
        return accessUrl;
    }
}
