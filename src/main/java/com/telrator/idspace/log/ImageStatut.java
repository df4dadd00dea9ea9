/*
 * Shows the image for one URL in an ImageView, using the local file path that DatabaseManager
 * keeps for that URL. The constructor does all the work at once. Its test of db.getFile(url)[1]
 * against "null" chooses between starting a DownloadStatut download that stores the new path, and
 * loading the stored file through initImage. initImage sends names ending in svg or SVG to
 * initSvgImage and hands every other file to Glide. initSimpleImage decodes a plain bitmap
 * directly.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;

public class ImageStatut {
    public Context context;
    public ImageView img;
    public String url;
    public DatabaseManager db;
    public ImageStatut(Context context, ImageView img,String url,DatabaseManager db){
        this.context = context;
        this.img = img;
        this.url = url;
        this.db = db;
        Log.d("vue",String.valueOf(img));
        Log.d("DATABASE","le fichier existe"+db.getFile(url)[1]);
        // Index 1 of the getFile result is used as the stored path. The branch below runs when it
        // compares equal to the "null" literal under ==.
        if(db.getFile(url)[1]=="null"){
            Log.d("DATABASE","e"+url);

            // The instance itself goes to DownloadStatut with the context and URL, and results
            // come back through the callback.
            DownloadStatut.downloadFile(this,context, url,new DownloadStatut.DownloadCallback() {
                @Override
                public void onSuccess(String downloadedUrl, String filepath) {
                    Log.d("DATABASE", "Fichier téléchargé avec succès : " + filepath);
                    // On success the callback only records the new path for the URL; it does not
                    // set the image on the view.
                    db.setFile(url,filepath);

                }

                @Override
                public void onError(String message) {
                    Log.e("DATABASE", "Erreur lors du téléchargement : " + message);
                }

            });
        }else{

            Log.d("DATABASE","le fichier existe");

           File f = new File(db.getFile(url)[1]);

            // The stored path may point to a file that no longer exists, so it is checked on disk
            // before loading.
            if(f.exists()){

                        initImage(  db.getFile(url)[1]);
            }else{
                        // For a missing file the record is reset with setFileNull, and a fresh
                        // ImageStatut for the same view and URL runs the whole lookup again.
                        db.setFileNull(db.getFile(url)[1]);
                        new ImageStatut(context,img,url,db);




            }


        }
    }
    /**
     * Decodes the file at full resolution with no scaling. A missing file is only logged and the
     * view is left unchanged.
     */
    public void initSimpleImage(String fl){
        Log.d("DATABASE","Xnone"+fl);


         File f = new File(fl);

                if(f.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                    img.setImageBitmap(b);
                }else{
                    Log.d("DATABASE","none"+fl);

                }
    }
    public void initSvgImage(String fl){
        Log.d("DATABASE","Xnone"+fl);


        File f = new File(fl);

        if(f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    SVG svg = SVG.getFromInputStream(in);
                    int width = img.getWidth();
                    int height = img.getHeight();
                    // The view's measured size is replaced, so the SVG is always rasterised at a
                    // fixed 200×200 pixels.
                    width = 200;
                    height = 200;

                    // Créer un Bitmap avec les bonnes dimensions
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // Ajuste la taille de rendu
                    svg.setDocumentWidth(width);
                    // The document size is set to match the bitmap so the drawing fills the
                    // canvas.
                    svg.setDocumentHeight(height);

                    // Rendu du fichier SVG dans le canvas
                    svg.renderToCanvas(canvas);

                    // Définir le Bitmap dans l'ImageView
                    img.setImageBitmap(bitmap);

                } catch (Exception e) {
                    // Fichier SVG illisible : ignoré
                }
            } else {
                Log.d("DATABASE","none"+fl);
            }
    }

    public void initImage(String fl ){


        // The suffix test is case-sensitive for these two spellings only, so "x.Svg" goes through
        // the Glide branch.
        if(fl.endsWith("svg")||fl.endsWith("SVG")){
            initSvgImage(fl);
        }else{
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
                // returns no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fl, options);

                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;

                // Halves the real size, so a 1200×800 file is loaded at 600×400.
                int newWidth = originalWidth / 2;
                int newHeight = originalHeight / 2;

            // Glide first shows a preview at 0.1 of the size, then the full load scaled to fit
            // inside the halved bounds.
            Glide.with(context)
                    .load(fl)
                    .thumbnail(0.1f)
                    .override(newWidth, newHeight)
                    .fitCenter()
                    .into(img);
        }


    }
}
