/*
 * Records a view of a post at most once per key held by the All application object. setXhrView
 * sends the view through getUc only when the key is absent, and recappost adds the key again when
 * the response arrives.
 */
package com.telrator.idspace.setter;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getUc;

public class setView {


    Context context;
    DatabaseManager db;

    recappost watchCallback;


    public getUc uc = new getUc();

    public setView(Context context, DatabaseManager db) {
        this.context = context;
        this.db = db;
        this.watchCallback  = new recappost();
    }

    public void setXhrView(String post) {

        if (!((All) context.getApplicationContext()).getWatch_key(post)) {
            // The key is stored right after sending rather than on success, so a second call made
            // before the reply does not send again.
            uc.setWatchView(context, db.getConfig(), watchCallback, post);
            //update
            ((All) context.getApplicationContext()).AddWatch_key(post);




            Log.d("lancer", "setView");
        }
    }



    public class recappost {
        public void restruct(String response,String post) {
            ((All) context.getApplicationContext()).AddWatch_key(post);
        }

        public void structerror(VolleyError error) {
        }

        public void out() {
        }

    }
}
