package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit (not served here): ends running sessions of the ffmpeg program. */
public class FFmpegKit {

    /** Ends that session's program if it is running; ffmpeg then exits with a non-zero code. */
    public static void cancel(long sessionId) {
        Process process = FFmpegKitConfig.RUNNING.get(sessionId);
        if (process != null) {
            process.destroy();
        }
    }

    /** Ends every running session. */
    public static void cancel() {
        FFmpegKitConfig.RUNNING.values().forEach(Process::destroy);
    }
}
