/*
 * Runs search queries against two POST endpoints through the shared MySingleton queue, with the
 * same request shape and error handling as getAb. Each method sends the five session fields from
 * pack plus type, search text and cursor, and gives the raw reply to st.restruct, falling back to
 * st.out if restruct throws. Volley errors go to st.structerror, and timeouts or network failures
 * are also reported to MySingleton.error with the index of the last entry in requestList.
 */
package com.telrator.idspace.xhr;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrator.idspace.menu_top.search;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class getSh {
    /**
     * Same retry policy as getAb and getId: one attempt of 120 s, without retry.
     */
    int timeout = 120000;
    int maxRetries = 0;
    /**
     * This value has no effect while maxRetries stays 0.
     */
    float backoffMultiplier = 1f;
    public getSh(){

    }
    /**
     * Unlike the paged methods in getAb, cursor is sent in the body but not passed back to
     * restruct, so the callback receives only the reply text.
     */
    public void getSearchPost(Context context,JSONObject pack, search.Xhr st,int cursor ,int type,String search){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/search.post.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            st.restruct(response);
                        } catch (Exception e) {
                            st.out();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        st.structerror(error);
                        Log.e("VolleyError", "Erreur : " + error.getMessage());
                        // Vérification si c'est une erreur de connexion
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // This is the index of the last requestList entry when the error
                            // arrives, or -1 if the list is empty.
                            int s = MySingleton.getInstance(context).requestList.size()-1;
                            Log.e("VolleyError", "Erreur connexion : " + s);
                            MySingleton.getInstance(context).error(s);
                        } else{
                            Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                        }
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                try {
                    params.put("key", pack.getString("session_serie"));
                    params.put("session", pack.getString("session_timbre"));
                    params.put("serie", pack.getString("serie"));
                    params.put("timbre", pack.getString("timbre"));
                    params.put("directive", pack.getString("directive"));
                    // type is sent as decimal text, so 2 becomes "2". search and cursor follow it,
                    // so both are lost when a pack field is missing.
                    params.put("type", String.valueOf(type));
                    params.put("search", search);
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                // The empty catch keeps whatever was added before the failing lookup. For example,
                // with no directive in pack, only key, session, serie and timbre are posted.
                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Takes the same parameters and callback as getSearchPost; only the endpoint differs. A
     * search.Xhr shared by both methods therefore cannot tell from the call which endpoint
     * answered.
     */
    public void getSearchPage(Context context,JSONObject pack, search.Xhr st,int cursor ,int type,String search){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/search.page.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            st.restruct(response);
                        } catch (Exception e) {
                            st.out();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        st.structerror(error);
                        Log.e("VolleyError", "Erreur : " + error.getMessage());
                        // Vérification si c'est une erreur de connexion
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // Same index rule as in getSearchPost.
                            int s = MySingleton.getInstance(context).requestList.size()-1;
                            Log.e("VolleyError", "Erreur connexion : " + s);
                            MySingleton.getInstance(context).error(s);
                        } else{
                            Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                        }
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                try {
                    params.put("key", pack.getString("session_serie"));
                    params.put("session", pack.getString("session_timbre"));
                    params.put("serie", pack.getString("serie"));
                    params.put("timbre", pack.getString("timbre"));
                    params.put("directive", pack.getString("directive"));
                    params.put("type", String.valueOf(type));
                    params.put("search", search);
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }


}
