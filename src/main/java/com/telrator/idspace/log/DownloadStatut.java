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
 * Downloads a file into a folder under shared external storage and hands the saved path to an
 * ImageStatut.
 */
public class DownloadStatut {
    public interface DownloadCallback {
        void onSuccess(String url,String imgPath); // Callback activé après le téléchargement
        void onError(String error); // Callback activé en cas d'erreur
    }

    /**
     * Always returns null. The result arrives through img and callback, on the thread Volley
     * delivers on.
     */
    public static DownloadStatut  downloadFile(ImageStatut img, Context context, String url, DownloadCallback callback) {
        // The log separates an HTTP status, an underlying cause, or neither. The callback gets the
        // message in every case.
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
                callback.onError("Erreur: " + error.getMessage()); // Active le callback sur erreur
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Passes the raw body through unchanged, with cache headers so Volley may serve a
                // repeat request from cache.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // Obtenir l'extension à partir de l'URL
                String extension = getFileExtension(url);

                // Générer un nom de fichier unique avec l'extension appropriée
                String uniqueFileName = UUID.randomUUID().toString() + "." + extension;

                // Utiliser le stockage externe accessible à l'utilisateur
                File directory = new File(Environment.getExternalStorageDirectory(), "Android/media/com.telrator.idspace/" + "idspace statuts");
                // The folder is created on the first download.
                if (!directory.exists()) {
                    directory.mkdirs(); // Crée le dossier s'il n'existe pas
                }

                // Initialiser le fichier avec le nom unique
                File file = new File(directory, uniqueFileName);

                // The name is a random UUID plus the URL's extension, so downloading the same URL
                // twice gives two files.
                try {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                        fileOutput.write(response);
                    } finally {
                        fileOutput.close();
                    }

                    // img is updated before onSuccess, so the image appears even if the caller's
                    // handler fails.
                    img.initImage(file.getAbsolutePath());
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
     * Returns the part after the last dot in the last path segment. "a/b/photo.jpg" gives "jpg",
     * "a/b/photo" gives "" and a name ending in ".", and "x.png?v=2" gives "png".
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
