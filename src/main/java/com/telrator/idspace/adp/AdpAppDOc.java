/*
 * Binds a list of JSON document records to RecyclerView rows. Each row shows a linkified title, a
 * shortened comment and an image, opens OpenPost with the record's key when tapped, and downloads
 * the record's file when the download option is tapped. The adapter owns the list and hands each
 * record to its holder's setdata after clearing the holder's curs gate, so the row is refilled.
 * Stable ids come from the record's id string. Download progress, completion and failure are
 * reported through a DownloadNotificationManager and toasts.
 */
package com.telrator.idspace.adp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.All;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.moteur.DownloadNotificationManager;
import com.telrator.idspace.moteur.FileDownloader;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpAppDOc extends RecyclerView.Adapter<AdpAppDOc.viewHolder> {

    public List<JSONObject> list;
    public Context context;
    String icon="";
    String type="";
    DatabaseManager db;
    /**
     * The context's application object must be an All, or the cast throws ClassCastException.
     * Stable ids are switched on here, so getItemId must give each record an id that lasts across
     * list changes.
     */
    public AdpAppDOc( List<JSONObject> list, Context context) {
        this.list = list;
        this.context = context;
        db = ((All) context.getApplicationContext()).getDb();
        setHasStableIds(true);
    }


    public void setType(String type) {
        this.type = type;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_doc, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        holder.curs = 0;
        holder.setdata(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        JSONObject item = list.get(position);
        try {
            // With no id, the string becomes "fallback_" plus the position, e.g. "fallback_3" at
            // position 3, so that item's id follows its place rather than its content. The String
            // hash is widened to long.
            String id = item.optString("id", item.optString("id", "fallback_" + position));
            return id.hashCode();
        } catch (Exception e) {
            return position; // Fallback si erreur
        }
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Static holder: it takes its Context from the inflated view and fetches the DatabaseManager
     * from the All application object itself, not from the adapter.
     */
    public static class viewHolder extends RecyclerView.ViewHolder {

        TextView title, subtitle;
        ImageView prf;
        int curs = 0;

        View vue;
        Context context;
        DatabaseManager db;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue = itemView;
            context = vue.getContext();
            db = ((All) vue.getContext().getApplicationContext()).db;
        }
        /**
         * Lets a caller pass the context and database instead of deriving them from the view;
         * onCreateViewHolder uses the one-argument form.
         */
        public viewHolder(@NonNull View itemView,Context contxt,DatabaseManager db) {
            super(itemView);
            vue = itemView;
            context = contxt;
            this.db=db;
        }

        public void setdata(JSONObject data, int index) {
            // The adapter resets curs before each bind, so every bind fills the views for its item.
            if (curs==0){
                curs=1;
                // A JSONException from a missing img, title or commentaire key ends the bind at
                // that point, leaves the later views unset, and is logged by the outer catch.
                try {
                    TextView title_ = vue.findViewById(R.id.post_body_title);
                    TextView commentaire = vue.findViewById(R.id.post_body_comment);
                    SimpleDraweeView img_post = vue.findViewById(R.id.post_body_img);

                    String imageUrl = data.getString("img");
                    // A value not starting with http is treated as a relative path and gets the
                    // content host prefixed, e.g. "a/b.png" becomes the host followed by
                    // "a/b.png".
                    if (!data.getString("img").startsWith("http")) {
                        imageUrl = "https://content.example/" + imageUrl;
                    }
                    // The listener captures this bind's record, so a rebind replaces it with the
                    // new record's key.
                    vue.setOnClickListener(view -> {
                        try {
                            Intent mIntent = new Intent(context, OpenPost.class);
                            mIntent.putExtra("key", data.getString("key"));
                            // Starting an activity from a non-Activity context, such as the
                            // application, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                            if (!(context instanceof Activity)) {
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(mIntent);
                        } catch (JSONException ignored) {
                        }
                    });

                    // Image loading is handed to the shared QueueBitmapCycle together with the
                    // holder's database.
                    QueueBitmapCycle.getInstance(context).addImage(img_post, imageUrl,db);

                    // "/dz" becomes "#" and "/pc" becomes "%", so "50/pc /dzpromo" shows as "50%
                    // #promo".
                    String cntnt = data.getString("title").replace("/dz", "#").replace("/pc", "%");
                    if (cntnt.isEmpty()) {
                        title_.setVisibility(View.GONE);
                    } else {
                        // Visibility is set in both branches because a recycled row may have been
                        // hidden by an earlier record's empty title.
                        title_.setVisibility(View.VISIBLE);
                        // Titles over 150 characters keep the first 150 plus "...", e.g. 180
                        // characters become 153.
                        if (cntnt.length() > 150) {
                            int limit = 150;
                            cntnt = cntnt.substring(0, limit) + "...";
                        }
                        // The TextLinkifier is built only for its effect on title_; the object
                        // itself is not kept.
                        new TextLinkifier(title_, cntnt, Color.parseColor("#1469EC"));
                    }

                    String commentaireText = data.getString("commentaire").replace("/dz", "#").replace("/pc", "%");
                    if (commentaireText.isEmpty()) {
                        commentaire.setVisibility(View.GONE);
                    } else {
                        commentaire.setVisibility(View.VISIBLE);
                        // Same cut as the title but at 200 characters, so 250 characters become
                        // 203.
                        if (commentaireText.length() > 200) {
                            int limit = 200;
                            commentaireText = commentaireText.substring(0, limit) + "...";
                        }
                        commentaire.setText(commentaireText);
                       try{
                           // Collapses the comment to two lines with a localized "see more"
                           // suffix. If this throws, the plain truncated text stays.
                           LinkUtils.makeTextViewResizable(commentaire, 2, "..."+context.getString(R.string.voir_plus), true);
                       }catch (Exception ignored){}

                    }

                    try {
                        // Télécharger le fichier
                        String defaultName = data.getString("title").replace(" ", "_");
                        defaultName = defaultName + "_" + System.currentTimeMillis();

                        if (defaultName.isEmpty()) {
                            defaultName = "file_" + System.currentTimeMillis();
                        }
                        LinearLayout opts = vue.findViewById(R.id.option_down);

                        String finalDefaultName = defaultName;
                        opts.setOnClickListener(l->{
                            try{
                                // The file URL is read at tap time. A missing file key falls into
                                // the catch below and shows the error toast.
                                String fileUrl = data.getString("file");
                                DownloadNotificationManager downloadNotification = new DownloadNotificationManager(context);
                                Toast.makeText(context," telechargement En Cours ",Toast.LENGTH_SHORT).show();
                                // A Handler on the main looper shows the success and error toasts
                                // on the UI thread, whatever thread FileDownloader calls back on.
                                Handler handler = new Handler(Looper.getMainLooper());

                                FileDownloader.downloadFile(context, fileUrl, finalDefaultName, new FileDownloader.DownloadListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        Log.d("app_do", String.valueOf(progress));
                                        // Each progress value is logged and forwarded to the
                                        // notification.
                                        downloadNotification.updateProgress(progress);
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        Log.d("app_do", file.getAbsolutePath());
                                        // The notification is marked complete with the saved
                                        // file's name, and the toast shows its full path.
                                        downloadNotification.complete(file.getName());
                                        handler.post(() -> Toast.makeText(context,"fichier telecharger dans "+file.getAbsolutePath(),Toast.LENGTH_SHORT).show());
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Log.d("app_do", e.toString());
                                        downloadNotification.error(e.getMessage());
                                        handler.post(() -> Toast.makeText(context,"Erreur de telechargement ",Toast.LENGTH_SHORT).show());
                                    }
                                });

                            }catch (Exception e){
                                Log.d("app_do",e.toString());
                                Toast.makeText(context,"Erreur de telechargement ",Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception ignored) {}


                }catch (Exception ex){
                    try{
                        Log.d("ini",ex.toString());
                    }catch (Exception e){
                        vue.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
