/*
 * Turns a Uri into a file path. A file Uri gives its own path. A content Uri first tries the
 * MediaStore DATA column, and if that yields nothing, its bytes are copied into the app cache. Any
 * other scheme, or a null Uri, gives null.
 */
package com.telrator.idspace.add_post.moteur;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;

        // Vérifie si l'URI est un fichier local
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        // Si l'URI provient de MediaStore
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = getPathFromMediaStoreUri(context, uri);
            if (path != null) return path;

            // Sinon, copie le fichier dans le cache
            return copyFileToCache(context, uri);
        }

        // Schemes other than file and content, such as http, fall through to null.
        return null;
    }

    private static String getPathFromMediaStoreUri(Context context, Uri uri) {
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // A null cursor, an empty result or any exception ends in null, which sends getPathFromUri
        // on to the cache copy.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Throws when the provider has no DATA column; the catch turns that into null.
                int index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.e("UriUtils", "Erreur lors de la récupération du chemin depuis MediaStore", e);
        }
        return null;
    }

    private static String copyFileToCache(Context context, Uri uri) {
        File cacheDir = context.getCacheDir();
        // A fixed name means every copy overwrites the previous one, whatever the source type.
        File file = new File(cacheDir, "temp_video.mp4");

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {

            if (inputStream == null) return null;

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; only the bytes actually read
            // are written.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            Log.d("UriUtils", "Fichier copié dans le cache : " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("UriUtils", "Erreur lors de la copie du fichier dans le cache", e);
        }
        return null;
    }
}
