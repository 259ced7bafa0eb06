package com.arthenica.ffmpegkit;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for FFmpegKit (not served here): one run of the ffmpeg program with its arguments. */
public class FFmpegSession {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long sessionId = NEXT_ID.getAndIncrement();
    final String[] arguments;
    SessionState state = SessionState.CREATED;
    ReturnCode returnCode;
    String failStackTrace;
    long duration;

    private FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    /** A session not yet run; FFmpegKitConfig.ffmpegExecute runs it. */
    public static FFmpegSession create(String[] arguments) {
        return new FFmpegSession(arguments);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    /** The exit code, null until the program has ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** What went wrong (ffmpeg's output, or the exception), null after a success. */
    public String getFailStackTrace() {
        return failStackTrace;
    }

    /** How long the program ran, in milliseconds. */
    public long getDuration() {
        return duration;
    }
}
