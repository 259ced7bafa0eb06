package com.arthenica.ffmpegkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for FFmpegKit (not served here): runs a session as the system's ffmpeg program (Debian's, on the PATH). */
public class FFmpegKitConfig {

    /** The processes of the sessions running now, by session id. */
    static final Map<Long, Process> RUNNING = new ConcurrentHashMap<>();

    /** Runs the program with exactly the session's arguments and waits for it to end. */
    public static void ffmpegExecute(FFmpegSession session) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(session.arguments));
        long start = System.currentTimeMillis();
        session.state = SessionState.RUNNING;
        try {
            Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                    .redirectErrorStream(true).start();
            RUNNING.put(session.getSessionId(), process);
            try {
                // Reading the output to its end keeps the program from blocking on a full pipe.
                String output = new String(process.getInputStream().readAllBytes());
                session.returnCode = new ReturnCode(process.waitFor());
                if (!ReturnCode.isSuccess(session.returnCode)) {
                    session.failStackTrace = output;
                }
            } finally {
                RUNNING.remove(session.getSessionId());
            }
            session.state = SessionState.COMPLETED;
        } catch (Exception e) {
            session.state = SessionState.FAILED;
            session.failStackTrace = e.toString();
        }
        session.duration = System.currentTimeMillis() - start;
    }
}
