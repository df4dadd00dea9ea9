/*
 * Binds a list of JSON status records into item_statut rows; a tap on a row opens StatutPanel with
 * the row's position as the "position" extra. Each row picks a presentation from "color": a value
 * starting with "http" shows text over a background image, any other non-empty value shows text on
 * a rounded color block, and an empty value shows media from "lien" or, for videos, from "cover".
 * Each holder fetches the DatabaseManager from the All application once and passes it to every
 * ImageGen load.
 */
package com.telrator.idspace.adp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.frag.log.StatutPanel;
import com.telrator.idspace.log.ImageGen;

import java.util.List;

import org.json.JSONObject;

public class AdpStatutBar  extends RecyclerView.Adapter<AdpStatutBar.viewholder>{
    //variables
    public List<JSONObject> list;

    /**
     * The list is held by reference, and getItemCount and each bind read it directly.
     */
    public AdpStatutBar(List<JSONObject> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_statut,parent,false);
        return  new viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewholder holder, int position) {
        holder.setData(list.get(position),position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public class viewholder extends RecyclerView.ViewHolder{
        public DatabaseManager db;
        View vue;
        public viewholder(@NonNull View itemView){
            super(itemView);
            vue=itemView;
            // The item view's application context must be All, or the cast throws.
            this.db=((All)vue.getContext().getApplicationContext()).getDb();
        }


        /**
         * Views are looked up on each bind. Any exception after the profile step, such as a
         * missing "nom" or "nbr" or an unparsable color, is logged and stops the bind, leaving
         * later views as the recycled row had them.
         */
        public void setData(JSONObject data, int position){
            TextView nom;
            TextView desc;
            TextView nbr;
            RelativeLayout layoutBack;
            ImageView backImage;
            ImageView image;
            RelativeLayout img_content;
            LinearLayout backLinearLayout;

            nom=vue.findViewById(R.id.statut_nom);
            desc=vue.findViewById(R.id.text_content);
            nbr=vue.findViewById(R.id.statut_nbr);
            layoutBack=vue.findViewById(R.id.statut_content);
            image=vue.findViewById(R.id.statut_img);
            backImage=vue.findViewById(R.id.statut_img_prf);
            img_content=vue.findViewById(R.id.statut_img_content);
            backLinearLayout=vue.findViewById(R.id.statut_content_block);

            // position is captured at bind time, so the extra is the index this row had when it
            // was last bound.
            vue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i =new Intent(vue.getContext(), StatutPanel.class);
                    i.putExtra("position",position);
                    vue.getContext().startActivity(i);
                }
            });


            try{
                // A profile picture loads only for a non-empty "profil". Errors here are
                // swallowed, so the text fields are still bound.
                if(data.has("profil") && !data.getString("profil").isEmpty()){
                    new ImageGen(vue.getContext(),backImage,data.getString("profil"),db);
                }

            }catch (Exception e){

            }

            try {

                nom.setText(data.getString("nom"));
                nbr.setText(data.getString("nbr"));
                // A non-empty "color" selects one of the text presentations; an empty one falls to
                // the media branch below.
                if(!data.getString("color").equals("") && data.has("color")){
                    if(data.has("color") && data.getString("color").startsWith("http")){
                        Log.d("text-s","st");
                        ImageView img;

                        img = vue.findViewById(R.id.image_text_back);

                        img_content.setVisibility(View.GONE);
                        layoutBack.setVisibility(View.VISIBLE);
                        backLinearLayout.setBackground(null);
                        vue.findViewById(R.id.bsack).setVisibility(View.VISIBLE);

                        // Each "/dz" in the value is replaced by "#" before loading, so a value
                        // ending in "/dzabc" ends in "#abc".
                        String url=data.getString("color").replace("/dz","#");
                        new ImageGen(vue.getContext(),img,url,db);


                        desc.setText(data.getString("commentaire"));
                    }else {
                        img_content.setVisibility(View.GONE);
                        layoutBack.setVisibility(View.VISIBLE);
                        vue.findViewById(R.id.bsack).setVisibility(View.GONE);

                        // The drawable gives the block rounded corners and replaces the plain
                        // background color set just before it. An invalid color string throws
                        // IllegalArgumentException, which is caught and logged below.
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setShape(GradientDrawable.RECTANGLE);
                        drawable.setColor(Color.parseColor(data.getString("color")));
                        drawable.setCornerRadius(16);
                        backLinearLayout.setBackgroundColor(Color.parseColor(data.getString("color")));
                        backLinearLayout.setBackground(drawable);

                        desc.setText(data.getString("commentaire"));
                    }
                }else {
                    img_content.setVisibility(View.VISIBLE);
                    layoutBack.setVisibility(View.GONE);
                    // Videos show their "cover" image and the video marker. A missing or empty
                    // cover leaves the image view unchanged.
                    if(data.has("type") && data.getString("type").equals("video")){
                        String imgurl="";
                        if(data.has("cover") && !data.getString("cover").isEmpty()){
                            imgurl=data.getString("cover");
                            String baseurl="https://portal.example/";
                            // Whether the base prefix is added depends on "lien" starting with
                            // "https", not on the cover value.
                            if(!data.getString("lien").startsWith("https")){
                                imgurl=baseurl+imgurl;
                            }

                            new ImageGen(vue.getContext(),image,imgurl,db);
                        }
                        vue.findViewById(R.id.type_video).setVisibility(View.VISIBLE);
                    }else{
                        vue.findViewById(R.id.type_video).setVisibility(View.GONE);
                        // Non-video media load from "lien", prefixed with the base address when it
                        // does not start with "https", so "img/a.jpg" becomes the base followed by
                        // "img/a.jpg".
                        String imgurl=data.getString("lien");
                        String baseurl="https://portal.example/";
                        if(!data.getString("lien").startsWith("https")){
                            imgurl=baseurl+imgurl;
                        }

                        new ImageGen(vue.getContext(),image,imgurl,db);

                    }

                }
            }catch (Exception e){Log.d("rl",e.toString());}
        }
    }
}
