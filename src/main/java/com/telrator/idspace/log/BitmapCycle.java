/*
 * Shows an image from a URL in a Fresco SimpleDraweeView, downloading it once and caching its
 * local path through DatabaseManager. go() reads db.getFile(url). When its second entry is "null",
 * it downloads with UDownloader, saves the path with setFile and shows it; otherwise it shows the
 * stored path. initImage works on the application's executor: SVG files are rasterised there and
 * posted to the main thread, and other files get a resized Fresco request built on the main
 * thread. An optional event listener hears start, finish, error and download failure.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telrator.idspace.All;
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class BitmapCycle {
    public Context context;
    public boolean isfinish = false;
    public JSONObject imgegetail;
    public SimpleDraweeView img;
    public String url;
    public event vent;
    public DatabaseManager db;

    /**
     * Loads at once only if no listener is set and the no-argument constructor was used.
     */
    public void Open(Context context, SimpleDraweeView img, String url, DatabaseManager db) {
        init_bitmap(context, img, url,db);
    }

    /**
     * Storing the listener first makes init_bitmap skip go(), so nothing loads until go() or
     * setEvent is called.
     */
    public void Open(Context context, SimpleDraweeView img, String url , DatabaseManager db, event vent) {
        this.vent = vent;
        init_bitmap(context, img, url,db);
    }

    /**
     * Overwrites context, view, url and db on each call and resets imgegetail to an empty object;
     * it calls go() only when no listener is set and curs is 0.
     */
    private void init_bitmap(Context context, SimpleDraweeView img, String url , DatabaseManager db) {
        this.context = context;
        this.img = img;
        this.url = url;
        this.db = db;
        Log.d("vue",String.valueOf(curs));
        imgegetail = new JSONObject();
        if (vent == null && curs == 0) {
            Log.d("vue2",String.valueOf(img));
            go();
        }
    }
    /**
     * 0 after the no-argument constructor and 1 after the four-argument one; it only decides
     * whether init_bitmap starts loading.
     */
    int curs = 0;
    public BitmapCycle() {
        curs = 0;
    }

    /**
     * Stores the target without loading; go() or setEvent starts the work.
     */
    public BitmapCycle(Context context, SimpleDraweeView img, String url , DatabaseManager db) {
        curs = 1;
        init_bitmap(context, img, url,db);
    }
    /**
     * Uses index 1 of db.getFile(url) as the cached local path. After a successful download the
     * path is saved before display, so later calls for the same url skip the download.
     */
    public void go() {
        if(vent != null){
            vent.onstart();
        }
        Log.d("BitmapCycle","le fichier existe"+db.getFile(url)[1]);
        if (db.getFile(url)[1] == "null") {
            Log.d("BitmapCycle","e"+url);
            UDownloader.Download(context, url, new UDownloader.DownloadCallback() {
                @Override
                public void onSuccess(String filePath,String paths) {
                    Log.d("BitmapCycle", "Fichier téléchargé avec succès : " + paths);
                    db.setFile(url,paths);
                    initImage(paths);
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e("BitmapCycle", "Erreur lors du téléchargement : " + errorMessage);
                    // A failed download reports only connexionAbout; neither onerror nor onfinish
                    // follows.
                    if(vent != null){
                        vent.connexionAbout();
                    }
                }
            });
        } else {
            Log.d("BitmapCycle","le fichier existetytytytytytytytytyty");
            initImage(db.getFile(url)[1]);
        }
    }


    /**
     * Replaces any listener and starts loading right away, so each call loads again.
     */
    public void setEvent(event vent) {
        this.vent = vent;
        go();
    }

    /**
     * onstart fires from go, onfinish after an image is set, onerror when SVG rendering fails, and
     * connexionAbout when the download fails.
     */
    public interface event {
        void onstart();

        void onfinish();

        void onerror();

        void connexionAbout();
    }


    /**
     * Decodes the whole file at full size on the calling thread; a missing file is only logged.
     */
    public void initSimpleImage(String path) {
        Log.d("BitmapCycle", "Xnone" + path);
        File file = new File(path);
        if (file.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            img.setImageBitmap(bm);
        } else {
            Log.d("BitmapCycle", "none" + path);
        }
    }

    /**
     * Runs on the executor thread when called from initImage. It records the file size, the view's
     * current width and height and the path in imgegetail, then draws the SVG at a fixed 200×200
     * whatever the view's size.
     */
    public void initSvgImage(String path) {
        Log.d("BitmapCycle", "Xnone" + path);
        File file = new File(path);
        if (file.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                SVG svg = SVG.getFromInputStream(fileInputStream);

                int h = img.getWidth();
                int w = img.getHeight();
                try {
                    this.imgegetail.put("size", file.length());
                    this.imgegetail.put("width", h);
                    this.imgegetail.put("height", w);
                    this.imgegetail.put("path", path);
                } catch (Exception e) {
                }
                Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Set the SVG document dimensions
                svg.setDocumentWidth(200);
                svg.setDocumentHeight(200);
                svg.renderToCanvas(canvas);
                // The view is captured now, so the posted update still reaches it even if
                // release() clears img first.
                final SimpleDraweeView view = img;
                new Handler(Looper.getMainLooper()).post(() -> {
                    view.setImageBitmap(bitmap);
                    if(vent != null){
                        vent.onfinish();
                    }
                });
            } catch (Exception e) {
                if(vent != null){
                    vent.onerror();
                }
            }
        } else {
            // A missing file is only logged, and the listener receives no callback.
            Log.d("BitmapCycle", "none" + path);
        }
    }

    /**
     * isfinish is set when the background task starts, before the image appears. Only a path
     * ending in "svg" or "SVG" is treated as SVG; everything else goes to Fresco.
     */
    public void initImage(String path) {
        All app = (All) context.getApplicationContext();
        app.executor.execute(() -> {
            isfinish = true;

            // Vérifier si l'image est un SVG
            boolean isSVG = path.endsWith("svg") || path.endsWith("SVG");
            if (isSVG) {
                // Charger le SVG à l'aide de la méthode `initSvgImage`
                initSvgImage(path);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // Utiliser ImageRequestBuilder pour redimensionner les images non SVG
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder
                            .newBuilderWithSource(Uri.fromFile(new File(path)));

                    // Définir les options de redimensionnement (ici, largeur = 300, hauteur = 300)
                    requestBuilder.setResizeOptions(new ResizeOptions(300, 300));

                    ImageRequest request = requestBuilder.build();
                    // setOldController lets Fresco reuse the view's current controller instead of
                    // building a fresh one.
                    AbstractDraweeController temp = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(img.getController()))
                            .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            Log.e("Fresco", "Image load failure: " + throwable.getMessage());
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            Log.d("Fresco", "Image loaded successfully");
                        }
                    })
                            .build();

                    img.setController(temp);

                    try {
                        // onfinish runs as soon as the controller is set, before Fresco reports
                        // the final image; without a listener the exception is caught and ignored.
                        vent.onfinish();
                    } catch (Exception e) {
                    }
                });
            }
        });
    }


    /**
     * Clears any Glide request on the view and logs failures, then drops the view, context and
     * metadata; Open must set them again before another load.
     */
    public void release() {
        try {
            if (img != null && context != null) {
                Glide.with(context).clear(img);  // Libère les ressources Glide
            }
        } catch (Exception e) {
            Log.e("ImageGen", "Erreur lors du clear Glide : " + e.getMessage());
        }

        img = null;
        context = null;
        imgegetail = null;
    }
}
