/*
 * Shows a row of category names as selectable buttons, at most one selected at a time. Tapping a
 * row calls select, which posts the new selectedPosition to the main thread and rebinds every row.
 * During that rebind the selected row gets white text on the selected background, and its name
 * goes to whichever callbacks were set through setExplore or setSearcgExplore. Every other row
 * gets the default background and text colour.
 */
package com.telrator.idspace.adp;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.frag.nav.Frag_Explore;
import com.telrator.idspace.menu_top.search;

import java.util.List;

public class AdpEcExploreCateg extends RecyclerView.Adapter<AdpEcExploreCateg.viewHolder> {
    /**
     * -1 means nothing is selected, so no row matches in onBindViewHolder until select is called.
     */
    public int selectedPosition = -1;
    List<String> list;
    Frag_Explore.buttonsel buttonseleted;

    search.search_categ btn;

    public AdpEcExploreCateg(List<String> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_ec_categ, parent, false);
        return new viewHolder(vue);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        String name = list.get(position);
        holder.setData(name, position);
        // The callbacks fire on every bind of the selected row, not only on the tap, so a scroll
        // or refresh that rebinds it reports the same name again.
        if (selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.select_btn_gout_sel);
            holder.nom.setTextColor(Color.WHITE);
            if (buttonseleted != null)
                buttonseleted.setClique(list.get(position));
            if (btn != null)
                btn.setClique(list.get(position));
        } else {
            holder.itemView.setBackgroundResource(R.drawable.select_btn_gout);
            int textColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.brd_sel_r);
            holder.nom.setTextColor(textColor);
        }
        holder.itemView.setOnClickListener(e -> {
            // Uses the position captured at this bind.
            select(position);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void select(int position) {
        // Posting keeps the state change and full refresh on the main thread whatever thread calls
        // select, and runs it after the current click or layout pass.
        new Handler(Looper.getMainLooper()).post(()->{
            selectedPosition = position;
            notifyDataSetChanged();
        });

    }

    public class viewHolder extends RecyclerView.ViewHolder {

        View vue;
        DatabaseManager db;
        TextView nom;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue = itemView;
            db = ((All) vue.getContext().getApplicationContext()).getDb();
            nom = vue.findViewById(R.id.ec_ex_categ_btn);
        }

        public void setData(String txt, int position) {
            try {
                nom.setText(txt);
            } catch (Exception e) {

            }
        }
    }

    public void setExplore(Frag_Explore.buttonsel btn) {
        buttonseleted = btn;
    }

    public void setSearcgExplore(search.search_categ btn) {
        this.btn = btn;
    }
}
