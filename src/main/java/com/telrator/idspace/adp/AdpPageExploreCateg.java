/*
 * Binds explore-category account records (JSONObjects) into item_page_explore rows with stable
 * ids, using a Fresco SimpleDraweeView for the profile picture. Each view holder owns one getAb
 * client and one return_follow built from the adapter's DatabaseManager, and reuses them for every
 * record it shows. setData fills the row, points the follow helper at the record's ipost and wires
 * taps: name, ipost and picture open the account via openbook, and the follow button calls
 * getAb.follow_contact. When any field fails to bind, the follow button's listener is removed.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.getAb;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpPageExploreCateg extends RecyclerView.Adapter<AdpPageExploreCateg.viewHolder> {
    public List<JSONObject> list;
    Context context;
    DatabaseManager db;
    public AdpPageExploreCateg(List<JSONObject> loop, Context context){
        this.list = loop;
        this.context = context;

        // Requires the application object to be All; each holder constructor needs this db.
        db = ((All) context.getApplicationContext()).getDb();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        JSONObject item = list.get(position);
        try {
            // Hash of the "id" string, or of "fallback_<position>" when it is missing, e.g.
            // "fallback_0" for the first item.
            return item.optString("id", item.optString("id", "fallback_" + position)).hashCode();
        } catch (Exception e) {
            return position;
        }
    }


    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_explore, parent, false);

        return new viewHolder(vue);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        //get data de aDPTER position at JSON::

        JSONObject jsn = list.get(position);

        //SEND DATA TO VIEW HOLDER;
        holder.setData(jsn);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class viewHolder extends RecyclerView.ViewHolder {
        //Profil
        SimpleDraweeView prf;
        ImageView cover;
        ImageView badge;


        //detail
        TextView nom, pays,ville, inconnect,  ipost;

        //view
        View vue;


        getAb accountApi;
        return_follow followResult;
        public viewHolder(@NonNull View view) {
            super(view);
            this.vue = view;

            //api class
            accountApi = new getAb();

            followResult = new return_follow(vue.getContext(), db);

            //img
            prf = vue.findViewById(R.id.account_profil);
            badge = vue.findViewById(R.id.post_head_badge);


            //detail
            nom = vue.findViewById(R.id.account_nom);

            ipost = vue.findViewById(R.id.account_ipost);
            pays = vue.findViewById(R.id.account_pays);
            ville = vue.findViewById(R.id.account_ville);



            //btn
            inconnect = vue.findViewById(R.id.account_inconnect);


        }

        /**
         * Last bound record; openbook reads it when a tap arrives.
         */
        JSONObject jsn;
        public void setData(JSONObject jsn){

            this.jsn = jsn;

            LinearLayout account_location = vue.findViewById(R.id.account_location);



            prf.setOnClickListener(v -> openbook());
            ipost.setOnClickListener(v -> openbook());
            nom.setOnClickListener(v -> openbook());

            try{
                nom.setText(jsn.getString("nom"));
                ipost.setText(jsn.getString("ipost"));
                pays.setText(jsn.getString("pays"));
                ville.setText(jsn.getString("ville"));

                // Reset before the checks because a recycled row may have been hidden by an
                // earlier record with no location.
                account_location.setVisibility(View.VISIBLE);
                // pays falls back to pays_location, and only when both are empty is the location
                // row hidden.
                if(jsn.getString("pays").equals("")){
                    pays.setText(jsn.getString("pays_location"));
                    if(jsn.getString("pays_location").equals("")) {
                        account_location.setVisibility(View.GONE);
                    }

                }



                ville.setVisibility(View.VISIBLE);
                if(jsn.getString("ville").equals("")) ville.setVisibility(View.GONE);




                // org.json's getLong also accepts a numeric string. A non-numeric value throws
                // into the catch below; otherwise the row shows the text that
                // LinkUtils.formatNumber returns.
                inconnect.setText(LinkUtils.formatNumber(jsn.getLong("insuivre")));





                if(jsn.has("cover")) {

                    jsn.getString("cover").equals("");

                }



                badge.setVisibility(View.VISIBLE);
                // The badge is hidden only for certifier "0"; a missing certifier throws and ends
                // the bind.
                if (jsn.getString("certifier").equals("0")) badge.setVisibility(View.GONE);


                Button sub_follow_btn = vue.findViewById(R.id.sub_follow_btn);

                ProgressBar sub_follow_progress = vue.findViewById(R.id.progressBar5);

                LinearLayout btn_follow = vue.findViewById(R.id.btn_action_follow);

                // The follow helper is re-pointed at this row's widgets and account on every bind,
                // so a recycled holder does not follow the previous account.
                followResult.setMarketResponse(sub_follow_progress, sub_follow_btn);
                followResult.setData(jsn.getString("ipost"), "0");
                followResult.setLayout(btn_follow);


                // Without a profil key the drawee is cleared with a null URI, so a recycled row
                // does not keep the previous account's picture.
                if(jsn.has("profil")) {

                    String c = jsn.getString("profil");

                    if(!c.startsWith("https")) { c = "https://media.example/" + c;};
                    new ImageGen(vue.getContext(), prf, c, db);

                } else {
                    prf.setImageURI((String) null);
                }





                sub_follow_btn.setOnClickListener(v -> {
                    try {
                        // Errors while swapping button and progress bar are ignored so that the
                        // follow request is still sent.
                        try {
                            sub_follow_progress.setVisibility(View.VISIBLE);
                            sub_follow_btn.setVisibility(View.GONE);
                        } catch (Exception ignored) {}

                        accountApi.follow_contact(vue.getContext(), db.getConfig(), followResult,jsn.getString("ipost"), "0");
                    } catch (JSONException ignored) {}




                });




            } catch (Exception e) {

                Log.d("AdpPageExploreCateg",e.toString());
                // Clears the follow listener an earlier bind may have set, so a partly bound row
                // cannot follow another account.
                vue.findViewById(R.id.sub_follow_btn).setOnClickListener(null);
            }


        }

        public void openbook() {

            try {

                Intent intent = null;

                // The presence of isboutique chooses page_ec, otherwise page; ipost goes in the
                // "ipost" extra either way.
                if(jsn.has("isboutique")) {
                    intent = new Intent(vue.getContext(), page_ec.class);
                } else {
                    intent = new Intent(vue.getContext(), page.class);
                }

                intent.putExtra("ipost",jsn.getString("ipost"));

                vue.getContext().startActivity(intent);
            } catch (JSONException ignored) {}


        };


    }

}
