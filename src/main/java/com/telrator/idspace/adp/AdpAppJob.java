/*
 * Binds a list of JSON job records to RecyclerView rows in the same way as the document list: a
 * linkified title, a shortened comment, an image queued for loading, and a tap that opens OpenPost
 * with the record's key. The adapter owns the list, supplies stable ids from each record's id
 * string, and clears each holder's curs gate before handing it a record. Its holder is an inner
 * class, so it uses the adapter's context and DatabaseManager.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.All;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpAppJob extends RecyclerView.Adapter<AdpAppJob.viewHolder> {

    public List<JSONObject> list;
    public Context context;
    DatabaseManager db;

    String icon = "";
    String type = "";


    /**
     * The context's application object must be an All for the database lookup. The same context
     * later starts OpenPost from row taps.
     */
    public AdpAppJob(List<JSONObject> list, Context context) {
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
    public com.telrator.idspace.adp.AdpAppJob.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_job, parent, false);
        return new com.telrator.idspace.adp.AdpAppJob.viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull com.telrator.idspace.adp.AdpAppJob.viewHolder holder, int position) {
        // Binds straight from the shared list, so callers must notify the adapter after changing
        // it.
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
            // Essayer d'utiliser un champ unique comme "id"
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
     * Non-static so setdata can reach the adapter's context and db fields.
     */
    public class viewHolder extends RecyclerView.ViewHolder {

        TextView title, subtitle;
        ImageView prf;
        int curs = 0;

        View vue;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue = itemView;


        }

        public void setdata(JSONObject data, int index) {
            // The adapter resets curs before each bind, so a recycled holder is refilled too.
            if (curs == 0) {
                curs = 1;
                // A JSONException from a missing img, title or commentaire key ends the bind
                // silently at that point and leaves the later views unset.
                try {
                    TextView title_ = vue.findViewById(R.id.post_body_title);
                    TextView commentaire = vue.findViewById(R.id.post_body_comment);
                    SimpleDraweeView img_post = vue.findViewById(R.id.post_body_img);
                    // Both views are made visible first because a recycled row may have been
                    // hidden by an earlier record's empty text. The empty checks below hide them
                    // again.
                    title_.setVisibility(View.VISIBLE);
                    commentaire.setVisibility(View.VISIBLE);

                    String imageUrl = data.getString("img");
                    // A value without an http prefix is treated as a relative path and gets the
                    // content host prepended.
                    if (!data.getString("img").startsWith("http")) {
                        imageUrl = "https://content.example/" + imageUrl;
                    }
                    vue.setOnClickListener(view -> {
                        try {
                            Intent mIntent = new Intent(context, OpenPost.class);
                            mIntent.putExtra("key", data.getString("key"));

                            // No FLAG_ACTIVITY_NEW_TASK is added, so the adapter's context must be
                            // an Activity for this start to work.
                            context.startActivity(mIntent);
                        } catch (JSONException ignored) {
                        }
                    });

                    QueueBitmapCycle.getInstance(context).addImage(img_post, imageUrl,db);

                    // "/dz" maps to "#" and "/pc" to "%", e.g. "/dzjob 100/pc" shows as "#job
                    // 100%".
                    String cntnt = data.getString("title").replace("/dz", "#").replace("/pc", "%");
                    if (cntnt.isEmpty()) {
                        title_.setVisibility(View.GONE);
                    } else {
                        // Titles over 150 characters keep the first 150 plus "...", making 153 in
                        // all.
                        if (cntnt.length() > 150) {
                            int limit = 150;
                            cntnt = cntnt.substring(0, limit) + "...";
                        }
                        new TextLinkifier(title_, cntnt, Color.parseColor("#1469EC"));
                    }

                    String commentaireText = data.getString("commentaire").replace("/dz", "#").replace("/pc", "%");
                    if (commentaireText.isEmpty()) {
                        commentaire.setVisibility(View.GONE);
                    } else {
                        // Comments over 200 characters keep the first 200 plus "...", so 260
                        // characters become 203.
                        if (commentaireText.length() > 200) {
                            int limit = 200;
                            commentaireText = commentaireText.substring(0, limit) + "...";
                        }
                        commentaire.setText(commentaireText);
                        try{
                            // Collapses the comment to two lines with a localized "see more"
                            // suffix. If this throws, the truncated text stays as set.
                            LinkUtils.makeTextViewResizable(commentaire, 2, "..."+context.getString(R.string.voir_plus), true);
                        }catch (Exception ignored){}

                    }

                    try {
                        String defaultName = data.getString("title").replace(" ", "_");
                        defaultName = defaultName + "_" + System.currentTimeMillis();

                        if (defaultName.isEmpty()) {
                            defaultName = "file_" + System.currentTimeMillis();
                        }
                        LinearLayout opts = vue.findViewById(R.id.option_down);

                    } catch (Exception ignored) {}


                }catch (JSONException ignored){
                }
            }
        }

    }
}
