/*
 * Shows product cards with a seller header (profile image, name, certified badge, relative time)
 * above product fields (cover, title, object line, price, like state and count, city). The list
 * starts empty; callers fill the public list and notify the adapter. Stable ids come from the hash
 * of each product's "key", and one QueueBitmapCycle shared by all rows loads the covers. Tapping
 * the card opens EcProduitPost with "key", and tapping the seller picture opens page with
 * "x_ipost".
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.BitmapGen;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.post.EcProduitPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpEcProduit extends RecyclerView.Adapter<AdpEcProduit.ViewHolder> {

    public List<JSONObject> list;
    public Context context;
    private DatabaseManager db;
    /**
     * One queue for the whole adapter; each bind adds its cover view and URL to it.
     */
    private QueueBitmapCycle bitmapCycle;

    public AdpEcProduit(Context context) {
        list = new ArrayList<>();
        this.context = context;
        db = ((All) context.getApplicationContext()).getDb();
        setHasStableIds(true);
        bitmapCycle = new QueueBitmapCycle(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ec_produit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(list.get(position),db);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        try {
            // A product without "key" falls back to its position as id.
            return list.get(position).getString("key").hashCode();
        } catch (JSONException e) {
            return position;
        }

    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private SimpleDraweeView cover;
        private TextView title, obj, prix, like;
        TextView page_title, page_time, location;
        private ImageView likein;
        ImageView prf, badge;
        int curs = 0;
        BitmapGen imageGenprf;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            cover = view.findViewById(R.id.produit_cover);
            title = view.findViewById(R.id.produit_title);
            obj = view.findViewById(R.id.produit_obj);
            prix = view.findViewById(R.id.produit_prix);
            likein = view.findViewById(R.id.produit_likein);
            like = view.findViewById(R.id.produit_like);

            page_title = view.findViewById(R.id.post_head_title);
            page_time = view.findViewById(R.id.post_head_title_date);
            badge = view.findViewById(R.id.post_head_badge);
            prf = view.findViewById(R.id.post_head_profil);
            location = view.findViewById(R.id.location);
        }

        /**
         * Two phases. In the seller header and in the product fields below, failures are only
         * logged.
         */
        public void bind(JSONObject object,DatabaseManager manager_db) {
            try{
                new Thread(()-> {
                    try {
                        new ImageGen(context, prf, object.getString("x_profil"),manager_db);
                    } catch (JSONException e) {

                    }
                }).start();
                prf.setOnClickListener(v -> {
                    try {
                        Intent intent = new Intent(context, page.class);
                        intent.putExtra("ipost", object.getString("x_ipost"));
                        context.startActivity(intent);
                    } catch (JSONException e) {

                    }
                });
                // Hidden first because holders are recycled; only a "certifier" of exactly 1 shows
                // it.
                badge.setVisibility(View.GONE);
                if (object.has("certifier") && object.getInt("certifier") == 1) {
                    badge.setVisibility(View.VISIBLE);
                }
                String page_nom = object.getString("x_name");
                // Names over 10 characters keep only 8 plus "...", so "Marchand Local" shows
                // "Marchand...".
                if (page_nom.length() > 10) {
                    page_nom = page_nom.substring(0, 8) + "...";
                }
                page_title.setText(page_nom);
                // "timestamp" is read as a string and parsed as a long. A non-numeric value throws
                // and is logged.
                page_time.setText(new GetInfoTime().getRelativeTime(Long.parseLong(object.getString("timestamp"))));
            }catch (Exception e) {
                Log.e("AdpEcProduit", "Header bind error", e);
            }

            try {
                // Reset before parsing so a failure part way leaves blanks rather than the
                // recycled row's previous product.
                title.setText("");
                obj.setText("");
                prix.setText("");
                like.setText("");
                likein.setImageResource(R.drawable.heart);

                view.setOnClickListener(e->{
                    Intent intent = new Intent(view.getContext(), EcProduitPost.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // If "key" is missing the activity still starts, only without this extra.
                        intent.putExtra("key",object.getString("key"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    view.getContext().startActivity(intent);
                });

                String imageUrl = object.getString("cover");
                // Only values not starting with "http" get the site prefix, so both http and https
                // URLs pass unchanged.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "https://space.telrator.com/" + imageUrl;
                }

                // The view's tag holds the last cover URL requested for it and is rewritten only
                // when the URL differs.
                if (!imageUrl.equals(cover.getTag())) {
                    cover.setTag(imageUrl);
                }

                bitmapCycle.addImage(cover,imageUrl,manager_db);

                String title_text = object.getString("title");
                // Titles over 25 characters are cut to 25 plus "...".
                if(title_text.length()>25){
                    title_text = title_text.substring(0, 25) + "...";
                }
                title.setText(title_text);
                // An empty object line is hidden so it takes no space in the card.
                if(object.getString("objet").isEmpty()){
                    obj.setText("");
                    obj.setVisibility(View.GONE);
                }else{
                    obj.setVisibility(View.VISIBLE);
                    obj.setText(object.getString("objet"));
                }
                String devise = "F";
                // A "devise" of "1" selects the euro sign; an absent or any other value keeps "F".
                if(object.has("devise") && object.getString("devise").equals("1")){
                    devise = "€";
                }
                // "prix" must be a numeric string; otherwise parseDouble throws, and the like
                // icon, like count and city are not set for this bind.
                prix.setText(LinkUtils.formatPrice(Double.parseDouble(object.getString("prix")), devise));

                // Only the exact string "true" fills the heart.
                if(object.getString("like_in").equals("true")){
                    likein.setImageResource(R.drawable.heart_fill);
                }else{
                    likein.setImageResource(R.drawable.heart);
                }
                like.setText(object.getString("like"));
                String sector = object.getString("ville");
                // Cities over 15 characters are cut to 15 plus "...".
                if(sector.length()>15){
                    sector = sector.substring(0, 15) + "...";
                }
                location.setText(sector);
            } catch (Exception e) {
                Log.e("AdpEcProduit", "Bind error", e);
            }
        }
    }

}
