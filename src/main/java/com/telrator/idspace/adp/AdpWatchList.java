/*
 * Lays out watch items as a grid, each showing its poster through ImageGen and a formatted view
 * count. Tapping any item opens watch_playlist with the whole list, each item as a JSON string,
 * plus the tapped position.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.post.watch_playlist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdpWatchList extends RecyclerView.Adapter<AdpWatchList.ViewHolder> {
    /**
     * Public and shared with the caller. Clicks read it at click time, so the playlist receives
     * its contents as they are then.
     */
    public List<JSONObject> list;
    private Context context;
    public DatabaseManager db;
    public AdpWatchList(List<JSONObject> list, Context context) {
        this.list = list;
        this.context = context;
        db=  ((All) context.getApplicationContext()).getDb();
    }

    @NonNull
    @Override
    public AdpWatchList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_grid_watch, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdpWatchList.ViewHolder holder, int position) {
        holder.bind(list.get(position), context,db,position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        private ImageView cover;
        private TextView obj, like, prix, vue;
        private ImageView likein;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView= itemView;

            DisplayMetrics displayMetrics = itemView.getResources().getDisplayMetrics();
            // Each cell is a third of the screen width minus 6 px; on a 1080 px wide screen that
            // is 354.
            int width = (displayMetrics.widthPixels / 3)-6;
            int height = (width*9)/16;
            // The cell height comes from pxToDp(2500); on a density of 2.0 that is 1250.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(width,pxToDp(2500)));

            cover = (ImageView) itemView.findViewById(R.id.item_cover);
            vue = (TextView) itemView.findViewById(R.id.watch_vue);
            likein=(ImageView) itemView.findViewById(R.id.watch_pingle);
        }

        public void bind(JSONObject item, Context context, DatabaseManager db, final int position){
            // Cleared before parsing so a recycled cell never shows the previous item's count.
            vue.setText("");
            try {
                new ImageGen(context,cover,item.getString("poster"),db);
                // The view count arrives as a string and is parsed as a long. A non-numeric value
                // is caught and logged, and the text stays empty.
                vue.setText(LinkUtils.formatNumber(Long.parseLong(item.getString("vue"))));
            }catch (Exception ex){
                Log.d("AdpWatchList","Erreur lors de la mise à jour des vues : "+ex.toString());
            }


            // The position is captured at bind time, while the list is serialized when the tap
            // happens.
            itemView.setOnClickListener(onclick->{
                ArrayList<String> objet= new ArrayList<>();
                for (JSONObject obj:AdpWatchList.this.list) {
                    objet.add(obj.toString());
                }
                Intent intent=new Intent(itemView.getContext(),watch_playlist.class);
                intent.putStringArrayListExtra("list", new ArrayList<>(objet));
                intent.putExtra("position",position);
                vue.getContext().startActivity(intent);
            });
        }
        private int pxToDp(int px) {
            // Divides by the screen density and rounds, so 2500 at density 3.0 gives 833.
            return (int) Math.round(px / itemView.getResources().getDisplayMetrics().density);
        }
    }
}
