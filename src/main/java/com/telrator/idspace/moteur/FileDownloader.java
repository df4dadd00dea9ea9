/*
 * Downloads one URL on a new background thread and writes it to a shared storage folder chosen by
 * content type. The listener gets onProgress each time the percentage changes, then onSuccess with
 * the written file, or onError when any step throws. All callbacks run on that worker thread, not
 * the caller's. The file name is the given base name plus an extension taken from the content
 * type, then from the URL, or else bin.
 */
package com.telrator.idspace.moteur;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public interface DownloadListener {
        void onProgress(int percent);
        void onSuccess(File file);
        void onError(Exception e);
    }

    public static void downloadFile(Context context, String fileUrl, String filename, DownloadListener listener) {

        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(fileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 ends in onError, with the code in the message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server returned HTTP " + connection.getResponseCode());
                }

                String mimeType = connection.getContentType();
                // Example: Content-Type image/png gives png, so base name photo becomes photo.png;
                // with no known type, a URL ending in .pdf gives pdf, and otherwise bin is used.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null) {
                    extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
                    if (extension == null || extension.isEmpty()) {
                        extension = "bin";
                    }
                }

                String fullName = filename + "." + extension;
                // getContentLength returns -1 when the length is unknown, and then no onProgress
                // calls are made.
                long fileLength = connection.getContentLength();

                File file = getDirectoryForType(context, mimeType, extension);
                if (!file.exists()) {
                    file.mkdirs();
                }

                file = new File(file, fullName);


                input = new BufferedInputStream(connection.getInputStream());
                // An existing file with the same name is overwritten.
                output = new FileOutputStream(file);


                byte[] data = new byte[4096];
                long total = 0;
                int count;
                int lastProgress = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);


                    if (fileLength > 0) {
                        // Multiplying before dividing keeps the whole percentage exact in long
                        // math: 204,800 of 409,600 bytes gives 50. onProgress fires only when that
                        // value changes.
                        int progress = (int) (total * 100 / fileLength);
                        if (progress != lastProgress) {
                            listener.onProgress(progress);
                            lastProgress = progress;
                        }
                    }
                }

                // Closing before onSuccess means the file is complete when the listener sees it;
                // on the error path, finally does the closing instead.
                output.flush();
                output.close();
                input.close();

                listener.onSuccess(file);

            } catch (Exception e) {
                listener.onError(e);
            } finally {
                if (output != null) {
                    try { output.close(); } catch (Exception ignored) { }
                }
                if (input != null) {
                    try { input.close(); } catch (Exception ignored) { }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Checks run in order, each matching a MIME prefix or a whole, case-insensitive extension, and
     * the first match wins. For example, application/octet-stream with extension mp4 lands in
     * DCIM/Camera, because the video check comes before the application one. Anything unmatched
     * stays in Downloads.
     */
    private static File getDirectoryForType(Context context, String mimeType, String extension) {
        // Default to Downloads folder for unknown types
        File targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // A missing content type is treated as empty, so only the extension decides.
        if (mimeType == null) mimeType = "";

        if (mimeType.startsWith("image/") || extension.matches("(?i)jpg|jpeg|png|gif|bmp|webp")) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idspace");
        } else if (mimeType.startsWith("video/") || extension.matches("(?i)mp4|avi|mov|mkv|3gp")) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        } else if (mimeType.startsWith("application/") || extension.matches("(?i)pdf|doc|docx|xls|xlsx|ppt|pptx|txt")) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "documents");
        }

        return targetDir;
    }
}
