/*
 * Loads an image from a URL into a plain ImageView, downloading it once and remembering its local
 * path in DatabaseManager. go() checks the second entry of db.getFile(url). If it is "null", the
 * file is fetched with UDownloader and its path saved with setFile; otherwise the saved path is
 * used, and both lead to initImage. initImage works on the application's executor: it rasterises
 * SVG files there and posts the result, and loads other files through Glide on the main thread.
 * Null checks on the view and context drop results that arrive after release().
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
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class BitmapGen {
        public Context context;
        public boolean isfinish = false;
        public JSONObject imgegetail;
        public ImageView img;
        public String url;
        public event vent;
        public DatabaseManager db;

        /**
         * Loads immediately only when no listener is set and the no-argument constructor was used.
         */
        public void Open(Context context, ImageView img, String url, DatabaseManager db) {
            init_bitmap(context, img, url,db);
        }

        /**
         * Setting the listener first keeps init_bitmap from calling go(); loading starts with go()
         * or setEvent.
         */
        public void Open(Context context, ImageView img, String url , DatabaseManager db, event vent) {
            this.vent = vent;
            init_bitmap(context, img, url,db);
        }

        /**
         * Replaces all targets on every call and starts a new, empty imgegetail.
         */
        private void init_bitmap(Context context,ImageView img, String url , DatabaseManager db) {
            this.context = context;
            this.img = img;
            this.url = url;
            this.db = db;
            Log.d("vue",String.valueOf(img));
            imgegetail = new JSONObject();
            if (vent == null && curs == 0) {
                go();
            }
        }
        /**
         * Only the four-argument constructor sets this to 1, which makes init_bitmap skip the
         * automatic go().
         */
        int curs = 0;
        public BitmapGen() {
            curs = 0;
        }

        public BitmapGen(Context context,ImageView img, String url , DatabaseManager db) {
            curs = 1;
            init_bitmap(context, img, url,db);
        }
        /**
         * Index 1 of db.getFile(url) is the cached path. setFile stores a new path before
         * initImage runs, so the next call for this url reads from disk.
         */
        public void go() {
            if(vent != null){
                vent.onstart();
            }
            Log.d("BitmapGen","le fichier existe"+db.getFile(url)[1]);
            if (db.getFile(url)[1] == "null") {
                Log.d("BitmapGen","e"+url);
                UDownloader.Download(context, url, new UDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(String filePath,String paths) {
                        Log.d("BitmapGen", "Fichier téléchargé avec succès : " + paths);
                        db.setFile(url,paths);
                        initImage(paths);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A failed download reports connexionAbout, not onerror.
                        Log.e("BitmapGen", "Erreur lors du téléchargement : " + errorMessage);
                        if(vent != null){
                            vent.connexionAbout();
                        }
                    }
                });
            } else {
                Log.d("BitmapGen","le fichier existetytytytytytytytytyty");
                initImage(db.getFile(url)[1]);
            }
        }


        /**
         * Installs the listener and loads straight away.
         */
        public void setEvent(event vent) {
            this.vent = vent;
            go();
        }

        /**
         * onstart fires from go, onfinish after an image is set, onerror on SVG, Glide or
         * missing-file failures, and connexionAbout on download failure.
         */
        public interface event {
            void onstart();

            void onfinish();

            void onerror();

            void connexionAbout();
        }


        /**
         * A synchronous full-size decode on the caller's thread; when the file is absent there is
         * only a log line.
         */
        public void initSimpleImage(String path) {
            Log.d("BitmapGen", "Xnone" + path);
            File file = new File(path);
            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                img.setImageBitmap(bm);
            } else {
                Log.d("BitmapGen", "none" + path);
            }
        }

    /**
     * Runs on the executor thread. The SVG is drawn at a fixed 200×200, and imgegetail receives
     * the file size, the view's current size and the path.
     */
    public void initSvgImage(String path) {
        Log.d("BitmapGen", "Xnone" + path);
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
                new Handler(Looper.getMainLooper()).post(() -> {
                    // release() may clear img before this posted task runs; the bitmap is then
                    // discarded and onfinish is not called.
                    if (img == null) {
                        return;
                    }
                    img.setImageBitmap(bitmap);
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
            // The stored path no longer exists, so it is passed to db.setFileNull and the listener
            // gets onerror.
            Log.d("BitmapGen", "none" + path);
            db.setFileNull(path);
            if(vent != null){
                vent.onerror();
            }
        }
    }

    /**
     * Returns at once if release() has already cleared context. isfinish is set when the
     * background task starts, not when the image appears, and only a path ending in "svg" or "SVG"
     * is treated as SVG.
     */
    public void initImage(String path) {
        if (context == null) {
            return;
        }
        All app = (All) context.getApplicationContext();

        app.executor.execute(() -> {
            isfinish = true;
            boolean isSVG = path.endsWith("svg") || path.endsWith("SVG");
            if (isSVG) {
                initSvgImage(path);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        // Glide shows a thumbnail at a tenth of full size first, then the fitted
                        // result. Loading into a CustomTarget instead of the view lets
                        // onResourceReady skip the update after release().
                        Glide.with(context)
                                .load(path)
                                .thumbnail(0.1f)
                                .fitCenter()
                                .override(700, 700) // Redimensionne l'image à 700x700 pixels
                                .into(new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                                        // This can run for the thumbnail and again for the full
                                        // image, so onfinish may be reported more than once per
                                        // load.
                                        if (img == null) {
                                            return;
                                        }
                                        img.setImageDrawable(drawable);
                                        // Redraws and re-measures the view for the new drawable's
                                        // size.
                                        img.postInvalidate();
                                        img.requestLayout();
                                        try {
                                            if (vent != null) {
                                                vent.onfinish();
                                            }
                                        } catch (Exception e) {
                                            Log.d("exec11", e.toString());
                                        }
                                    }

                                    // The empty body leaves the current drawable on the view when
                                    // Glide clears this target.
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    } catch (Exception e) {
                        // Any exception while building the request is logged and reported as
                        // onerror.
                        Log.e("BitmapGen", e.toString());
                        if (vent != null) {
                            vent.onerror();
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears any Glide request tied to the view, then nulls the view, context and metadata, which
     * makes later initImage calls return early and pending callbacks skip the view.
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
