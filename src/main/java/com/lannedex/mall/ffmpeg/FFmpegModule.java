/*
 * Exposes three FFmpegKit jobs to uni-app JavaScript: turning a video into MP4, grabbing one frame
 * as a JPEG cover, and converting audio to 16 kHz mono WAV. Each call validates the JSON
 * parameters, builds an FFmpeg argument list and cancels the session recorded in sessionId. It
 * then runs the new session synchronously off the UI thread and answers through the callback with
 * either the output path or a message. sessionId is the only state the calls share; cancel() uses
 * it, while activity destruction cancels everything. Log lines also go to the app_console global
 * event while AppSettings.isDebug is set.
 */
package com.lannedex.mall.ffmpeg;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.lannedex.mall.ffmpeg.model.CommonResult;
import com.lannedex.mall.ffmpeg.model.FFmpegResult;
import com.lannedex.mall.ffmpeg.model.ResultData;
import com.lannedex.mall.global.AppSettings;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FFmpegModule extends UniModule {

    String TAG = "jsjmall:FFMPEG";
    /**
     * Id of the most recently started session. It stays set after that session ends, and the next
     * job or cancel() cancels it by id before clearing it.
     */
    private Long sessionId;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // 取消所有未完成任务
        FFmpegKit.cancel();
    }

    /**
     * 转换加工视频文件为mp4
     */
    @UniJSMethod(uiThread = false)
    public void toMP4(JSONObject param, UniJSCallback callback) {
        // On success the result's data is the new MP4 path and its error flag is cleared; this is
        // the only place the flag is cleared. A null param gives 参数错误, a param without url gives
        // 没有找到转换文件, and a failed or throwing FFmpeg run gives 转换失败.
        debug("toMP4--" + param);

        FFmpegResult result = new FFmpegResult();
        if (param != null) {
            if (param.containsKey("url")) {
                List<String> command = new ArrayList<>();
                // 输入文件参数，指定源文件地址
                command.add("-i");
                // 输入文件地址参数
                command.add(param.getString("url"));
                // Inputs ending in .mp4, in any letter case, are only re-muxed with their streams
                // copied, which is fast and lossless; other containers go through the full
                // transcode below.
                if (param.getString("url").toLowerCase().endsWith(".mp4")) {
                    // 直接复制所有编码流，不进行重新编码
                    command.add("-c");
                    command.add("copy");

                    command.add("-movflags");
                    // faststart moves the moov index to the front of the file, so playback can
                    // begin before the whole file has arrived.
                    command.add("faststart");
                } else {
                    command.add("-vf");
                    // A height of 720 with a width of -2 keeps the aspect ratio and rounds the
                    // width to an even number, which libx264 needs.
                    command.add("scale=-2:720");
                    // 视频流的编码方式，用 H.264 编码，同时优化 MP4 文件的播放性能
                    command.add("-c:v");
                    command.add("libx264");
                    // 控制视频的质量，值越小质量越高
                    command.add("-crf");
                    command.add("23");

                    command.add("-preset");
                    command.add("slow");

                    // 音频流的编码方式，用 AAC 编码，同时设置比特率
                    command.add("-c:a");
                    command.add("aac");
                    command.add("-b:a");
                    command.add("128k");

                    command.add("-movflags");
                    command.add("faststart");
                }

                // 输出文件地址，生成带有随机 UUID 文件名的 mp4 文件
                String outputFile = mUniSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString().replace("-", "") + ".mp4";
                command.add(outputFile);

                debug(String.format("toMP4 -- Command -- %s ", StringUtils.join(command.toArray(), " ")));

                // One module instance tracks only one session, so starting a job first cancels the
                // previous recorded one.
                if (sessionId != null) {
                    FFmpegKit.cancel(sessionId);
                    sessionId = null;
                }
                FFmpegSession session = null;
                try {
                    // 执行指令
                    session = FFmpegSession.create(command.toArray(new String[0]));
                    // Recorded before execution, so cancel() called from another thread can stop
                    // this session while ffmpegExecute is still blocking.
                    sessionId = session.getSessionId();
                    // Runs synchronously, blocking this non-UI thread until FFmpeg ends, so the
                    // return code can be read on the next line.
                    FFmpegKitConfig.ffmpegExecute(session);
                    // 成功
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        result.setError(false);
                        result.setData(outputFile);
                    }
                    // 失败,详情为  session.getFailStackTrace()
                    else {
                        // Failure details go only to the debug log; the caller receives just the
                        // short message.
                        debug(String.format("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
                        result.setMsg("转换失败");
                    }
                } catch (Exception e) {
                    error("转换失败", e);
                    result.setMsg("转换失败");
                }
            } else {
                result.setMsg("没有找到转换文件");
            }
        } else {
            result.setMsg("参数错误");
        }
        callback.invoke(result);
    }

    /**
     * 视频截取封面
     */
    @UniJSMethod(uiThread = false)
    public void videoCover(JSONObject param, UniJSCallback callback) {
        // On success the answer holds ResultData with the JPEG path and the session's duration.
        // Otherwise it carries 处理失败 for a failed run or 处理异常 for a thrown exception.
        debug("videoCover--" + param);
        CommonResult result = new CommonResult();
        if (param != null) {
            if (param.containsKey("url")) {
                String url = param.getString("url");
                // 输出文件地址，生成带有随机 UUID 文件名的 jpg 文件
                String outputFile;
                // A non-empty root directory takes precedence; otherwise the cover is written
                // beside the video. For example, url /sdcard/a/v.mp4 without root gives
                // /sdcard/a/<uuid>.jpg.
                if (param.containsKey("root") && !Objects.equals(param.getString("root"), "")) {
                    outputFile = param.getString("root") + "/" + UUID.randomUUID() + ".jpg";
                } else {
                    // A bare file name is taken from the working directory, as FFmpeg reads it.
                    outputFile = Objects.requireNonNull(new File(url).getAbsoluteFile().getParentFile()).getPath() + "/" + UUID.randomUUID() + ".jpg";
                }

                List<String> command = new ArrayList<>();
                /**
                 *  -ss: 截图的时间点（默认 0.200 秒），从开头开始计时
                 *  -i: 输入视频文件
                 *  -frames:v 1: 只截取一帧
                 *  outputFile: 输出截图文件的路径
                 */
                command.add("-ss");
                // -ss before -i seeks the input before decoding. time is passed on as a string, so
                // forms such as 1.5 or 00:00:01 reach FFmpeg unchanged.
                command.add(param.containsKey("time") ? param.getString("time") : "0.200");
                command.add("-i");
                command.add(url);
                command.add("-y");
                command.add("-frames:v");
                command.add("1");
                command.add("-f");
                // Forces the MJPEG muxer, so a single JPEG image is written whatever the file
                // extension.
                command.add("mjpeg");
                command.add(outputFile);

                debug(String.format("concatAudio--Command -- %s ", StringUtils.join(command.toArray(), " ")));

                if (sessionId != null) {
                    FFmpegKit.cancel(sessionId);
                    sessionId = null;
                }
                FFmpegSession session = null;
                try {
                    // 执行指令
                    session = FFmpegSession.create(command.toArray(new String[0]));
                    sessionId = session.getSessionId();
                    FFmpegKitConfig.ffmpegExecute(session);
                    // 成功
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        result.setError(false);
                        // 返回执行结果中的 明细数据
                        result.setData(new ResultData(outputFile, session.getDuration()));
                    }
                    // 失败,详情为  session.getFailStackTrace()
                    else {
                        debug(String.format("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
                        result.setMsg("处理失败");
                    }
                } catch (Exception e) {
                    error("处理异常", e);
                    result.setMsg("处理异常");
                }
            } else {
                result.setMsg("没有找到转换文件");
            }
        } else {
            result.setMsg("参数错误");
        }
        callback.invoke(result);
    }

    /**
     * 将格式 转换为 wav
     */
    @UniJSMethod(uiThread = false)
    public void toWav(JSONObject param, UniJSCallback callback) {
        // Writes a 16 kHz mono WAV next to the input; for example, /sdcard/r/a.m4a yields
        // /sdcard/r/<uuid>.wav. The answer holds that path on success.
        debug("toWav--" + param);

        FFmpegResult result = new FFmpegResult();
        if (param != null) {
            if (param.containsKey("url")) {
                // 构建转换命令行参数列表
                List<String> command = new ArrayList<>();
                // 输入文件参数，指定源文件地址
                command.add("-i");
                // 输入文件地址参数
                command.add(param.getString("url"));
                // 声道设置，参数：-ac 1，1 表示单声道
                command.add("-ac");
                command.add("1");
                // 采样 频率设置，参数：-ar 16000，表示设置采样率为 16000 Hz
                command.add("-ar");
                command.add("16000");
                // 指定输出文件格式为WAV
                command.add("-f");
                command.add("wav");
                // 输出文件与源文件位于同一目录
                String outputFile = Objects.requireNonNull(new File(param.getString("url")).getAbsoluteFile().getParentFile()).getPath() + "/" + UUID.randomUUID() + ".wav";
                command.add(outputFile);

                debug(String.format("toWav -- Command -- %s ", StringUtils.join(command.toArray(), " ")));

                if (sessionId != null) {
                    FFmpegKit.cancel(sessionId);
                    sessionId = null;
                }
                FFmpegSession session = null;
                try {
                    session = FFmpegSession.create(command.toArray(new String[0]));
                    sessionId = session.getSessionId();
                    FFmpegKitConfig.ffmpegExecute(session);
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // 构建结果数据
                        result.setError(false);
                        result.setData(outputFile);
                    } else {
                        debug(String.format("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
                        result.setMsg("处理失败");
                    }
                } catch (Exception e) {
                    error("处理异常", e);
                    result.setMsg("处理异常");
                }
            } else {
                result.setMsg("没有找到转换文件");
            }
        } else {
            result.setMsg("参数错误");
        }
        callback.invoke(result);
    }

    /**
     * 取消当前任务
     */
    @UniJSMethod(uiThread = false)
    public void cancel() {
        // Cancels only the session recorded in sessionId and does nothing when none is recorded.
        // JavaScript gets no callback from this call.
        debug("cancel--");
        if (sessionId != null) {
            FFmpegKit.cancel(sessionId);
            sessionId = null;
        }
    }

    /**
     * 输出调试信息
     */
    private void debug(String msg) {
        // The console event is sent only in debug mode, while logcat gets the message in every
        // case.
        if (AppSettings.isDebug) {
            Map<String, Object> data = new HashMap<>(1);
            data.put("type", "info");
            data.put("msg", String.format("[%s]:%s", TAG, msg));
            mUniSDKInstance.fireGlobalEventCallback("app_console", data);
        }
        Log.d(TAG, msg);
    }

    /**
     * 输出错误信息
     */
    private void error(String msg, Exception throwable) {
        if (AppSettings.isDebug) {
            Map<String, Object> data = new HashMap<>(1);
            data.put("type", "error");
            data.put("msg", String.format("[%s]:%s", TAG, msg));
            mUniSDKInstance.fireGlobalEventCallback("app_console", data);
        }
        // The stack trace goes only to logcat; the console event carries just the message.
        Log.e(TAG, msg, throwable);
    }
}
