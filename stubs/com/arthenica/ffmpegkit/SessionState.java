package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit (not served here): where a session stands. */
public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
