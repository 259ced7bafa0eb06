package com.lannedex.mall.ffmpeg.model;

/**
 * 处理结果, handed to JS: data holds the output file and how long the command ran.
 */
public class CommonResult {

    /** True until the command succeeds. */
    private boolean error = true;
    private String msg;
    private ResultData data;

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

    public ResultData getData() {
        return data;
    }

    public void setData(ResultData data) {
        this.data = data;
    }
}
