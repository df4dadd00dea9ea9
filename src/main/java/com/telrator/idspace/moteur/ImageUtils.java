package com.telrator.idspace.moteur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Date conversion, Base64 encoding, and image resizing and copying helpers.
 */
public class ImageUtils {

    public enum ImageFormat {
        JPEG, PNG, WEBP
    }
    public interface Event{
        void onstart();
        void onfinish();
        void onerror(Exception e);
    }

    /**
     * Parses dd/MM/yyyy as midnight in the default time zone. Returns -1 when parsing fails.
     */
    public static long convertDateToTimestamp(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            return sdf.parse(date).getTime(); // Convertit en timestamp (millisecondes)
        } catch (Exception e) {
            e.printStackTrace();
            return -1; // En cas d'erreur
        }
    }

    /**
     * Formats in the default time zone, and the time of day is dropped.
     */
    public static String convertTimestampToDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date(timestamp)); // Convertit le timestamp en date
    }

    /**
     * Reads the whole file into memory and returns null on IOException.
     * android.util.Base64.DEFAULT inserts line breaks, so output below API 26 differs from
     * java.util.Base64.
     */
    public static String convertImageToBase64(String imagePath) {
        File imageFile = new File(imagePath);
        String base64Image = null;

        try (FileInputStream fileInputStream = new FileInputStream(imageFile)) {
            byte[] imageBytes = new byte[(int) imageFile.length()];
            fileInputStream.read(imageBytes);

            // Convert the byte array to Base64
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base64Image = java.util.Base64.getEncoder().encodeToString(imageBytes);
            } else {
                base64Image = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return base64Image;
    }
    /**
     * Returns null when the stream cannot be opened or reading fails.
     */
    public static String UriconvertImageToBase64(Uri uri, Context context){
        String base64Image = null;

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null; // Retourne null si l'URI est inaccessible
            }

            // Lire les bytes de l'image
            byte[] imageBytes = readBytes(inputStream);

            // Convertir les bytes en Base64
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base64Image = Base64.getEncoder().encodeToString(imageBytes);
            } else {
                base64Image = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return base64Image;
    }

    // Méthode pour lire les bytes à partir d'un InputStream
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The size is stored before decoding. If the file cannot be decoded, the bitmap is null and
     * the result holds only "size".
     */
    public static JSONObject getImageDetails(String filePath) {
        JSONObject imageDetails = new JSONObject();

        try {
            // Charger l'image en tant que Bitmap
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            imageDetails.put("size", new File(filePath).length()); // Taille du fichier
            imageDetails.put("width", bitmap.getWidth());          // Largeur de l'image
            imageDetails.put("height", bitmap.getHeight());        // Hauteur de l'image
        } catch (Exception e) {
            Log.e("ImageUtils", "Erreur lors de la récupération des détails de l'image", e);
        }

        return imageDetails;
    }

    public static String reduceImageQuality(String filePath, int quality) {
        return apply_reduce_image(filePath, quality, 2000, 3000);
    }

    public static String reduceImageQuality(String filePath, int quality, int maxWidth, int maxHeight) {
        return apply_reduce_image(filePath, quality, maxWidth, maxHeight);
    }

    /**
     * Decision on size and bounds. Over the bounds and under 120000 bytes returns the original.
     * Over the bounds otherwise gets scaled. Within the bounds and over 120000 bytes gets
     * recompressed. Within the bounds otherwise returns the original. Any exception here also
     * returns the original.
     */
    private static String apply_reduce_image(String filePath, int quality, int maxWidth, int maxHeight) {
        try {
            // Charger l'image originale pour obtenir ses dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int width = options.outWidth;
            int height = options.outHeight;
            // Récupérer les détails de l'image
            JSONObject imageDetails = getImageDetails(filePath);
            // Vérifier si l'image est plus grande que les dimensions souhaitées et si le fichier est assez lourd
            try{
                if (width > maxWidth || height > maxHeight) {
                    if(imageDetails.getInt("size")<120000){
                        return filePath;
                    }
                }else{
                    if(imageDetails.getInt("size")>120000){
                        return ImageUtils.compressImage(filePath,quality);
                    }else{
                        return filePath;
                    }
                }
            }catch (Exception e){
                return filePath;
            }


            // Calculer les facteurs de mise à l'échelle
            float widthScale = maxWidth / (float) width;
            float heightScale = maxHeight / (float) height;
            float scale = Math.min(widthScale, heightScale);

            // Redimensionner l'image si nécessaire
            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);

            // Charger l'image avec un sampleSize pour réduire la mémoire utilisée

            options.inJustDecodeBounds = false;
            // Decodes at a power-of-two reduction to save memory, then createScaledBitmap sets the
            // exact size without filtering.
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxWidth, maxHeight);
            Bitmap originalBitmap = BitmapFactory.decodeFile(filePath, options);

            // Redimensionner l'image à la taille souhaitée
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);

            // Créer un fichier temporaire pour enregistrer l'image redimensionnée
            File tempFile = File.createTempFile("compressed_image_" + UUID.randomUUID().toString(), null);
            FileOutputStream fos = new FileOutputStream(tempFile);

            // Enregistrer l'image avec la qualité réduite
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

            // Nettoyer les ressources
            fos.flush();
            fos.close();
            resizedBitmap.recycle();

            // Retourner le chemin du fichier temporaire
            return tempFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e("ImageUtils", "Erreur lors de la réduction de la qualité", e);
        }
        return null;
    }

    /**
     * The format comes from the extension. A path without a dot makes substring throw, and
     * apply_reduce_image then returns the original path.
     */
    private static String compressImage(String filePath, int quality) throws IOException {


        // Déterminer le format de l'image
        String extension = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();

        // Déterminer le format de compression en fonction de l'extension
        Bitmap.CompressFormat format = switch (extension) {
            case ".png" -> Bitmap.CompressFormat.PNG;
            case ".jpg", ".jpeg", ".jfif" -> Bitmap.CompressFormat.JPEG;
            case ".webp" -> Bitmap.CompressFormat.WEBP;
            default ->  Bitmap.CompressFormat.JPEG; // Défaut pour les autres formats
        };

        // Créer un fichier temporaire pour enregistrer l'image compressée
        File tempFile = File.createTempFile("compressed_image_" + UUID.randomUUID().toString()+ extension, null);
        FileOutputStream fos = new FileOutputStream(tempFile);

        // Charger l'image originale en Bitmap
        Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);

        // Enregistrer l'image compressée dans le fichier temporaire
        originalBitmap.compress(format, quality, fos);

        // Fermer le flux de sortie
        fos.flush();
        fos.close();


        // Recycler l'objet Bitmap pour libérer de la mémoire
        originalBitmap.recycle();

        return tempFile.getAbsolutePath();
    }



    /**
     * Largest power of two that keeps both halved dimensions at or above the request. For
     * 8000x6000 with a 2000x1500 request, it steps 1, 2, 4 and stops at 4, which decodes to
     * 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Copies into cache/temp_01/file_<millis>. Two copies made in the same millisecond share a
     * name. Returns the path on success, "" when the stream is null, and null on IOException.
     * onstart is always followed by onfinish or onerror.
     */
    public static String copyUriToTempFile(Uri uri,Context context, Event event) {
        InputStream inputStream;
        try {
            event.onstart();
            File tempDir = new File(context.getCacheDir(), "temp_01");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // Génère un nom unique pour le fichier temporaire
            String tempFileName = "file_" + System.currentTimeMillis();
            File tempFile = new File(tempDir, tempFileName);

            inputStream = context.getContentResolver().openInputStream(uri);
            // Lire le contenu de l'URI et l'écrire dans le fichier temporaire
            try (InputStream input = inputStream; OutputStream outputStream = new FileOutputStream(tempFile)) {
                // Vérifier que le contenu est valide
                if (inputStream == null) {
                    event.onerror(new Exception());
                    return "";
                }
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read() on a non-empty buffer returns at least 1 or -1, so "> 0" ends only at end
                // of stream.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.close();

                if (inputStream != null) {
                    inputStream.close();
                }

                event.onfinish();
                return tempFile.getAbsolutePath();  // Retourne le chemin du fichier temporaire
            }catch(IOException e){
                event.onerror(e);
                return null;

            }


        } catch (IOException e) {
            event.onerror(e);
            return null;
        }
    }
}
