/*
 * Shows one image in an ImageView from a local copy of a remote URL, downloading the file and
 * recording its path in the database when no copy is stored yet. Construction runs go(), which
 * either reuses the stored path or lets Download_manager write the file and call back into
 * initImage(). initImage() works on the application executor: it records file details, renders SVG
 * files itself, or picks a decode size from file length and pixel width and hands the load to
 * Glide on the main thread. About a second after display, release() drops the view, context,
 * database and listener.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caverock.androidsvg.SVG;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class ImageGen {
    /**
     * Optional hooks: onstart() fires at the top of go(), and onfinish() fires on the executor
     * thread as soon as initImage() begins, before any decoding.
     */
    public interface event{
        void onstart();

        void onfinish();
    }
     public ImageView img;
     public event vent;
     /**
      * Details of the last file processed: size in bytes, width and height (pixel size for
      * bitmaps, view size for SVG), and path.
      */
     public JSONObject imgegetail;
     public DatabaseManager db;
     public String url;
     public Context context;
     ImageGen self;
     /**
      * Becomes true when initImage() starts its background work, not when the image reaches the
      * screen.
      */
     public boolean isfinish=false;
     public ImageGen(Context context, ImageView img, String url,DatabaseManager db){
        this.context=context;
        this.img=img;
        this.url=url;
        this.db=db;
        this.self=this;
         Log.d("vue", String.valueOf(img) );
        imgegetail=new JSONObject();
        // vent cannot be set before the constructor returns, so it is null here and go() always
        // runs during construction; a listener set afterwards misses onstart().
        if(vent==null){
            go();
        }

    }
     public void go(){
        if(vent !=null){
            vent.onstart();
        }

        Log.d("DATABASE","le fichier existe"+db.getFile(url)[1]);
        // With no stored copy the file is downloaded: Download_manager writes it, calls
        // initImage() with the new path, and only then reports success, at which point the path is
        // saved against url. Otherwise the stored path is shown directly.
        if(db.getFile(url)[1]=="null"){

            Log.d("DATABASE","e"+url);
            Handler handler = new Handler(Looper.getMainLooper());
            // A failed download is only logged, so onfinish() never fires and the view keeps
            // whatever it showed before.
            Download_manager.downloadFile(this,context, url, new Download_manager.DownloadCallback() {
                @Override
                public void onSuccess(String url, String imgPath) {
                    Log.d("DATABASE", "Fichier téléchargé avec succès : " + imgPath);
                    // Ajouter le fichier dans la base de données
                    ImageGen.this.db.setFile(ImageGen.this.url, imgPath);
                }

                @Override
                public void onError(String error) {
                    Log.e("DATABASE", "Erreur lors du téléchargement : " + error);
                }
            });

        }else{
            Log.d("DATABASE","le fichier existe");
            initImage(db.getFile(url)[1]);
        }
    }
    public void setEvent(event e){
        vent=e;
    }
    /**
     * Decodes the whole file at full resolution and sets it on the view directly, so it must run
     * on the main thread; a missing file is only logged.
     */
    public void initSimpleImage(String imgPath){
        Log.d("DATABASE","Xnone"+imgPath);
        File imgFile = new  File(imgPath);
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            img.setImageBitmap(myBitmap);
        }else{
            Log.d("DATABASE","none"+imgPath);
        }
    }
    /**
     * Called from the executor thread by initImage(). It records the view's current size and
     * rasterises the SVG into a fixed 200 x 200 bitmap, whatever the view size, then posts the
     * result to the main thread.
     */
    public  void initSvgImage(String imgPath) {
        Log.d("DATABASE","Xnone"+imgPath);
        File imgFile = new File(imgPath);
        if (imgFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(imgFile)) {
                SVG svg = SVG.getFromInputStream(inputStream);

                // Dimensions actuelles de la vue
                int imgWidth = img.getWidth();
                int imgHeight = img.getHeight();
                try {
                    imgegetail.put("size",imgFile.length());
                    imgegetail.put("width",imgWidth);
                    imgegetail.put("height",imgHeight);
                    imgegetail.put("path",imgPath);


                }catch (Exception e){

                }
                // Créer un bitmap vide pour le rendu
                Bitmap svgBitmap = Bitmap.createBitmap(200,200, Bitmap.Config.ARGB_8888);

                // Dessiner le SVG dans le bitmap
                Canvas canvas = new Canvas(svgBitmap);
                // Ajuster la taille du SVG pour correspondre aux dimensions du bitmap
                svg.setDocumentWidth(200);
                svg.setDocumentHeight(200);
                svg.renderToCanvas(canvas);

                // Afficher le bitmap dans ImageView
                new Handler(Looper.getMainLooper()).post(() -> img.setImageBitmap(svgBitmap));
            } catch (Exception e) {
                Log.e("ImageGen", "Erreur lors du rendu SVG : " + imgPath, e);
            }
        } else {
            Log.d("DATABASE","none"+imgPath);
        }
    }

    public void initImage(String imgPath) {
        // Exécuter en arrière-plan pour non-bloquer le thread UI
        All app = ((All) context.getApplicationContext());
        app.executor.execute(() -> {
            isfinish=true;
            if (vent != null) {
                vent.onfinish();
            }
            // A path ending in svg or SVG, such as "a/icon.svg", goes to the SVG renderer and
            // skips all of the sizing below.
            if (imgPath.endsWith("svg") || imgPath.endsWith("SVG")) {
                initSvgImage(imgPath);
                return; // Terminer ici si c'est un SVG
            }

            // Étape 1 : Vérifier les dimensions sans charger l'image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);

            // Dimensions réelles de l'image
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;

            // The default decode size is a quarter of each side and survives only where no branch
            // below assigns one: a 700 KB file 3600 x 2400 stays at 900 x 600.
            int with=imgWidth/4;
            int height=imgHeight/4;

            File imgFile = new  File(imgPath);
            try {
                imgegetail.put("size",imgFile.length());
                imgegetail.put("width",imgWidth);
                imgegetail.put("height",imgHeight);
                imgegetail.put("path",imgPath);


            }catch (Exception e){

            }
            // Small files get a fixed box whatever their aspect: a 50 KB image of 1200 x 800 is
            // decoded within 700 x 700, and one of 2400 x 3200 within 500 x 500.
            if (imgFile.length() < 120000) { // Moins de 120 Ko
                if (imgWidth < 2000 && imgHeight < 3000) { // HD ou moins
                    with = 700;
                    height = 700;
                } else { // Très HD
                    with = 500;
                    height = 500;
                }
            } else if ((imgFile.length() >= 120000) && (imgFile.length() < 1999999)) { // Entre 120 Ko et 2 Mo
                if (imgWidth < 1000) { // Faible définition (HD)
                    with = (int) (imgWidth / 1.5);
                    height = (int) (imgHeight / 1.5);
                } else if (imgWidth >= 1000 && imgWidth <= 3000) { // HD
                    with = imgWidth / 3;
                    height = imgHeight / 3;
                } else if (imgWidth <= 3000 || imgWidth > 4000) { // entre 3000 et 4000 : taille par défaut
                    if (imgWidth > 4000 && imgWidth <= 5000) {
                        with = imgWidth / 5;
                        height = imgHeight / 5;
                    } else if (imgWidth > 5000 && imgWidth <= 6000) {
                        with = imgWidth / 6;
                        height = imgHeight / 6;
                    } else if (imgWidth > 6000 && imgWidth <= 8000) {
                        with = imgWidth / 8;
                        height = imgHeight / 8;
                    } else {
                        with = imgWidth / 10;
                        height = imgHeight / 10;
                    }
                }
            } else if (imgFile.length() > 2000000) { // Plus de 2 Mo
                if (imgWidth < 1000) { // Faible définition
                    with = imgWidth / 2;
                    height = imgHeight / 2;
                } else if (imgWidth <= 1000 || imgWidth > 3000) { // entre 1000 et 3000 : taille par défaut
                    if(imgWidth >3000 && imgWidth <= 4000){ // Faible définition (TRES_HD)
                        with = imgWidth / 5;
                        height = imgHeight / 5;
                    } else if (imgWidth > 4000 && imgWidth <= 5000) { // 2K
                        with = imgWidth / 6;
                        height = imgHeight / 6;
                    } else if (imgWidth > 5000 && imgWidth <= 6000) { // 4K
                        with = imgWidth / 8;
                        height = imgHeight / 8;
                    } else if (imgWidth > 6000 && imgWidth <= 8000) { // 8K
                        with = imgWidth / 10;
                        height = imgHeight / 10;
                    } else {
                        with = imgWidth / 12;
                        height = imgHeight / 12;
                    }
                }
            } else {// Basse définition
                if (imgWidth <= 2000) { // HD ou moins
                    with = 500;
                    height = 500;
                } else { // Très HD
                    with = 700;
                    height = 700;
                }
            }


            // Variables utilisées dans le contexte suivant
            int finalWith = with;
            int finalHeight = height;


            // Exécuter la logique UI sur le thread UI
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Clearing first cancels an earlier Glide load on this view before the new one
                    // starts. override() asks Glide to decode at the computed size, fitted inside
                    // that box, with a 10% thumbnail while loading.
                    Glide.with(context).clear(img); // Clear the target before loading a new image

                    Glide.with(context)
                            .load(imgPath)
                            .thumbnail(0.1f)
                            .override(finalWith, finalHeight)
                            .fitCenter()
                            .placeholder(R.drawable.placeholder)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // img may already have been nulled by release(), in
                                            // which case the drawable is dropped.
                                            if (img == null) {
                                                return;
                                            }
                                            img.setImageDrawable(resource); // Apply the drawable here on the main thread
                                            // Release the resource after a delay
                                            img.postDelayed(() -> {
                                                // One second after display every reference is
                                                // dropped, so go(), initImage() and the other image
                                                // methods must not be called on this instance
                                                // afterwards.
                                                release();
                                            }, 1000);
                                        }
                                    });

                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });

                } catch (Exception glideError) {
                    // Gérer les erreurs non critiques de Glide ici si nécessaire
                }
            });
        });
    }

    /**
     * Stops Glide work on the view if the view and context are still set, then nulls them along
     * with the database, listener and self reference; isfinish and imgegetail are kept.
     */
    public void release() {
        // Annule les requêtes Glide pour cet ImageView spécifique uniquement si img et context ne sont pas null
        try {
            if (img != null && context != null) {
                Glide.with(context).clear(img);
            }
        } catch (Exception e) {
            Log.e("ImageGen", "Erreur lors du clear Glide : " + e.getMessage());
        }
        img = null;
        context = null;
        db = null;
        vent = null;
        self = null;
    }

}
