/*
 * Binds a link post row: setData stores the flag and the JSON, feeds givData and resets sur when a
 * different JSON object arrives. Then setImage sizes and loads the image with rounded corners,
 * fills title and comment as link-aware text, and for type "link" passes the JSON to the
 * StructLink made once in the constructor. An exception at any step is logged and leaves the rest
 * of the row unfilled.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructLink;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.BitmapGen;
import com.telrator.idspace.moteur.TextLinkifier;
import com.telrator.idspace.setter.return_follow;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkViewHolder extends RecyclerView.ViewHolder {
    ImageView img;
    TextView pb_title,page_time;
    TextView pb_comment;
    WindowManager windowManager;
    BitmapGen bitmapGen;
    TextView ville,pays;
    boolean isSeeking=false;
    int islect=0;
    int position=0;

    /**
     * Set to 1 on the first bind when isNormal is 0, so binding the same post again changes
     * nothing; setData resets it when another post is bound.
     */
    int sur=0;
    View vue;
    DatabaseManager db;
    return_follow rtn;
    int isNormal=0;
    GivData givData;
    StructLink structLink;
    JSONObject jsn;
    List<String> contact_ip;
    public LinkViewHolder(View view, Context context, DatabaseManager db) {
        super(view);

        this.vue=view;
        // Needs a view inflated from an Activity, since the context is cast to reach its
        // WindowManager.
        windowManager = ((Activity)view.getContext()).getWindowManager();

        rtn=new return_follow(context,db);
        this.givData=new GivData(context,vue,db);
        this.db=db;
        bitmapGen=new BitmapGen();
        pb_title=this.vue.findViewById(R.id.post_body_title);
        pb_comment=this.vue.findViewById(R.id.post_body_comment);
        img=this.vue.findViewById(R.id.post_body_img);
        page_time=this.vue.findViewById(R.id.post_head_title_date);

        this.structLink=new StructLink(context,db);

    }


    public void setData(JSONObject jsnt,int is_selft) {
        this.isNormal=is_selft;
        this.givData.setDatat(jsnt);
        // The check compares references, so binding the same JSONObject instance again after a
        // bind with isNormal 0 changes nothing, while an equal but new object refills the row.
        if(jsnt!=this.jsn) sur=0;
        this.jsn=jsnt;

        setImage();
    }

    /**
     * Sets the image height to the width divided by the width/height ratio from the "size" JSON
     * string, using the screen width while the view reports 0: a 1080 px width and a 1200 x 630
     * size give a ratio of about 1.905 and a height of 567.
     */
    private void ratio_apply(JSONObject jsn, ImageView v_imv) throws JSONException {
        if (jsn.has("size")&&!jsn.getString("size").isEmpty()) {
            Log.d("imgratio",",sx.toString()");
            try {
                JSONObject sx = new JSONObject(jsn.getString("size"));
                Log.d("imgratio",sx.toString());
                float ratio_img=(float) sx.getInt("width") / sx.getInt("height");
                int width=v_imv.getWidth();
                if (width<=0){
                    DisplayMetrics display = new DisplayMetrics();
                    this.windowManager.getDefaultDisplay().getMetrics(display);
                    width=display.widthPixels;
                }


                width=(int)(width/ratio_img);

                ViewGroup.LayoutParams params=(ViewGroup.LayoutParams) v_imv.getLayoutParams();
                params.height=width;
                v_imv.setLayoutParams(params);

            }catch (Exception e){
                Log.d("imgratio",e.toString());
            }
        }
    }

    private void setImage() {

        if(sur==0){
            // A nonzero isNormal leaves sur at 0, so those binds fill the row every time.
            if(isNormal!=0){

            }else{
                sur=1;
            }
            try {
                String img_url = jsn.getString("img");
                if(!jsn.getString("img").startsWith("http")){
                    img_url="https://media.example/"+img_url;
                }



                // The height is set before bitmapGen.Open receives the view and the URL, and a
                // rounded rectangle with a 16 px radius then becomes the same view's background.
                ratio_apply(jsn,img);
                image_to_visio("img");
                bitmapGen.Open(vue.getContext(),img,img_url,db);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(16F);
                img.setBackground(gd);

                // Each fill sets visibility both ways and builds a new linkifier, so a reused row
                // needs no separate reset of these views; "/dz" and "/pc" are turned back into "#"
                // and "%".
                String title=jsn.getString("title").replace("/dz","#").replace("/pc","%");
                if(title.isEmpty()){
                    pb_title.setVisibility(View.GONE);
                }else{
                    pb_title.setVisibility(View.VISIBLE);
                    TextLinkifier linkify = new TextLinkifier(pb_title, title, Color.parseColor("#1469EC"));
                }
                String commentaire=jsn.getString("commentaire").replace("/dz","#").replace("/pc","%");
                if(commentaire.isEmpty()){
                    pb_comment.setVisibility(View.GONE);
                }else{
                    pb_comment.setVisibility(View.VISIBLE);
                    pb_comment.setText(commentaire);
                    TextLinkifier linkify = new TextLinkifier(pb_comment, commentaire, Color.parseColor("#1469EC"));
                }
                // Only type "link" reaches StructLink; a missing "type" key throws to the catch
                // below.
                if(jsn.getString("type").equals("link")){
                    setLink(jsn);
                }



            } catch (Exception e) {
                Log.d("ini",e.toString());
            }
        }

    }



    /**
     * Values not starting with "http" get the media host prefix, and errors leave the tap doing
     * nothing.
     */
    private void image_to_visio(String key) throws JSONException {
        final String[] img_url = {jsn.getString(key)};
        if (!img_url[0].startsWith("http")) {

            img_url[0] = "https://media.example/" + img_url[0];
        }

        vue.findViewById(R.id.img90).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(vue.getContext(), PictureVisio.class);
                intent.putExtra("image", db.getFile(img_url[0])[1]);
                vue.getContext().startActivity(intent);
            }catch (Exception e){
                Log.d("edrf", e.toString());

            }

        });
    }



    /**
     * Hands the link block to the StructLink built in the constructor, passing the row view and
     * the post JSON.
     */
    private void setLink(JSONObject data) {
        this.structLink.setlink(vue,data);
    }


}
