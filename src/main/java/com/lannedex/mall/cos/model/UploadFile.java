/*
 * Bean for one file of a batch upload: the object key to store it under and the local path it is
 * read from.
 */
package com.lannedex.mall.cos.model;

/**
 * 待上传文件: one entry of the JS "files" array.
 */
public class UploadFile {

    private String fileKey;
    private String filePath;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
