/*
 * Lists profiles from JSON objects, showing each one's name, follow text, avatar and a certified
 * badge. Row clicks go to the inEvent listener set through onEvent, together with the holder and
 * its item. The caller fills the public list.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdpTagPage extends RecyclerView.Adapter<AdpTagPage.viewHolder> {
    Context context;
    /**
     * Public and filled by the caller, who must notify the adapter after changing it.
     */
    public List<JSONObject> list = new ArrayList<>();
    public AdpTagPage(Context context) {
        this.context=context;
        db=  ((All) context.getApplicationContext()).getDb();
    }
    public DatabaseManager db;
    /**
     * Rows call this on click without checking it, so it must be set through onEvent before a row
     * can be tapped.
     */
    public inEvent event;
    public void onEvent(inEvent event_){
        this.event=event_;
    }
    @NonNull
    @Override
    public AdpTagPage.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewItem = inflater.inflate(R.layout.item_tag_page, parent, false);
        return new viewHolder(viewItem);
    }
    public class viewHolder extends RecyclerView.ViewHolder {
        View vue;
        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue= itemView;
        }
        public void setData(JSONObject post){
            // The listener is re-created on every bind, so a recycled row reports its current
            // item.
            vue.setOnClickListener(l->{
                event.onclick(viewHolder.this, post);
            });
            TextView post_head_title= vue.findViewById(R.id.post_head_title);
            TextView sub_title= vue.findViewById(R.id.post_head_title_date);
            ImageView certifier = vue.findViewById(R.id.post_head_badge);
            // Reset first so a recycled row doesn't keep a badge from a previous item; it is shown
            // only when certifier reads as the integer 1, which org.json also gives for the string
            // "1".
            certifier.setVisibility(View.GONE);
            try {
                post_head_title.setText(post.getString("nom"));
                if (post.has("insuivre")) {
                    sub_title.setText(post.getString("insuivre"));
                } else {
                    sub_title.setText("");
                }
                if (post.has("certifier")) {
                    if (post.optInt("certifier")==1){
                        certifier.setVisibility(View.VISIBLE);
                    }
                }
                ImageView profil = vue.findViewById(R.id.post_head_profil);
                new ImageGen(vue.getContext(), profil, post.getString("profil"),db);
            }catch (Exception e){}
        }
    }
    @Override
    public void onBindViewHolder(@NonNull AdpTagPage.viewHolder holder, int position) {
        JSONObject post=list.get(position);
        holder.setData(post);
    }
    @Override
    public int getItemCount() {
        return list.size();
    }
    public interface inEvent{
        void onclick(AdpTagPage.viewHolder adpHolder, JSONObject objet);
    }
}
