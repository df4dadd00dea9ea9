// Stand-in for the com.arthenica ffmpeg-kit library, written for this project because no registry
// serves it. It does not transcode: each command's output file is a copy of its input (a plain
// black frame for an image output) so that the callers reach their callbacks. Only the members the
// project calls exist.
package com.arthenica.ffmpegkit;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * One command. run() reads "-i <input>" and takes the last argument as the output file; with no
 * output file, or an input that cannot be read, the session fails with code 1.
 */
public class FFmpegSession {
    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private volatile boolean cancelled = false;
    private volatile ReturnCode returnCode;
    private volatile String output = "";

    FFmpegSession(List<String> arguments, FFmpegSessionCompleteCallback completeCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
    }

    /** Null until the session has ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    public void cancel() {
        cancelled = true;
    }

    void run() {
        int code;
        if (cancelled) {
            code = ReturnCode.CANCEL;
        } else {
            code = make();
            if (cancelled) {
                code = ReturnCode.CANCEL;
            }
        }
        returnCode = new ReturnCode(code);
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    private int make() {
        int in = arguments.indexOf("-i");
        if (in < 0 || in + 1 >= arguments.size()) {
            output = "No input file given";
            return 1;
        }
        File input = new File(arguments.get(in + 1));
        int last = arguments.size() - 1;
        if (last <= in + 1 || arguments.get(last).startsWith("-")) {
            output = "At least one output file must be specified";
            return 1;
        }
        File target = new File(arguments.get(last));
        if (!input.isFile()) {
            output = input.getPath() + ": No such file or directory";
            return 1;
        }
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            String name = target.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                frame(target);
            } else {
                copy(input, target);
            }
            output = "stand-in: " + input.getPath() + " -> " + target.getPath();
            return ReturnCode.SUCCESS;
        } catch (IOException e) {
            output = e.toString();
            return 1;
        }
    }

    /** Writes a plain black frame as the image output: the stand-in decodes no video. */
    private static void frame(File target) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        Bitmap.CompressFormat format = target.getName().toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(format, 90, out);
        }
    }

    private static void copy(File input, File target) throws IOException {
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
