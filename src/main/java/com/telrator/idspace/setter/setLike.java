/*
 * Sends a like for a post as soon as setLike is constructed, handing getAb a struct whose handlers
 * ignore every result. setRepost likewise performs a repost at construction through getPostOPtion.
 */
package com.telrator.idspace.setter;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.xhr.getAb;

import org.json.JSONObject;

public class setLike {


    public setLike(Context context, String post, DatabaseManager db) {

        getAb postClient = new getAb();
        postClient.setLikePost(context, db.getConfig(), new struct(), post);

        Log.d("like", "lancer");


    }




    /**
     * The handlers are empty, so a success, an error or a completion of the like request changes
     * nothing on screen.
     */
    public class struct {
        public void restruct(String response) {
        }

        public void structerror(VolleyError error) {
        }

        public void out() {
        }


    }


    public static class setRepost {
        public setRepost(Context context, JSONObject o) {
            getPostOPtion postOption = new getPostOPtion(context, o);

            postOption.action_repost();
            Log.d("like", "lancer");
        }

    }


}
