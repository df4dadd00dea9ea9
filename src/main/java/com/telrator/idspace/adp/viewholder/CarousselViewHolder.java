package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructCaroussel_1;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.setter.return_follow;

import org.json.JSONObject;

/**
 * Row holder for carousel posts. The carousel is rebuilt from each JSON bound to this holder.
 */
public class CarousselViewHolder extends RecyclerView.ViewHolder{


    View vue;
    WindowManager windowManager;
    Context context;
    DatabaseManager db;
    return_follow rtn;
    int isNormal=0;
    GivData givData;
    StructCaroussel_1 structCaroussel;
    JSONObject jsn;
    public CarousselViewHolder(View view, Context context, DatabaseManager db) {
        super(view);

        this.context=context;
        this.db=db;
        this.vue=view;
        // The view's context must be an Activity, otherwise this cast throws ClassCastException.
        windowManager = ((Activity)view.getContext()).getWindowManager();

        rtn=new return_follow(context,db);
        this.givData=new GivData(context,vue,db);


    }


    public void setData(JSONObject jsnt,int is_selft) {
        this.isNormal=is_selft;
        this.givData.setDatat(jsnt);
        this.jsn=jsnt;
        this.structCaroussel=null;

        setCarousel_1();
    }

    private void setCarousel_1() {

        // Each setData call refreshes givData and jsn and resets structCaroussel,
        // so the carousel is rebuilt for the bound post.
        if(this.structCaroussel==null){
            this.structCaroussel=new StructCaroussel_1(context,db);
            this.structCaroussel.setCarousel_1(vue,this.jsn,isNormal);

        }

    }

}
