package com.lannedex.mall.cos.model;

/**
 * WebP转码结果: the source image and the WebP file made from it.
 */
public class WebPResult {

    private final String filePath;
    private final String filePathResult;

    public WebPResult(String filePath, String filePathResult) {
        this.filePath = filePath;
        this.filePathResult = filePathResult;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFilePathResult() {
        return filePathResult;
    }
}
