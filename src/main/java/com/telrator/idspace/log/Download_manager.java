package com.telrator.idspace.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telrator.idspace.xhr.MySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Downloads a file into app-specific storage and hands the saved path to an ImageGen.
 */
public class Download_manager {
    public interface DownloadCallback {
        void onSuccess(String url,String imgPath); // Callback activé après le téléchargement
        void onError(String error); // Callback activé en cas d'erreur
    }

    /**
     * Always returns null. The result arrives through ig and callback.
     */
    public static Download_manager downloadFile( ImageGen ig , Context context, String url, DownloadCallback callback) {

        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Gestion des erreurs
                if (error.networkResponse != null) {
                    Log.e("VOLLEY", "Erreur HTTP: " + error.networkResponse.statusCode);
                } else if (error.getCause() != null) {
                    Log.e("VOLLEY", "Erreur: " + error.getCause().getMessage());
                } else {
                    Log.e("VOLLEY", "Erreur inconnue lors du téléchargement");
                }
                // The callback receives Volley's message whichever branch was logged.
                callback.onError("Erreur: " + error.getMessage()); // Active le callback sur erreur
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Passes the raw body through unchanged, keeping cache headers so repeat requests
                // may come from Volley's cache.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // Obtenir l'extension à partir de l'URL
                String extension = getFileExtension(url);

                // Générer un nom de fichier unique avec l'extension appropriée
                String uniqueFileName = UUID.randomUUID().toString() + "." + extension;

                // Utiliser le stockage externe propre à l'application
                File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable. The
                // internal files directory is used instead.
                if (directory == null) {
                    directory = context.getFilesDir(); // Si le stockage externe n'est pas disponible
                }

                // Initialiser le fichier avec le nom unique
                File file = new File(directory, uniqueFileName);

                // The name is a random UUID plus the URL's extension, so the same URL downloaded
                // twice gives two files.
                try {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                        fileOutput.write(response);
                    } finally {
                        fileOutput.close();
                    }

                    // ig.initImage runs before onSuccess, so the image is displayed before the
                    // caller records the path.
                    ig.initImage(file.getAbsolutePath());
                    callback.onSuccess(url,file.getAbsolutePath()); // Active le callback après succès

                    // Téléchargement terminé
                    Log.d("VOLLEY", "Fichier téléchargé avec succès : " + file.getAbsolutePath());

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage()); // Active le callback sur erreur
                }
            }
        };

        // Ajout de la requête à la file de traitement de Volley
        MySingleton.getInstance(context).addToRequestQueue(request);
        return null;
    }

    /**
     * Returns the part after the last dot in the last path segment. "a/photo.png" gives "png", and
     * a segment with no dot gives "".
     */
    private static String getFileExtension(String url) {
        // Extrait l'extension à partir de l'URL
        String path = url.split("[?#]", 2)[0];
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return ""; // Aucune extension trouvée
    }

}
