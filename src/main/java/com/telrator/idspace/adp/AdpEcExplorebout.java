/*
 * Displays shop cards from a list of JSON objects, each with a profile image, a name cut to 12
 * characters and an "insuivre" value, and opens page_ec with the shop's "ipost" when a card is
 * tapped. The adapter keeps the caller's list by reference, so changes to it show only after the
 * caller notifies the adapter.
 */
package com.telrator.idspace.adp;

import android.content.Intent;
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
import com.telrator.idspace.page.page_ec;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpEcExplorebout extends RecyclerView.Adapter<AdpEcExplorebout.viewHolder> {

    List<JSONObject> list;

    public AdpEcExplorebout(List<JSONObject> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_boutique, parent, false);
        return new viewHolder(vue);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        JSONObject jsn = list.get(position);
        holder.setData(jsn, position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class viewHolder extends RecyclerView.ViewHolder {
        View vue;
        DatabaseManager db;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue = itemView;
            db = ((All) vue.getContext().getApplicationContext()).getDb();
        }

        public void setData(JSONObject jsn, int position) {

            // "ipost" is read at tap time, not at bind; a shop without it makes the tap throw a
            // RuntimeException wrapping the JSONException.
            vue.setOnClickListener(e -> {
                try {
                    Intent intent = new Intent(vue.getContext(), page_ec.class);
                    intent.putExtra("ipost", jsn.getString("ipost"));
                    vue.getContext().startActivity(intent);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            });

            ImageView ec_ex_img = vue.findViewById(R.id.ec_ex_img);
            TextView ec_ex_nom = vue.findViewById(R.id.ec_ex_nom);
            TextView ec_ex_follow = vue.findViewById(R.id.ec_ex_follow);

            try {
                // Without "profil" the image is cleared so a recycled card does not show the
                // previous shop's picture; with it, the value goes to ImageGen with no prefix
                // added.
                if (jsn.has("profil")) {
                    new ImageGen(vue.getContext(), ec_ex_img, jsn.getString("profil"), db);
                } else {
                    ec_ex_img.setImageDrawable(null);
                }

                // optString yields an empty string for an absent key, so neither text field can
                // throw.
                String nom = jsn.optString("nom");
                // Names over 12 characters keep the first 12 plus "...", so "Boutique Centrale"
                // becomes "Boutique Cen...".
                if(nom.length() > 12){
                    nom = nom.substring(0, 12) + "...";
                }

                ec_ex_nom.setText(nom);
                ec_ex_follow.setText(jsn.optString("insuivre"));

            } catch (Exception e) {
            }
        }
    }
}
