/*
 * Binds a list of shop account records, each a JSONObject, into item_ec_boutique rows of a
 * RecyclerView. The adapter takes the shared DatabaseManager from the application object. Each
 * view holder builds its own getAb client and return_follow object once and reuses them for every
 * record it later shows. setData fills name, location, follower text, images, badge and follow
 * button, and stores the record so that the tap handlers and openbook act on the record bound
 * last. Tapping the follow button passes the account's ipost, the database config and the
 * return_follow object to getAb.follow_contact.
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

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.getAb;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is kept by reference, so a caller that changes it must notify the adapter itself.
 */
public class AdpExBoutique extends RecyclerView.Adapter<AdpExBoutique.viewHolder> {
    public List<JSONObject> list;
    Context context;
    DatabaseManager db;
    public AdpExBoutique(List<JSONObject> loop, Context context){
        this.list = loop;
        this.context = context;

        // The cast requires the application class to be All. Every holder constructor reads this
        // db, which works because holders only come from onCreateViewHolder, after the constructor
        // has run.
        db = ((All) context.getApplicationContext()).getDb();

    }


    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ec_boutique, parent, false);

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
        ImageView cover, prf, badge;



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

          // One return_follow per holder, built with the adapter's db; setData re-targets it at
          // each bound account instead of creating a new one.
          followResult = new return_follow(vue.getContext(), db);

            //img
            cover = vue.findViewById(R.id.account_cover);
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
         * Record from the most recent setData call; openbook reads it, so a tap acts on the row as
         * currently shown.
         */
        JSONObject jsn;
        public void setData(JSONObject jsn){

            this.jsn = jsn;

            LinearLayout account_location = vue.findViewById(R.id.account_location);


            cover.setOnClickListener(v -> openbook());
            prf.setOnClickListener(v -> openbook());
            ipost.setOnClickListener(v -> openbook());
            nom.setOnClickListener(v -> openbook());

            // Each getString throws when its key is missing, so one absent field skips the rest of
            // the bind and falls to the catch below, leaving later views as an earlier bind set
            // them.
            try{
                nom.setText(jsn.getString("nom"));
                ipost.setText(jsn.getString("ipost"));
                pays.setText(jsn.getString("pays"));
                ville.setText(jsn.getString("ville"));
                // Visibility is reset to VISIBLE first because holders are recycled and a previous
                // record may have hidden these views.
                account_location.setVisibility(View.VISIBLE);
                ville.setVisibility(View.VISIBLE);

                // Location fallback: with pays empty and pays_location "Paris" the row shows
                // Paris; with both empty the whole location row is hidden.
                if(jsn.getString("pays").equals("")){
                    pays.setText(jsn.getString("pays_location"));
                    if(jsn.getString("pays_location").equals("")) {
                        account_location.setVisibility(View.GONE);
                    }

                }



                if(jsn.getString("ville").equals("")) ville.setVisibility(View.GONE);




                inconnect.setText(jsn.getString("insuivre") + "  connecter");





                // A cover not starting with https is treated as a relative path and gets the media
                // base URL prepended, so "a/b.jpg" becomes that base plus "a/b.jpg". A missing or
                // empty cover shows the ecom drawable instead.
                if(jsn.has("cover") && !jsn.getString("cover").equals("")) {
                    String c = jsn.getString("cover");
                    if(!c.startsWith("https")) { c = "https://media.example/" + c;};
                    new ImageGen(vue.getContext(), cover, c, db);


                } else cover.setImageResource(R.drawable.ecom);






                badge.setVisibility(View.VISIBLE);
                // Only the exact string "0" hides the badge; any other value keeps it shown, and a
                // missing key ends the bind through the catch.
                if (jsn.getString("certifier").equals("0")) badge.setVisibility(View.GONE);


                Button sub_follow_btn = vue.findViewById(R.id.sub_follow_btn);

                ProgressBar sub_follow_progress = vue.findViewById(R.id.progressBar5);

                LinearLayout btn_follow = vue.findViewById(R.id.btn_action_follow);

                // The follow helper is given this row's progress bar, button, layout and account
                // ipost on each bind, so a recycled holder follows the newly bound account.
                followResult.setMarketResponse(sub_follow_progress, sub_follow_btn);
                followResult.setData(jsn.getString("ipost"), "0");
                followResult.setLayout(btn_follow);


                // The profile picture is loaded only when the key exists; there is no else branch
                // resetting the image view.
                if(jsn.has("profil")) {

                    String c = jsn.getString("profil");
                    if(!c.startsWith("https")) { c = "https://media.example/" + c;};
                    new ImageGen(vue.getContext(), prf, c, db);

                }





                // The button is swapped for the progress bar before the request starts. The
                // request reads ipost from the record captured by this closure.
                sub_follow_btn.setOnClickListener(v -> {
                    try {
                        sub_follow_progress.setVisibility(View.VISIBLE);
                        sub_follow_btn.setVisibility(View.GONE);

                        accountApi.follow_contact(vue.getContext(), db.getConfig(), followResult,jsn.getString("ipost"), "0");
                    } catch (JSONException ignored) {}




                });




            } catch (Exception e) {

                Log.d("inid",e.toString());
            }


        }

        public void openbook() {

            try {

                Intent intent = null;

                // The mere presence of isboutique, whatever its value, opens the shop page
                // activity page_ec; otherwise page opens. Both get the account ipost as the
                // "ipost" extra.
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
