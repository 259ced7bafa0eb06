package com.lannedex.mall.ffmpeg.model;

/**
 * 结果明细: the output file and the command's run time in milliseconds.
 */
public class ResultData {

    private final String path;
    private final long duration;

    public ResultData(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
