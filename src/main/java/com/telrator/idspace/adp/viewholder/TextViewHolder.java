/*
 * Binds a text post by passing the row view and JSON object to GivData and StructText, with a
 * guard that stops rebinding once a bind with format key 0 has run.
 */
package com.telrator.idspace.adp.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructText;
import com.telrator.idspace.db.DatabaseManager;

import org.json.JSONObject;

public class TextViewHolder extends RecyclerView.ViewHolder {

   GivData givData;
   StructText structText;
   Context context;
   DatabaseManager db;
    View vue;

    public TextViewHolder(View v, Context context, DatabaseManager db) {
        super(v);
        givData = new GivData(context,v,db);
        this.context = context;
        this.db = db;
        vue =  v;
        structText = new StructText(context,db);

    }
    /**
     * surf becomes 1 only after a bind with formatkey 0, and from then on setData does nothing.
     * With any other formatkey every call rebinds: calls with 2, 2, 0, 1 bind three times.
     * isNormal is updated even when the bind is skipped.
     */
    int surf = 0;
    int isNormal = 0;
    public void setData(JSONObject data, int formatkey) {
        isNormal = formatkey;

        if(surf == 0){
               if(formatkey == 0) {surf=1;}

            givData.setDatat(data);
            structText.settext(vue,data);
        }

    }

}
