// Stand-in for the com.arthenica ffmpeg-kit library, written for this project because no registry
// serves it. It does not transcode: each command's output file is a copy of its input (a plain
// black frame for an image output) so that the callers reach their callbacks. Only the members the
// project calls exist.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-kit stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private FFmpegKit() {
    }

    /** Runs on the calling thread and returns the ended session. */
    public static FFmpegSession execute(String command) {
        FFmpegSession session = create(split(command), null);
        session.run();
        return session;
    }

    /** Returns at once; the session runs and calls back on a background thread. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return start(create(split(command), completeCallback));
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        List<String> list = new ArrayList<>();
        for (String argument : arguments) {
            list.add(argument);
        }
        return start(create(list, completeCallback));
    }

    /** Cancels every session still kept. */
    public static void cancel() {
        synchronized (FFmpegKitConfig.sessions) {
            for (FFmpegSession session : FFmpegKitConfig.sessions) {
                session.cancel();
            }
        }
    }

    private static FFmpegSession create(List<String> arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments, completeCallback);
        synchronized (FFmpegKitConfig.sessions) {
            FFmpegKitConfig.sessions.add(session);
        }
        return session;
    }

    private static FFmpegSession start(FFmpegSession session) {
        executor.execute(session::run);
        return session;
    }

    /** Splits a command line on spaces; text inside double or single quotes stays one argument. */
    private static List<String> split(String command) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    list.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            list.add(current.toString());
        }
        return list;
    }
}
