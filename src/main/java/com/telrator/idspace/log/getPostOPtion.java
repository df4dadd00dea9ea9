/*
 * Builds and runs the action menu for one post. load() shows a bottom sheet and hides or shows its
 * options based on the post's type, its isparent flag, and its share_type and x_ipost compared
 * with the stored config. Each option closes the sheet and then calls one action. The actions
 * share jsn and db: they copy text or a link, share a link, copy a locally cached image into the
 * public Pictures folder, download a video, repost, delete after confirmation, or open an edit
 * screen. Network and download results come back through sReq.xhr, the inner struct and
 * FileDownloader callbacks, which report to the user with toasts.
 */
package com.telrator.idspace.log;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post_plus.AddEvent;
import com.telrator.idspace.add_post.update.UpEmploie;
import com.telrator.idspace.add_post.update.UpPost;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.DownloadNotificationManager;
import com.telrator.idspace.moteur.FileDownloader;
import com.telrator.idspace.xhr.getAb;
import com.telrator.idspace.xhr.sReq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class getPostOPtion {

    private static final int STORAGE_PERMISSION_CODE = 100;
    public Context context;
    DatabaseManager db;

    /**
     * Post JSON read by every action; the keys used include type, key, isparent, commentaire,
     * title, img, cover, url, file, share_type and x_ipost. A missing key read with getString
     * throws JSONException, which the reading methods catch.
     */
    JSONObject jsn;
    getAb ab;

    /**
     * Must run before any other method, since every action relies on the db and ab set up here.
     */
    public getPostOPtion(Context c, JSONObject post_json) {
        context = c;
        jsn = post_json;
        // The application context is cast to All to reach the shared DatabaseManager, so a
        // ClassCastException is thrown here if the application class is different.
        db = ((All) context.getApplicationContext()).getDb();
        ab=new getAb();
    }

    /**
     * Example for a non-parent post of type vid: option_text and action_save_image are hidden,
     * option_watch stays, option_parent is hidden and action_repost stays. Visibility rules run in
     * order, so a later rule can override an earlier one.
     */
    public void load() {
        try {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
            bottomSheetDialog.setContentView(R.layout.menu_post_interact);

            // A missing type throws before show(), so the sheet never appears and the error is
            // only logged below.
            String tp = jsn.getString("type");

            if (tp.equals("txt") == false) {
                bottomSheetDialog.findViewById(R.id.option_text).setVisibility(View.GONE);

            }
            if (tp.equals("link") == true) {
                bottomSheetDialog.findViewById(R.id.option_modifie).setVisibility(View.GONE);
            }


            if (tp.equals("carousel_1") == true) {
                bottomSheetDialog.findViewById(R.id.action_save_image).setVisibility(View.GONE);

            }
           // Together with the carousel_1 check above, the save-image option remains only for
           // types other than txt, vid and carousel_1.
           if (tp.equals("txt") == true||tp.equals("vid") == true) {
                bottomSheetDialog.findViewById(R.id.action_save_image).setVisibility(View.GONE);
            }

            if (tp.equals("vid") == false) {
                bottomSheetDialog.findViewById(R.id.option_watch).setVisibility(View.GONE);

            }
            if (jsn.getString("isparent").equals("true") == false) {
                bottomSheetDialog.findViewById(R.id.option_parent).setVisibility(View.GONE);

            }
            // optInt gives 0 when share_type is absent, so this block applies only to shared
            // posts. When x_ipost matches the config's ipost and the post is not a parent, the
            // parent option comes back and editing is removed.
            if (jsn.optInt("share_type")==1) {
                if (jsn.optString("x_ipost").equals(db.getConfig().optString("ipost"))) {
                     if (jsn.getString("isparent").equals("true") == false) {
                        bottomSheetDialog.findViewById(R.id.option_parent).setVisibility(View.VISIBLE);
                        bottomSheetDialog.findViewById(R.id.option_modifie).setVisibility(View.GONE);
                    }
                }
            }
            // Parent posts never offer repost.
            if (jsn.getString("isparent").equals("true") == true) {
                bottomSheetDialog.findViewById(R.id.action_repost).setVisibility(View.GONE);
            }




            // Listeners are attached after show() on the sheet's own views; options set to GONE
            // cannot be tapped, so their actions only run for the types that keep them. Each
            // listener cancels the sheet before acting.
            bottomSheetDialog.show();
            bottomSheetDialog.findViewById(R.id.option_text).setOnClickListener(v -> {
                bottomSheetDialog.cancel();
                clip_comment();

            });

            bottomSheetDialog.findViewById(R.id.action_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    action_send();

                }
            });

            bottomSheetDialog.findViewById(R.id.action_clip_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    clip_url();
                }
            });
            bottomSheetDialog.findViewById(R.id.action_save_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    action_save_image();
                }
            });
            bottomSheetDialog.findViewById(R.id.action_repost).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    action_repost();
                }
            });
            bottomSheetDialog.findViewById(R.id.option_watch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    save_video();
                }
            });
            bottomSheetDialog.findViewById(R.id.option_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    delete_post_u();
                }
            });
            bottomSheetDialog.findViewById(R.id.option_modifie).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.cancel();
                    try {
                        // Matching uses contains and is checked in branch order, so carousel_1 or
                        // any type containing txt goes to UpPost. A type that matches no branch
                        // does nothing, and a JSON error is swallowed silently.
                        if (jsn.getString("type").contains("img") || jsn.getString("type").contains("vid") || jsn.getString("type").contains("ec") || jsn.getString("type").contains("carousel") || jsn.getString("type").contains("doc")|| jsn.getString("type").contains("txt")) {

                            Intent intent = new Intent(context, UpPost.class);
                            intent.putExtra("data", jsn.toString());
                            context.startActivity(intent);

                        }
                        else if (jsn.getString("type").contains("emploie")) {
                            Intent intent = new Intent(context, UpEmploie.class);
                            intent.putExtra("data", jsn.toString());
                            context.startActivity(intent);

                        }
                        else if (jsn.getString("type").contains("event_1")) {
                            Intent intent = new Intent(context, AddEvent.class);
                            intent.putExtra("rtype", "eddit");
                            intent.putExtra("data", jsn.toString());
                            context.startActivity(intent);

                        }
                        else if (jsn.getString("type").contains("article_1")) {
                            Intent intent = new Intent(context, AddEvent.class);
                            intent.putExtra("type", "article");
                            intent.putExtra("rtype", "eddit");
                            intent.putExtra("data", jsn.toString());
                            context.startActivity(intent);

                        }
                    } catch (Exception uec) {
                    }


                }
            });


        } catch (Exception e) {
            // Any failure while building the sheet, including a missing type or isparent, ends up
            // only in this log.
            Log.d("menu_post",e.toString());
        }

    }


    /**
     * Copies the post's commentaire; if the key is missing, nothing is copied and no toast
     * appears.
     */
    private void clip_comment() {
        try {
            copytext(jsn.getString("commentaire"));
        } catch (JSONException e) {
        }
    }

    private void delete_post_u() {
        delete_message();
    }

    /**
     * Nothing is sent until the positive button is pressed. The negative button only dismisses the
     * dialog.
     */
    private void delete_message() {
        new AlertDialog.Builder(context)
                // set message, title, and icon
                .setTitle(context.getString(R.string.confirmation))
                .setMessage(context.getString(R.string.voulez_vous_continuer))
                .setPositiveButton(context.getString(R.string.supprimer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(context, context.getString(R.string.encours_de_suppression), Toast.LENGTH_SHORT).show();
                        try {
                            // The post key and stored config go to the delete request. If the key
                            // is missing, the user sees only the in-progress toast.
                            sReq.delete_post(context, db.getConfig(), jsn.getString("key"), new sReq.xhr() {
                                @Override
                                public void onresponse(String response) {

                                    Toast.makeText(context, context.getString(R.string.post_supprimer), Toast.LENGTH_SHORT).show();
                                    // ToneGenerator holds native audio resources, so it is
                                    // released on the main looper once the 500 ms tone has had
                                    // time to finish.
                                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                    tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                                    new Handler(Looper.getMainLooper()).postDelayed(tg::release, 500);

                                }

                                @Override
                                public void onerror(VolleyError error) {
                                    Toast.makeText(context, context.getString(R.string.erreur_de_suppression), Toast.LENGTH_SHORT).show();

                                }

                                @Override
                                public void out() {

                                }
                            });
                        } catch (Exception e) {

                        }


                    }
                })
                .setNegativeButton(context.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Shared by clip_comment and clip_url. The plain-text label given to ClipData is its
     * description, not the copied content.
     */
    public void copytext(String txt) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Texte", txt);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, "Texte copié", Toast.LENGTH_SHORT).show();
    }

    private void clip_text(String txt) {
    }

    public void action_repost() {
        try {
            Toast.makeText(context, context.getString(R.string.en_cours_de_republication), Toast.LENGTH_SHORT).show();
            // The new inner struct carries the success and error toasts for the repost, while the
            // in-progress toast above is shown right away.
            ab.repost_post(context, db.getConfig(), new struct() , jsn.getString("key"));
        } catch (Exception e) {

            Log.d("repost",e.toString());

        }

    }

    /**
     * Link precedence: the default request link with the post key, then the watch path for vid,
     * then the ec path for ec. Finally a url field overrides all of them unless the type is
     * emploie. Example: a vid post with a url field copies that url. If the key is missing, the
     * exception is swallowed and nothing is copied.
     */
    private void clip_url() {
        String vk = "";
        try {

            String tp = jsn.getString("type");

            vk = "https://space.telrator.com/req.php?r=" + jsn.getString("key");

            if (tp.equals("vid")) {
                vk = "https://space.telrator.com/watch/" + jsn.getString("key");

            }
            if (tp.equals("ec")) {
                vk = "https://space.telrator.com/ec/" + jsn.getString("key");

            }
            if (jsn.has("url") && !tp.equals("emploie")) {
                vk = jsn.getString("url");
            }
            copytext(vk);

        } catch (Exception e) {
            // Gérer l'erreur si nécessaire
        }


    }

    /**
     * Builds the same link as clip_url and offers it through a share chooser.
     */
    private void action_send() {
        String vk2 = "";
        try {

        String tp = jsn.getString("type");
        vk2 = "https://space.telrator.com/req.php?r=" + jsn.getString("key");

        if (tp.equals("vid")) {
            vk2 = "https://space.telrator.com/watch/" + jsn.getString("key");

        }
        if (tp.equals("ec")) {
            vk2 = "https://space.telrator.com/ec/" + jsn.getString("key");

        }
        if (jsn.has("url") && !tp.equals("emploie")) {
            vk2 = jsn.getString("url");
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, vk2);

        // Démarrer l'activité de partage
        Intent chooser = Intent.createChooser(shareIntent, "Partager via");
        // Starting an intent that no app can handle throws ActivityNotFoundException, so the
        // chooser is launched only when some app accepts text/plain.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }


    } catch (Exception e) {
        Log.d("send",e.toString());

        }
    }

    /**
     * The source image is img, or cover when img is absent or empty. Its stored path (second
     * element of db.getFile) is cut down to the part from Download/ and resolved under the app's
     * external files directory. A path without Download/ makes getRelativeDownloadPath return
     * null, and the resulting File error is caught and logged under copyimg.
     */
    private void action_save_image() {
        try {
            String catlogp = "";
            if (jsn.has("img")) {
                catlogp = jsn.getString("img");
            }
            if (jsn.has("cover")) {
                if (catlogp.equals("")) {
                    catlogp = jsn.getString("cover");
                }
            }
            Log.d("copyimg", db.getFile(catlogp)[1]);


            String pth=db.getFile(catlogp)[1];
            String ext = getFileExtension(pth);
            long timestamp = System.currentTimeMillis();

            String ti = "";
            if (!jsn.getString("title").equals("")) {
                ti = jsn.getString("title").replace(" ", "_");
            } else {
                ti = jsn.getString("commentaire").replace(" ", "_");
            }

            String new_name = "Android/media/com.telrator.idspace/idspace images/" + ti + "_" + timestamp + "." + ext;

            File cpx = new File(context.getExternalFilesDir(null), getRelativeDownloadPath(pth));

            File cp2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new_name);

            Log.d("copyimg", "copie");



            // A cached file that is not on disk stops here with a failure toast instead of
            // reaching the copy.
            if (!cpx.exists()) {
                Log.d("copyimg", "Fichier source introuvable !");
                Toast.makeText(context, "Impossible d'enregistrer", Toast.LENGTH_SHORT).show();

                return;
            }
            saveFileToPictures(context,cpx)  ;
        } catch (Exception e) {
            Log.d("copyimg", e.toString());

        }

    }

    // Méthode pour enregistrer un fichier dans le dossier DIRECTORY_PICTURES
    private void saveFileToPictures(Context context, File fichierSource) {
        // The copy keeps the source file's name inside Pictures/idspace. FileOutputStream
        // truncates an existing file, so saving the same cached image again replaces the earlier
        // copy.
        try {
            // Récupérer le nom du fichier source
            String nomFichier = fichierSource.getName();

            // Récupérer le dossier publique DIRECTORY_PICTURES
            File dossierPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idspace");
            if (!dossierPictures.exists()) {
                // The mkdirs result is not checked; if the folder cannot be created, opening the
                // output stream fails and is handled by the catch below.
                dossierPictures.mkdirs(); // Créer le dossier s'il n'existe pas
            }

            // Créer un fichier de destination dans le dossier Pictures
            File fichierDestination = new File(dossierPictures, nomFichier);

            // Copier le fichier
            try (FileInputStream fis = new FileInputStream(fichierSource);
                 FileOutputStream fos = new FileOutputStream(fichierDestination)) {

                // Copies in 1 KB chunks. read never returns 0 for a non-empty buffer, so the loop
                // ends only at end of stream, when read returns -1.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }

                // Scanner pour mettre à jour la galerie
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{fichierDestination.getAbsolutePath()},
                        null,
                        null
                );

                // The gallery scan is requested only after the whole file has been written. On
                // success only this log line is produced; no toast is shown.
                Log.d("saveFile", "Fichier enregistré : " + fichierDestination.getAbsolutePath());
            }
        } catch (Exception e) {
            // Errors are logged and the user sees a failure message.
            Log.d("saveFile", "Erreur : " + e.toString());
            Toast.makeText(context, "Impossible d'enregistrer", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Obtenir le chemin relatif des fichiers téléchargés.
     *
     * @param absolutePath Chemin absolu du fichier.
     * @return Chemin relatif (ex. 'Download/ata.jpg').
     */
    private String getRelativeDownloadPath(String absolutePath) {
        // Uses the first occurrence: for a path ending in files/Download/a.jpg the result is
        // Download/a.jpg.
        int downloadIndex = absolutePath.indexOf("Download/");
        if (downloadIndex != -1) {
            return absolutePath.substring(downloadIndex); // Retourne 'Download/ata.jpg'
        }
        return null; // Si "Download/" n'est pas trouvé

    }

    /**
     * Returns false with no toast when the source is missing, false with an error toast when any
     * I/O step throws, and true with a toast after a full copy. An existing destination is
     * overwritten.
     */
    public boolean copyFile(File sourceFile, File destFile) {
        if (!sourceFile.exists()) {
            return false; // Si le fichier source n'existe pas, on retourne false
        }
        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[1024];
            int length;

            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length); // Écrire dans le nouveau fichier
            }
            Toast.makeText(context, "Ficher Enregistrer", Toast.LENGTH_SHORT).show();


        } catch (Exception e) {

            Log.d("copyfile", e.toString());

            Toast.makeText(context, "Erreur", Toast.LENGTH_SHORT).show();

            return false;
        }
        return true;
    }

    /**
     * Examples: photo.jpg gives jpg, archive.tar.gz gives gz, and both name. (dot as last
     * character) and a name with no dot give an empty string.
     */
    public static String getFileExtension(String filePath) {
        int lastDotIndex = filePath.lastIndexOf(".");
        if (lastDotIndex != -1 && lastDotIndex < filePath.length() - 1) {
            return filePath.substring(lastDotIndex + 1); // Retourne l'extension sans le point
        }
        return ""; // Retourne une chaîne vide si aucune extension trouvée
    }

    public void save_video() {
        try {
            String nf = jsn.getString("file");
            String url_file = nf;
            // A value already starting with https is used as is; any other value is treated as a
            // site-relative path and gets the site root prefixed.
            if (!nf.startsWith("https")) {
                url_file = "https://space.telrator.com/" + nf;
            }

            // Example: commentaire "my trip" with timestamp 123456 gives my_trip_123456.
            String dt = jsn.getString("commentaire").replace(" ", "_") + "_" + System.currentTimeMillis();
            if (dt.isEmpty()) {
                dt = "file_" + System.currentTimeMillis();
            }

            DownloadNotificationManager dnm = new DownloadNotificationManager(context);

            Toast.makeText(context, " telechargement En Cours ", Toast.LENGTH_SHORT).show();


            // The download callbacks post their toasts through this main-looper handler, so Toast
            // always runs on the UI thread whatever thread calls back; the notification manager is
            // updated directly.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            FileDownloader.downloadFile(context, url_file, dt, new FileDownloader.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    // Mettre à jour la notification avec le progrès
                    Log.d("app_do", String.valueOf(progress));

                    dnm.updateProgress(progress);
                }

                @Override
                public void onSuccess(File file) {

                    Log.d("app_do", file.getAbsolutePath());
                    dnm.complete(file.getName());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "fichier telecharger dans " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }


                @Override
                public void onError(Exception e) {
                    Log.d("app_do", e.toString());

                    dnm.error(e.getMessage());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Erreur de telechargement ", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.d("app_do", e.toString());

        }


    }

    /**
     * A non-static inner class, so it can use the outer context for its toasts. restruct shows
     * success and ignores its argument, structerror shows failure, and out does nothing.
     */
    public class struct {
        public void restruct(String quer) {
            Toast.makeText(context, "Republication effectuer", Toast.LENGTH_SHORT).show();
        }

        public void out() {

        }

        public void structerror(VolleyError er) {
            Toast.makeText(context, "Erreur de republication", Toast.LENGTH_SHORT).show();

        }
    }
}
