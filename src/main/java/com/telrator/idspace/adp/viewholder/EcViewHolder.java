/*
 * Binds a post row through StructEc: setData stores the flag and the JSON and feeds givData, then
 * setSimpleEc reuses a single StructEc to fill the view and wires a tap on img90 that opens
 * PictureVisio with the item's cover.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructEc;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.setter.return_follow;

import org.json.JSONException;
import org.json.JSONObject;

public class EcViewHolder extends RecyclerView.ViewHolder{


    View vue;
    TextView ville,pays;
    WindowManager windowManager;
    int islect=0;
    int position=0;
    Context context;
    DatabaseManager db;
    return_follow rtn;
    int isNormal=0;
    GivData givData;
    StructEc structEc;
    JSONObject jsn;
    public EcViewHolder(View view, Context context, DatabaseManager db) {
        super(view);

        this.context=context;
        this.db=db;
        this.vue=view;
        windowManager = ((Activity)view.getContext()).getWindowManager();

        rtn=new return_follow(context,db);
        this.givData=new GivData(context,vue,db);


    }


    public void setData(JSONObject jsnt,int is_selft) {
        this.isNormal=is_selft;
        this.givData.setDatat(jsnt);
        this.jsn=jsnt;

        setSimpleEc();
    }

    /**
     * StructEc is built once per holder; each bind fills the row and its cover tap from the item
     * bound. Any failure, such as a missing "cover" key, is logged and leaves the row partly filled.
     */
    private void setSimpleEc() {
        try {
            if(this.structEc ==null){
                this.structEc =new StructEc(context,db);
            }
            this.structEc.setSimpleEc(vue,this.jsn,windowManager);
            image_to_visio("cover");

        }catch (Exception e){
            Log.d("inid",e.toString());
        }

    }

    /**
     * Reads the image URL under key and registers the tap on img90; a missing key throws
     * JSONException before any listener is set, so a listener set earlier stays in place.
     */
    private void image_to_visio(String key) throws JSONException {
        final String[] img_url = {jsn.getString(key)};
        if (!img_url[0].startsWith("https")) {

            img_url[0] = "https://media.example/" + img_url[0];
        }

        vue.findViewById(R.id.img90).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(vue.getContext(), PictureVisio.class);
                // The viewer receives the second entry of the array that db.getFile returns for
                // the URL; a null result or a shorter array throws and is only logged, so the tap
                // does nothing.
                intent.putExtra("image", db.getFile(img_url[0])[1]);
                vue.getContext().startActivity(intent);
            }catch (Exception e){
                Log.d("edrf", e.toString());

            }

        });
    }



}
