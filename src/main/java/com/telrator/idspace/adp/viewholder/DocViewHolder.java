/*
 * Binds a document post to its row: setData stores the isNormal flag and the JSON and passes the
 * JSON to givData, then setDoc has one StructDoc, kept for the holder's life, fill the view from
 * that JSON.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructDoc;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.setter.return_follow;

import org.json.JSONObject;

/**
 * Row holder for document posts. StructDoc fills the view on each bind.
 */
public class DocViewHolder extends RecyclerView.ViewHolder{

    View vue;
    WindowManager windowManager;
    Context context;
    DatabaseManager db;
    return_follow rtn;
    int isNormal=0;
    GivData givData;
    StructDoc structDoc;
    JSONObject jsn;
    public DocViewHolder(View view, Context context, DatabaseManager db) {
        super(view);

        this.context=context;
        this.db=db;
        this.vue=view;
        // The view's context is cast to Activity to reach its WindowManager, so the view has to be
        // inflated from an Activity context or construction throws ClassCastException.
        windowManager = ((Activity)view.getContext()).getWindowManager();

        rtn=new return_follow(context,db);
        this.givData=new GivData(context,vue,db);

    }

    public void setData(JSONObject jsnt,int is_selft) {
        this.isNormal=is_selft;
        this.givData.setDatat(jsnt);
        this.jsn=jsnt;

        setDoc();
    }

    private void setDoc() {

        // StructDoc is built on the first bind; every bind fills the document view from jsn.
        if(this.structDoc==null){
            this.structDoc=new StructDoc(context,db);
        }
        this.structDoc.setDoc(vue,this.jsn,isNormal);

    }

}
