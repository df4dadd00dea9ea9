/*
 * Makes three resized copies of a video with FFmpegKit: HD, SD and LD. convertVideo first probes
 * the input with ffmpeg and parses the log for the frame size and the duration. From the size it
 * picks landscape or portrait targets, then starts three asynchronous encodes. The returned array
 * is filled later by the encode callbacks. totalDurationMs and listener are shared with those
 * callbacks and turn encoded time into percentages.
 */
package com.telrator.idspace.add_post.moteur;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoConverter {

    /**
     * Replaced on each convertVideo call; every callback reports to the listener of the latest
     * call.
     */
    ProgressListener listener;
    /**
     * Stays 0 until the probe finds a Duration line; while it is 0 no partial progress is sent.
     */
    long totalDurationMs = 0;

    public String[] convertVideo(Uri inputUri, Context context, ProgressListener listener) {
        this.listener=listener;
        File outputDir = new File(context.getCacheDir(), "temp_videos");
        if (!outputDir.exists()) outputDir.mkdirs();

        try {
            File hdFile = new File(outputDir, "video_hd.mp4");
            File sdFile = new File(outputDir, "video_sd.mp4");
            File ldFile = new File(outputDir, "video_ld.mp4");

            // Removes outputs from an earlier run, since the array commands pass no -y overwrite
            // flag.
            hdFile.delete();
            sdFile.delete();
            ldFile.delete();
        }catch (Exception e){}


        String inputPath = getPathFromUri(inputUri, context);
        if (inputPath == null) {
            listener.onerror(new IOException("Impossible de lire la vidéo."));
            // All three slots are null here, the same as if every conversion had failed.
            return new String[3];
        }
        String[] arguments = new String[]{"-i", inputPath};
        String[] outputPaths = new String[3];

        // The probe has no output file, and its return code is not checked; only its log text is
        // read.
        FFmpegKit.executeWithArgumentsAsync(arguments, session -> {
            String output = session.getOutput();
            Pattern pattern = Pattern.compile("Stream.*Video.* ([0-9]+)x([0-9]+)");
            Matcher matcher = pattern.matcher(output);
            // If no size is found, both stay 0, so width > height is false and the portrait
            // targets are used; a square video also goes portrait.
            int width = 0, height = 0;
            if (matcher.find()) {
                width = Integer.parseInt(matcher.group(1));
                height = Integer.parseInt(matcher.group(2));
            }
            // "Duration: 00:01:02.50" gives 62500 ms, the whole that progress is measured against.
            Matcher duration = Pattern.compile("Duration: ([0-9]+):([0-9]+):([0-9]+)\\.([0-9]+)").matcher(output);
            if (duration.find()) {
                totalDurationMs = ((Long.parseLong(duration.group(1)) * 60 + Long.parseLong(duration.group(2))) * 60
                        + Long.parseLong(duration.group(3))) * 1000 + Long.parseLong(duration.group(4)) * 10;
            }

            // For example, 1920x1080 gives the landscape scales and 1080x1920 gives the portrait
            // ones.
            if (width > height) {
                convertLandscapeVideo(inputPath, outputDir, outputPaths);
            } else {
                convertPortraitVideo(inputPath, outputDir, outputPaths);
            }
        });

        // Returned before any encode finishes. Slot 0 is HD, slot 1 SD and slot 2 LD, each set
        // only when its encode succeeds.
        return outputPaths;
    }

    /**
     * Targets 16:9 sizes with width first. The three encodes are started together and run
     * concurrently.
     */
    private void convertLandscapeVideo(String inputPath, File outputDir, String[] outputPaths) {
        File hdFile = new File(outputDir, "video_hd.mp4");
        File sdFile = new File(outputDir, "video_sd.mp4");
        File ldFile = new File(outputDir, "video_ld.mp4");

        String[] hdCommand = {"-i", inputPath, "-vf", "scale=1920:1080", "-preset", "fast", hdFile.getAbsolutePath()};
        String[] sdCommand = {"-i", inputPath, "-vf", "scale=1280:720", "-preset", "fast", sdFile.getAbsolutePath()};
        String[] ldCommand = {"-i", inputPath, "-vf", "scale=640:360", "-preset", "fast", ldFile.getAbsolutePath()};

        convertWithFFmpeg(hdCommand, hdFile.getAbsolutePath(), outputPaths, 0);
        convertWithFFmpeg(sdCommand, sdFile.getAbsolutePath(), outputPaths, 1);
        convertWithFFmpeg(ldCommand, ldFile.getAbsolutePath(), outputPaths, 2);
    }

    /**
     * Same as the landscape case with each width and height swapped for tall videos.
     */
    private void convertPortraitVideo(String inputPath, File outputDir, String[] outputPaths) {
        File hdFile = new File(outputDir, "video_hd.mp4");
        File sdFile = new File(outputDir, "video_sd.mp4");
        File ldFile = new File(outputDir, "video_ld.mp4");

        String[] hdCommand = {"-i", inputPath, "-vf", "scale=1080:1920", "-preset", "fast", hdFile.getAbsolutePath()};
        String[] sdCommand = {"-i", inputPath, "-vf", "scale=720:1280", "-preset", "fast", sdFile.getAbsolutePath()};
        String[] ldCommand = {"-i", inputPath, "-vf", "scale=360:640", "-preset", "fast", ldFile.getAbsolutePath()};

        convertWithFFmpeg(hdCommand, hdFile.getAbsolutePath(), outputPaths, 0);
        convertWithFFmpeg(sdCommand, sdFile.getAbsolutePath(), outputPaths, 1);
        convertWithFFmpeg(ldCommand, ldFile.getAbsolutePath(), outputPaths, 2);
    }

    /**
     * Same flow as the array overload below but takes a single command string.
     */
    private void convertWithFFmpeg(String command, String outputPath, String[] outputPaths, int index) {
        final String finalCommand = "-y " + command;

        // Définir le callback de statistiques
        FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                // Obtenir le temps actuel traité en millisecondes
                double currentTimeMs = statistics.getTime();

                if (currentTimeMs > 0 && totalDurationMs > 0) {
                    int progress = (int) (currentTimeMs / totalDurationMs * 100);
                    listener.onProgressUpdate( index, progress);
                }
            }
        });

        FFmpegKit.executeAsync(command, session -> {
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.d("FFmpeg", "Conversion réussie : " + outputPath);
                outputPaths[index] = outputPath;
                listener.onProgressUpdate(index, 100);
            } else {
                Log.d("FFmpeg", "Erreur lors de la conversion : " + session.getReturnCode());
                listener.onProgressUpdate( index, -1);
            }
        });
    }

    /**
     * Reports progress for one output slot and records its path only on success.
     */
    private void convertWithFFmpeg(String[] arguments, String outputPath, String[] outputPaths, int index) {
        FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                // Obtenir le temps actuel traité en millisecondes
                double currentTimeMs = statistics.getTime();

                // For example, 31250 ms encoded of a 62500 ms video gives (int)(0.5 × 100) = 50.
                if (currentTimeMs > 0 && totalDurationMs > 0) {
                    int progress = (int) (currentTimeMs / totalDurationMs * 100);
                    listener.onProgressUpdate( index, progress);
                }
            }
        });

        // On success the slot gets its path and the listener gets 100; on failure the slot stays
        // null and the listener gets -1.
        FFmpegKit.executeWithArgumentsAsync(arguments, session -> {
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.d("FFmpeg", "Conversion réussie : " + outputPath);
                outputPaths[index] = outputPath;
                listener.onProgressUpdate(index, 100);
            } else {
                Log.d("FFmpeg", "Erreur lors de la conversion : " + session.getReturnCode());
                listener.onProgressUpdate( index, -1);
            }
        });
    }

    /**
     * The file path that the provider gives, or else a copy of the video in the cache; null when
     * neither can be had.
     */
    private static String getPathFromUri(Uri uri, Context context) {
        String[] projection = {MediaStore.Video.Media.DATA};
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // getColumnIndex gives -1 when the provider lacks the column, which skips the read
            // without throwing.
            int column = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (column >= 0 && cursor.moveToFirst()) path = cursor.getString(column);
        } catch (Exception e) {
            Log.d("FFmpeg", e.toString());
        }
        if (path == null) {
            // gopath makes the cache copy and answers "" when it cannot; its callbacks are not needed.
            String copy = new VideoConverterMediaCodec().gopath(context, uri, new VideoConverterMediaCodec.loadfile() {
                @Override
                public void onfinish(String copied) {}

                @Override
                public void onsize(long size) {}

                @Override
                public void onerror() {}
            });
            // An empty result becomes null, so convertVideo's null check reports onerror.
            path = copy.isEmpty() ? null : copy;
        }
        return path;
    }
    /**
     * This class calls onProgressUpdate, and onerror when the video cannot be read.
     */
    public interface ProgressListener {
        void onProgress(int progress);
        /**
         * index is 0, 1 or 2 for HD, SD or LD; progress is 0 to 100 while encoding, 100 on success
         * and -1 on failure.
         */
        void onProgressUpdate(int index,int progress);
        void onfinish();
        void onabout();
        void onerror(IOException e);
        void onstart();

    }
}
