package com.telrator.idspace.moteur;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders the first page of a PDF, shows it in an ImageView and saves it as a PNG in the app
 * cache.
 */
public class XDocConverter {

    /**
     * Returns the absolute PNG path, or "" when the descriptor is null or an IOException occurs.
     * Only page 0 is read. The ImageView is updated directly, so call this on the UI thread.
     */
    public static String convertPdfToImage(Uri pdfUri, ImageView page, Context context) {

        try {
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(pdfUri, "r");
            if (fileDescriptor == null) {
                return "";
            }
                PdfRenderer pdfRenderer;
                try {
                    pdfRenderer = new PdfRenderer(fileDescriptor);
                } catch (IOException e) {
                    fileDescriptor.close();
                    throw e;
                }
                // Ouvrez la première page du PDF

                PdfRenderer.Page currentPage = pdfRenderer.openPage(0);
// Obtenez l'image de la page PDF et convertissez-la en bitmap
                Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The renderer draws only the page content onto an ARGB_8888 bitmap, so areas
                // without content would stay transparent without this white fill.
                canvas.drawColor(Color.WHITE); // Fond blanc par défaut
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                page.setImageBitmap(bitmap);
                // The bitmap is shown before it is saved. A failed save still leaves the page
                // displayed and returns "".
                String bitmapath = saveBitmapToFile(bitmap, context);

                // Fermez la page PDF courante après l'avoir visualisée
                currentPage.close();



            pdfRenderer.close();
            fileDescriptor.close();
            return bitmapath;
        } catch (IOException ex) {
            Log.d("imf", ex.toString());
        }
        return "";

    }

        /**
         * createTempFile picks a new unique name on each call, so every conversion leaves one more
         * PNG in the cache directory.
         */
        private static String saveBitmapToFile(Bitmap bitmap, Context context) {
            // Crée un fichier temporaire dans le répertoire de cache de l'application
            File outputFile = null;
            try {
                outputFile = File.createTempFile("pdf_page_", ".png", context.getCacheDir());

                // Enregistre le bitmap dans le fichier PNG
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // Retourne le chemin du fichier enregistré
                    return outputFile.getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }


    }
}
