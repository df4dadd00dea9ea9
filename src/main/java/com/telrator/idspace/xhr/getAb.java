/*
 * Sends requests to a set of POST endpoints through Volley, one public method per endpoint, all
 * built the same way. Each method wraps its arguments in a StringRequest whose getParams copies
 * five session fields from pack plus the method's own extras, applies the shared one-attempt retry
 * policy, and adds the request to the MySingleton queue. The reply goes to the callback st:
 * restruct on success, out when parsing or restruct throws, and structerror on a Volley error.
 * Every method except logecdata also reports timeouts and network failures to MySingleton.error,
 * passing the index of the last entry in its requestList.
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
import com.telrator.idspace.AppXhr;
import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.frag.watch.watch_actu;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.setter.setLike;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state; the three fields below only configure retries, and each method
 * builds and queues its own request.
 */
public class getAb {
    /**
     * These values are shared by every request in this class. No request is retried, so a POST
     * such as a repost or a like is sent once, and the error listener runs after at most one
     * 120 s timeout.
     */
    int timeout = 120000;
    int maxRetries = 0;
    /**
     * Volley uses this only to grow the timeout from one retry to the next, so with maxRetries at
     * 0 it has no effect.
     */
    float backoffMultiplier = 1f;
    /**
     * Holds nothing, so one instance can issue any number of requests in any order.
     */
    public getAb(){

    }
    /**
     * Posts the five session fields plus type, taken from directive_token, and cursor. The reply
     * must be a JSON array, which is handed to st.restruct already parsed; the other methods here
     * pass the raw string.
     */
    public void getWatchActu(Context context,JSONObject pack,watch_actu.parsewatch st,int cursor ,String directive_token){

        // The request is only built here. Volley calls getParams later, when it builds the body,
        // so the contents of pack are read at send time, and changes made to pack after this call
        // but before sending end up in the body.
        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/getwatchactu.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not a JSON array (an object, an error page or empty
                            // text) throws here and goes to st.out(); restruct is then not called.
                            JSONArray json = new JSONArray(response);
                            // Exceptions thrown inside restruct land in the same catch, so out()
                            // can follow a partly finished restruct.
                            st.restruct(json);
                        } catch (Exception e) {
                            st.out();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // structerror runs first for every Volley error, before the split between
                        // connection and server errors below.
                        st.structerror(error);
                        Log.e("VolleyError", "Erreur : " + error.getMessage());
                        // Vérification si c'est une erreur de connexion
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // In Volley, NoConnectionError is a subclass of NetworkError, so this
                            // branch takes timeouts and every network-level failure, while an
                            // error status from the server goes to the else branch. s is the index
                            // of the last entry in the singleton's requestList when the error is
                            // delivered, and is -1 when the list is empty.
                            int s = MySingleton.getInstance(context).requestList.size()-1;
                            Log.e("VolleyError", "Erreur connexion : " + s);
                            // Only that index is passed to error; the failed request object itself
                            // is not.
                            MySingleton.getInstance(context).error(s);
                        } else{
                            Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                        }
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                // A fresh map is built on every call. Each pack value comes from getString, which
                // throws JSONException when the key is missing.
                Map<String,String> params = new HashMap<String,String>();
                try {
                    // The keys sent differ from the names in pack: session_serie is sent as key
                    // and session_timbre as session.
                    params.put("key", pack.getString("session_serie"));
                    params.put("session", pack.getString("session_timbre"));
                    params.put("serie", pack.getString("serie"));
                    params.put("timbre", pack.getString("timbre"));
                    params.put("directive", pack.getString("directive"));
                    params.put("type", directive_token);
                    // cursor is sent as decimal text, so 20 becomes "20".
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                // Because the catch is empty, a missing field truncates the body instead of
                // failing the call. For example, if pack lacks timbre, the map holds only key,
                // session and serie, and directive, type and cursor are dropped because they come
                // later.
                return params;
            }
        };
        // The policy is set before queuing, so the first and only attempt already uses the 120 s
        // timeout.
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        // The method returns as soon as the request is queued; its result reaches the caller only
        // through st.
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Posts only the five session fields, with no cursor, and hands the raw reply to st.restruct.
     * Its error listener only calls structerror and logs, so a connection failure here never
     * reaches MySingleton.error.
     */
    public void logecdata(Context context,JSONObject pack,AppXhr.req_ec_data st){

        // Same body shape as the other methods, but getParams adds nothing beyond the session
        // fields.
        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/get_ec_data.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response string is passed unparsed, so out() runs only if
                            // restruct itself throws.
                            st.restruct(response);
                        } catch (Exception e) {
                            st.out();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No connection check follows, unlike the other error listeners in this
                        // class.
                        st.structerror(error);
                        Log.e("VolleyError", "Erreur : " + error.getMessage());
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

                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Sends the five session fields plus cursor. The same cursor is passed back to restruct with
     * the raw reply, so the callback receives exactly the value that was sent.
     */
    public void getEcProduit(Context context,JSONObject pack,AppXhr.req_ec_produit st,int cursor){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/get_ec_produit.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // cursor is the captured argument, so it matches the value written
                            // into the body.
                            st.restruct(response,cursor);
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

                        // Timeouts and network failures are reported to the singleton as well; any
                        // other error is only logged.
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // The index comes from the list size when the error is delivered, not
                            // when this request was queued.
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
                    // cursor is written last, so it is dropped whenever any pack lookup above it
                    // fails.
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Same as getEcProduit except for the endpoint and the callback type: session fields plus
     * cursor, with the raw reply and cursor passed to restruct.
     */
    public void getEcPost(Context context,JSONObject pack,AppXhr.req_ec_post st,int cursor){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/get_ec_post.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            st.restruct(response,cursor);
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

                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // An empty requestList yields -1 here.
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
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Same as getEcProduit except for the endpoint and the callback type.
     */
    public void getEcBoutique(Context context,JSONObject pack,AppXhr.req_ec_boutique st,int cursor){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/get_ec_boutique.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            st.restruct(response,cursor);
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

                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // Same index rule as the other methods: the last requestList entry at
                            // delivery time.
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
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Sends the five session fields plus cursor and passes the raw reply and cursor to
     * st.restruct. It is the only method here that logs both the full response and the getParams
     * exception.
     */
    public void getPostActu(Context context,JSONObject pack,Frag_Actu.Actu st,int cursor ){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/getstruct.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The whole body is logged at debug level before restruct runs, so it
                            // appears even when restruct then throws.
                            Log.d("voldf",response);
                            st.restruct(response,cursor);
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
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // Connection failures are reported with the same last-index rule as
                            // the other methods.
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
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {
                    // Unlike the other getParams, a missing pack field is logged here, although
                    // the partial map is still returned.
                    Log.d("vold",e.toString());

                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Adds ckey and type after the session fields and before cursor; restruct receives the raw
     * reply and cursor.
     */
    public void getCommentData(Context context,JSONObject pack,getCommentData.struct st,int cursor, String ckey, String type){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/get/getcomment.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            st.restruct(response,cursor);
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
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // A value of -1 results when requestList is empty at delivery time.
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
                    // ckey and type come straight from the arguments and cannot throw, but they
                    // are still skipped when any pack lookup above fails.
                    params.put("ckey", ckey);
                    params.put("type", type);
                    params.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Sends the session fields plus ckey and passes the raw reply to st.restruct, with no cursor.
     * With maxRetries at 0 the POST is sent only once, and a timeout reports an error without
     * showing whether the server received the request.
     */
    public void repost_post(Context context,JSONObject pack,getPostOPtion.struct st,String ckey){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/set/reposte_post.php",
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

                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // This error path is the same as in the paged methods.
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
                    // ckey is sent only when all five pack lookups succeed.
                    params.put("ckey", ckey);
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Same shape as repost_post: session fields plus ckey, and the raw reply goes to restruct.
     * Only the endpoint and the callback type differ.
     */
    public void setLikePost(Context context,JSONObject pack,setLike.struct st,String ckey){

        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/set/setlike.php",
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

                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

                            // Only connection-type failures reach the singleton; a server error
                            // status is only logged.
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
                    params.put("ckey", ckey);
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);

    }
    /**
     * Sends the session fields plus ip_w and ip_sel and hands the raw reply to st.restruct. st is
     * a return_follow rather than a nested struct type, but it is driven through the same
     * restruct, out and structerror calls.
     */
    public void follow_contact(Context context,JSONObject pack,return_follow st,String ip_w,String ip_sel){
        StringRequest day1 = new StringRequest(Request.Method.POST, " https://space.app.example/data/actu/api/set/setfollow.php",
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

                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError ||
                                error instanceof NetworkError) {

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
                    // Both extras come from the arguments and are sent only when all five pack
                    // lookups succeed.
                    params.put("ip_w", ip_w);
                    params.put("ip_sel", ip_sel);
                } catch (Exception e) {


                }

                return params;
            }
        };
        day1.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(day1);
    }

}
