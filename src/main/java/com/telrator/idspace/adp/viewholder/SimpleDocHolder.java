/*
 * Binds one document post from a JSON object into a feed row: it fills the title, comment and
 * image, opens the post on tap, downloads the attached file with a progress notification, and
 * shows an optional link preview. GivData receives the same object first and adds the bottom
 * metadata last. A failure while reading the main fields hides the whole row, but the link preview
 * and bottom metadata are still attempted. Views are looked up by id on each bind. The listeners
 * capture the bound object, so they act on the item that was shown when they were set.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.All;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.moteur.DownloadNotificationManager;
import com.telrator.idspace.moteur.FileDownloader;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleDocHolder {
    /**
     * Row holder for one document item. Both constructors build a GivData over the same row view
     * and database. The one-argument form takes the database from the application object, so the
     * application must be an All instance or the cast throws.
     */
    public static class viewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView title, subtitle;
        View itemView;
        Context context;
        DatabaseManager db;
        GivData givData;

        public viewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            context = itemView.getContext();
            db = ((All) this.itemView.getContext().getApplicationContext()).db;
            givData = new GivData(context, this.itemView, db);
        }

        public viewHolder(View itemView, Context context, DatabaseManager db) {
            super(itemView);
            this.itemView = itemView;
            this.context = context;
            this.db = db;
            givData = new GivData(context, this.itemView, db);


        }


        /**
         * Bind guard: 0 until the first setdata call, then 1, with bound the item filled in. A
         * later call with the same item changes nothing; another item fills the views and sets
         * the listeners again.
         */
        int curs = 0;
        /**
         * Last object bound. It is compared by reference, so an equal but separate JSONObject
         * counts as a new item and triggers a rebind.
         */
        JSONObject bound;

        public void setdata(JSONObject data, int isNormal) {
            if(curs==0 || data!=bound){curs = 1; bound = data;
            itemView.setVisibility(View.VISIBLE);
            try {

                // GivData gets the object before any field here is read, so it is set even when a
                // later lookup throws and the row is hidden.
                givData.setDatat(data);
                TextView titleView = itemView.findViewById(R.id.post_body_title);
                TextView subtitleView = itemView.findViewById(R.id.post_body_comment);
                SimpleDraweeView imageView = itemView.findViewById(R.id.post_body_img);

                // A missing "img" key throws here and jumps to the outer catch, which hides the
                // row; nothing below in this try runs, although the click listener above is
                // already set.
                String img = data.getString("img");
                // Values not starting with http are treated as paths on the site and get its base
                // address prefixed; full addresses pass through unchanged.
                if (!img.startsWith("http")) {

                    img = "https://social.example/" + img;
                }

                // The listener reads "key" only when tapped, so if the key is absent the tap does
                // nothing. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK for startActivity,
                // hence the check.
                itemView.setOnClickListener(v -> {
                    try {
                        Intent run = new Intent(context, OpenPost.class);
                        run.putExtra("key", data.getString("key"));
                        if (!(context instanceof Activity)) {
                            run.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(run);
                    } catch (JSONException e) {

                    }
                });
                QueueBitmapCycle.getInstance(context).addImage(imageView,img,db);
                String title = data.getString("title");
                // Stored text encodes # as /dz and % as /pc, and both are restored before display.
                // The comment text below gets the same treatment.
                title = title.replace("/dz", "#");
                title = title.replace("/pc", "%");
                if (title.isEmpty()) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    Integer longer = title.length();
                    String restes = "";
                    // Titles over 150 characters are cut to the first 150 plus "...", so a
                    // 180-character title shows as 153 characters.
                    if (longer > 150) {
                        restes = "...";
                        title = title.substring(0, 150) + restes;
                    }
                    // The instance is not kept; it is created only for its effect on titleView,
                    // using the given link colour.
                    new TextLinkifier(titleView, title, Color.parseColor("#1469EC"));

                }

                String subtitle = data.getString("commentaire");
                subtitle = subtitle.replace("/dz", "#");
                subtitle = subtitle.replace("/pc", "%");
                if (subtitle.isEmpty()) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    // The comment cap is 200: a 250-character comment becomes 200 characters plus
                    // "...". LinkUtils then receives that text with a line count of 2 and the
                    // "..."-prefixed voir_plus label.
                    if (subtitle.length() > 200) {
                        subtitle = subtitle.substring(0, 200) + "...";
                    }
                    subtitleView.setText(subtitle);
                    try {
                        String voir_plus = "..." + context.getString(R.string.voir_plus);
                        try {
                            // Any failure of the resize helper or of the string lookup is
                            // swallowed, leaving the truncated text already set.
                            LinkUtils.makeTextViewResizable(subtitleView, 2, voir_plus, true);
                        } catch (Exception e) {

                        }
                    } catch (Exception e) {

                    }

                }
                try {
                    // The file name uses the raw title, without the /dz and /pc replacement, with
                    // spaces turned into underscores; an empty title becomes "file". For example,
                    // "My doc" gives "My_doc_" followed by the time in milliseconds.
                    String downtitle = data.getString("title").replace(" ", "_");
                    if (downtitle.isEmpty()) {
                        downtitle = "file";
                    }
                    // The time is taken once per bind, so every tap on this row downloads under
                    // the same name until the row is bound again.
                    String filename = downtitle + "_" + System.currentTimeMillis();
                    // Option telechargement
                    LinearLayout option_down = itemView.findViewById(R.id.option_down);
                    option_down.setOnClickListener(v -> {
                        try {
                            // Each tap creates its own notification, and "file" is read at tap
                            // time; if that key is missing, the catch below only logs it.
                            DownloadNotificationManager notification = new DownloadNotificationManager(context);
                            Toast.makeText(context, " telechargement En Cours ", Toast.LENGTH_SHORT).show();
                            // Toasts from onSuccess and onError are posted to the main looper, so
                            // they work even if the downloader calls back on another thread.
                            // onProgress only logs and updates the notification, without posting.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            FileDownloader.downloadFile(
                                    context,
                                    data.getString("file"),
                                    filename, new FileDownloader.DownloadListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            Log.d("app_do", String.valueOf(progress));
                                            notification.updateProgress(progress);

                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            Log.d("app_do", file.getAbsolutePath());
                                            notification.complete(file.getName());

                                            mainHandler.post(() -> {
                                                Toast.makeText(context, "fichier telecharger dans " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                            });
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Log.d("app_do", e.toString());
                                            notification.error(e.getMessage());
                                            mainHandler.post(() -> {
                                                Toast.makeText(context, "Erreur de telechargement ", Toast.LENGTH_SHORT).show();

                                            });
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            Log.d("app_do", e.toString());

                        }
                    });
                } catch (Exception e) {

                }

            } catch (Exception e) {
                try {
                    Log.d("ini", e.toString());
                } catch (Exception ex) {
                }
                // Any exception in the main fields ends up here and hides the row. The row becomes
                // visible again only on a later bind with another object.
                itemView.setVisibility(View.GONE);

            }

                // Gestion des liens associes
                try {
                    // Runs even when the block above threw, since it sits outside that try; the
                    // bottom metadata is set in either case. The previous item's preview is
                    // dropped first.
                    itemView.findViewById(R.id.link_frame).setVisibility(View.GONE);
                    itemView.findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                    // link_data holds a JSON object encoded as a string, so it is parsed a second
                    // time. Malformed text throws and is logged below, with the preview left
                    // hidden.
                    if (data.has("link_data") && !data.getString("link_data").isEmpty()) {
                        Log.d("imj-ex", data.getString("link_data"));
                        JSONObject linkData = new JSONObject(data.getString("link_data"));
                        // Without a non-empty url no preview is shown, whatever title or cover the
                        // object carries.
                        if (linkData.has("url") && !linkData.getString("url").isEmpty()) {
                            View linkFrame = itemView.findViewById(R.id.link_frame);
                            linkFrame.setVisibility(View.VISIBLE);
                            boolean isOK = true;
                            // Titre
                            if (linkData.has("title") && !linkData.optString("title").isEmpty()) {
                                TextView linkTop = itemView.findViewById(R.id.link_top);
                                linkTop.setText(linkData.optString("title"));
                                isOK = true;
                            } else {

                                // Without a title, the top line falls back to the url's domain, so
                                // it then matches the bottom line.
                                TextView linkTop = itemView.findViewById(R.id.link_top);
                                isOK = false;
                                linkTop.setText(LinkUtils.getFullDomain(linkData.optString("url")));
                            }

                            // URL
                            if (linkData.has("url") && !linkData.optString("url").isEmpty()) {
                                TextView linkBottom = itemView.findViewById(R.id.link_bottom);
                                isOK = true;
                                linkBottom.setText(LinkUtils.getFullDomain(linkData.optString("url")));
                            }

                            // Cover
                        if (linkData.has("cover") && !linkData.getString("cover").isEmpty()
                                        && linkData.getString("cover").startsWith("http")) {
                            itemView.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                new ImageGen(itemView.getContext(), itemView.findViewById(R.id.link_cover), linkData.getString("cover"), db);
                            isOK = true;
                        }

                            // Action Button
                            View btnAction = itemView.findViewById(R.id.action_btn);
                            btnAction.setOnClickListener(v -> {
                                try {
                                    String url = linkData.getString("url").trim();
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "https://" + url; // Ajoute HTTPS si absent
                                    }
                                    Intent oui = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    oui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    itemView.getContext().startActivity(oui);
                                } catch (Exception er) {
                                    Toast.makeText(itemView.getContext(),
                                            itemView.getContext().getString(R.string.imp00),
                                                Toast.LENGTH_SHORT).show();
                                }
                            });

                            if (!isOK) {
                                itemView.findViewById(R.id.link_frame).setVisibility(View.GONE);
                            }
                        } else {
                            itemView.findViewById(R.id.link_frame).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    Log.d("imj-ex", e.toString());
                }

                    // Set bottom metadata
                    givData.setBottomData();

            }

        }
    }
}
