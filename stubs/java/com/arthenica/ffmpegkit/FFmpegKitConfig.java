// Stand-in for the com.arthenica ffmpeg-kit library, written for this project because no registry
// serves it. It does not transcode: each command's output file is made from its input (a copy, or
// a frame for an image output) so that the callers reach their callbacks. Only the members the
// project calls exist.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKitConfig {
    static final List<FFmpegSession> sessions = new ArrayList<>();
    static StatisticsCallback statisticsCallback;

    private FFmpegKitConfig() {
    }

    /**
     * Keeps one global callback; a later call replaces it and null removes it. The stand-in has
     * no progress to report, so the callback is kept but never called.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void clearSessions() {
        synchronized (sessions) {
            sessions.clear();
        }
    }
}
