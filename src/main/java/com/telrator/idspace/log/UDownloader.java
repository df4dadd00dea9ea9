/*
 * Downloads a URL with Volley and saves the bytes under a random UUID name in app-specific
 * storage. Download builds a byte[] request whose parse step keeps the raw body and cache headers,
 * then adds it to the shared MySingleton queue. When the response arrives, a new thread writes the
 * file, and the caller's DownloadCallback is posted back to the main thread with the URL and the
 * saved path, or with an error message.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telrator.idspace.xhr.MySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class UDownloader {
    public interface DownloadCallback {
        void onSuccess(String url, String filepath);
        void onError(String message);
    }
    /**
     * Always returns null, so the result reaches the caller only through the callback.
     */
    public static UDownloader Download(Context context, String fileUrl, DownloadCallback callback){

        Request<byte[]> request = new Request<byte[]>(
                Request.Method.GET,
                fileUrl,
                error -> {
                    // The HTTP status is logged when the server replied, otherwise the underlying
                    // cause, before callback.onError gets the Volley error message.
                    if (error.networkResponse != null) {
                        Log.e("VOLLEY", "Erreur HTTP: " + error.networkResponse.statusCode);
                    } else if (error.getCause() != null) {
                        Log.e("VOLLEY", "Erreur: " + error.getCause().getMessage());
                    } else {
                        Log.e("VOLLEY", "Erreur inconnue lors du téléchargement");
                    }
                    callback.onError("Erreur: " + error.getMessage());
                }

        ) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Keeps the whole body as bytes. parseCacheHeaders lets Volley cache the response
                // according to its headers.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // Volley calls deliverResponse on the main thread, so the file write is moved onto
                // a separate thread.
                new Thread(() -> {
                    String filename = UDownloader.getFileExtension(fileUrl);

                    filename = UUID.randomUUID().toString() + "." + filename;
                    // Dossier privé dédié
                    File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // getExternalFilesDir can be null when external storage is unavailable, so
                    // app-internal storage is used instead.
                    if (baseDir == null) {
                        baseDir = context.getFilesDir();  // fallback
                    }
                    final File outFile = new File(baseDir, filename);
                    try {
                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                            fos.write(response);
                        }

                        // Notifier le callback sur le thread UI
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // The success callback runs on the main thread only after the stream
                            // has closed, so the file is complete when it is read.
                            callback.onSuccess(fileUrl, outFile.getAbsolutePath());
                            Log.d("VOLLEY", "Fichier téléchargé avec succès : " + outFile.getAbsolutePath());
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any write failure is reported on the main thread with the exception's
                        // message, which can be null.
                        new Handler(Looper.getMainLooper()).post(() ->
                                callback.onError(e.getMessage())
                        );
                    }
                }).start();
            }
        };
        MySingleton.getInstance(context).addToRequestQueue(request);
        return null;
    }
    /**
     * Same rule as elsewhere: "a/b.mp4" gives "mp4", "a/b" gives "", and a query string is left
     * out of the result.
     */
    private static String getFileExtension(String url) {
        // Text after the first ? or # is dropped before the last path segment is taken. With
        // several dots, only the part after the last one is kept, so "v.tar.gz" gives "gz".
        String path = url.split("[?#]", 2)[0];
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return ""; // pas d'extension
    }
}
