package com.lannedex.mall.ffmpeg.model;

/**
 * 转换结果, handed to JS: data is the path of the output file.
 */
public class FFmpegResult {

    /** True until the command succeeds. */
    private boolean error = true;
    private String msg;
    private String data;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
