/*
 * Binds one document post from a JSON object onto a row view that may be reused. It loads the post
 * image, fills the title and comment as linkified text and wires a download button, then fills an
 * optional link preview. The two parts run in separate try blocks, so a failure in the body is
 * logged and the link preview is still attempted. Download progress goes to a notification, and
 * the success and error toasts are posted to the main looper.
 */
package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.DownloadNotificationManager;
import com.telrator.idspace.moteur.FileDownloader;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;

import java.io.File;

import org.json.JSONObject;

public class StructDoc {
    /**
     * Used by the download click handler for the toast, the notification manager and the
     * downloader itself.
     */
    Context context;
    DatabaseManager db;
    public StructDoc(Context context,DatabaseManager db) {
        this.context = context;
        this.db=db;
    }

    /**
     * Every body field is read with getString, so a missing img, title or commentaire key throws
     * and skips the rest of the body block, including the download wiring. The link preview block
     * below still runs.
     */
    public void setDoc(View view,JSONObject jsonObj,int type){


        try {
            TextView marq = view.findViewById(R.id.post_body_title);
            TextView musical_comment = view.findViewById(R.id.post_body_comment);
            ImageView musical_type = view.findViewById(R.id.post_body_img);


            String img="";
            // An img value that does not start with http is taken as a relative path and appended
            // to the fixed media base. A value starting with http, which includes https, is used
            // unchanged.
            if(!jsonObj.getString("img").startsWith("http"))
            {
                img="https://media.example/"+jsonObj.getString("img");
            }
            else
            {
                img=jsonObj.getString("img");
            }
            ImageGen imageGen_profile=new ImageGen(view.getContext(),musical_type,img,db);


            // A new background with a 16-pixel corner radius is built and set on every bind, so a
            // reused row never keeps an older drawable.
            GradientDrawable img_border = new GradientDrawable();
            img_border.setShape(GradientDrawable.RECTANGLE);
            img_border.setCornerRadius(16);
            musical_type.setBackground(img_border);

            // Each /dz becomes # and each /pc becomes %, so a stored "50/pc/dz1" is shown as
            // "50%#1". An empty result hides the title rather than leaving a blank line.
            String title_extracted=jsonObj.getString("title").replace("/dz","#").replace("/pc","%");

            if(title_extracted.isEmpty()) {
                marq.setVisibility(View.GONE);
            }else {
                marq.setVisibility(View.VISIBLE);
                // The title reaches the view only through TextLinkifier. Unlike the comment below,
                // no setText call comes first.
                TextLinkifier musical_title=new TextLinkifier(marq,title_extracted, Color.parseColor("#1469EC"));
            }
            String comment_inclu=jsonObj.getString("commentaire").replace("/dz","#").replace("/pc","%");
            if(comment_inclu.isEmpty()){
                musical_comment.setVisibility(View.GONE);
            }else{
                musical_comment.setVisibility(View.VISIBLE);
                musical_comment.setText(comment_inclu);
                TextLinkifier musical_t=new TextLinkifier(musical_comment,comment_inclu, Color.parseColor("#1469EC"));
            }

            // The download button is only wired once the body has been filled in
            try{
                // The name is the raw title with spaces turned into underscores, plus the bind
                // time in milliseconds. For example "My doc" bound at 1700 gives "My_doc_1700".
                // The time is taken at bind, not at click, so repeated clicks on the same bound
                // row reuse one name.
                String doc_title= jsonObj.getString("title").replace(" ","_")+"_"+System.currentTimeMillis();
                String file_name ="";
                if(!doc_title.isEmpty()){
                    file_name =   doc_title;
                }else {
                    file_name = "file_"+ System.currentTimeMillis();
                }
                LinearLayout btn_download=view.findViewById(R.id.option_down);
                String finalFile_name = file_name;
                // setOnClickListener replaces any earlier listener, so a reused row downloads the
                // file of the post it shows now.
                btn_download.setOnClickListener(v -> {

                    // Créer le gestionnaire au début
                    try {

                        // A new notification manager is made for each click, so its progress,
                        // complete and error calls track only this download.
                        DownloadNotificationManager notificationManager=new DownloadNotificationManager(context);
                        Toast.makeText(context, " telechargement En Cours ", Toast.LENGTH_SHORT).show();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // The "file" key is read only when the user taps. If it is missing,
                        // getString throws after the toast has already shown, and the catch below
                        // logs it.
                        FileDownloader.downloadFile(
                                context,
                                jsonObj.getString("file"),
                                finalFile_name,
                                new FileDownloader.DownloadListener() {
                                    @Override
                                    public void onProgress(int percentage) {
                                        Log.d("app_do", String.valueOf(percentage));
                                        notificationManager.updateProgress(percentage);
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        Log.d("app_do", file.getAbsolutePath());
                                        notificationManager.complete(file.getName());
                                        // Afficher le toast sur le thread principal
                                        mainHandler.post(() -> {
                                            Toast.makeText(context,
                                                            "fichier telecharger dans " + file.getAbsolutePath(),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                        });
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Log.d("app_do", e.toString());
                                        notificationManager.error(e.getMessage());
                                        // Afficher le toast sur le thread principal
                                        mainHandler.post(() -> {
                                            Toast.makeText(context,
                                                            "Erreur de telechargement ",
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                        });
                                    }
                                }
                        );
                    }catch(Exception e){
                        Log.d("app_do",e.toString());
                    }

                });
            }catch (Exception r){
            }
        }catch (Exception e){
            // Failures in the body are only logged. Nothing is shown to the user.
            Log.d("ini",e.toString());
        }

        try {
            // Link extractor
            // A reused row first drops the link preview of the post it showed before.
            view.findViewById(R.id.link_frame).setVisibility(View.GONE);
            view.findViewById(R.id.link_cover_card).setVisibility(View.GONE);
            // link_data holds a JSON string nested inside the post and is parsed again on every
            // bind. When it is missing or empty, both link views stay hidden from the reset above.
            if (jsonObj.has("link_data") && !jsonObj.getString("link_data").isEmpty()) {
                Log.d("imj-ex", jsonObj.getString("link_data"));
                JSONObject jsynex = new JSONObject(jsonObj.getString("link_data"));
                // The frame is shown as soon as a non-empty url exists. to_show then decides
                // whether it stays visible.
                if (jsynex.has("url") && !jsynex.getString("url").isEmpty()) {
                    View link_frame = view.findViewById(R.id.link_frame);
                    link_frame.setVisibility(View.VISIBLE);
                    boolean to_show = false;

                    if (jsynex.has("title") && !jsynex.optString("title").isEmpty()) {
                        view.<TextView>findViewById(R.id.link_top).setText(jsynex.optString("title"));
                        to_show = true;
                    } else {

                        // Without a title, the top line falls back to the domain that LinkUtils
                        // extracts from the url.
                        view.<TextView>findViewById(R.id.link_top).setText(LinkUtils.getFullDomain(jsynex.optString("url")));

                    }

                    if (jsynex.has("url") && !jsynex.optString("url").isEmpty()) {
                        view.<TextView>findViewById(R.id.link_bottom).setText(LinkUtils.getFullDomain(jsynex.optString("url")));
                        to_show = true;
                    }
                    // Only a non-empty cover that starts with http shows the cover card. Any other
                    // value leaves the card hidden from the reset.
                    if (jsynex.has("cover") && !jsynex.getString("cover").isEmpty()&&jsynex.getString("cover").startsWith("http")) {


                        to_show = true;

                        view.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                        ImageGen imageGen_profile_link = new ImageGen(view.getContext(), view.<ImageView>findViewById(R.id.link_cover), jsynex.getString("cover"), db);
                    }
                    view.findViewById(R.id.action_btn).setOnClickListener(v -> {
                        try {
                            String urlStr = jsynex.getString("url");
                            urlStr = urlStr.trim(); // Supprime les espaces avant/après

                            // Vérification du protocole
                            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                                urlStr = "https://" + urlStr; // Ajoute un protocole si manquant
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            // NEW_TASK lets the start succeed even when the view's context is not
                            // an activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(i);
                        } catch (Exception e) {
                            // Any failure, including no app able to open the URL, shows the imp00
                            // message instead of crashing.
                            Toast.makeText(view.getContext(),
                                    view.getContext().getString(R.string.imp00),                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    if (!to_show) {
                        view.findViewById(R.id.link_frame).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.link_frame).setVisibility(View.GONE);
                }
            }
        } catch (Exception w) {
            Log.d("imj-ex", w.toString());
        }

    }
}
