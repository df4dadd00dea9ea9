/*
 * Queues form POSTs that fetch posts, pages and watch data or record a watch view, and routes each
 * reply to a callback object chosen by the caller. Each of the eight methods builds a Volley
 * StringRequest with the single-attempt 120 s policy, adds it to MySingleton's queue and returns
 * at once. The body starts with the five session fields from par, followed by per-call extras such
 * as ip, type, cursor or ckey, and a failure while filling it is swallowed, so the request is
 * still sent. Replies go to restruct, or to out if restruct throws. Failures go to structerror,
 * and connection-type failures also call MySingleton.error with the last index of its requestList.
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
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.frag.nav.Frag_Explore;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.page.page_watch;
import com.telrator.idspace.setter.setView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps only the retry settings read by every method; beyond the callbacks, the only shared state
 * the methods touch is MySingleton's queue and requestList.
 */
public class getUc {
    /**
     * Same 120 s start as getStatut. With no retries, backoffMultiplier never applies.
     */
    int timeout = 120000;
    /**
     * No retries means one attempt, so a POST is never re-sent. The worst case before the error
     * listener runs is 120 s.
     */
    int maxRetries = 0;
    float backoffMultiplier  = 1f;


    /**
     * Asks getipostdata.php for the data behind ip and hands the raw reply to page.recapdata;
     * getIpostDataEc and getIpostDataWatch hit the same endpoint with the same six fields and
     * differ only in the callback type.
     */
    public void getIpostData(Context context, final JSONObject par, final page.recapdata statut, final String ip){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/get/getipostdata.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // No parsing happens here, so a malformed reply is handled by restruct itself
                    // and, if restruct throws, by out.
                    statut.restruct( response);
                } catch (Exception e){
                    // Catches any exception from restruct, so out may follow a restruct that has
                    // already started; out receives neither the reply nor the exception.
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // structerror runs first for every error type, before the connection check below.
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                // In Volley, NoConnectionError extends NetworkError, so the last test already
                // covers the middle one, while TimeoutError is its own branch. HTTP error statuses
                // such as ServerError or AuthFailureError take the else branch.
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    // cc is the last index of requestList at the moment this error is delivered,
                    // not an index looked up for this request: with three tracked requests cc is
                    // 2, and with an empty list it is -1, which is still passed to error.
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    // Only cc is passed on; the VolleyError itself goes no further than
                    // structerror and the log.
                    MySingleton.getInstance(context).error(cc);
                } else {
                    // getMessage was already logged above, so a server failure writes two log
                    // lines with the same message text.
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                // No exception leaves this block. If par lacks a key, getString throws, the
                // remaining puts are skipped, and the partial map is still returned and sent. With
                // serie missing, for example, only key and session go out, and ip is dropped as
                // well because it is put after the par fields.
                try {
                    // As in getStatut, session_serie and session_timbre go out under the form
                    // names key and session.
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    MyData.put("ip", ip);
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
    /**
     * Requests one page of posts for ip from getipoststruct.php, with cursor and type choosing the
     * page and kind, and passes the raw reply to page.recappost.
     */
    public void getIpostPub(Context context, final JSONObject par, final page.recappost statut, final String ip, final int cursor, final String type){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getipoststruct.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only the reply text is passed; cursor and type are not handed back with it.
                    statut.restruct( response);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    MyData.put("ip", ip);
                    MyData.put("type", type);
                   // cursor is sent as its decimal text, so 20 becomes "20" and a negative value
                   // such as -1 is sent as "-1".
                   MyData.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }


    /**
     * Same request and body as getIpostData; only the callback type, page_ec.recapdata, differs.
     */
    public void getIpostDataEc(Context context, final JSONObject par, final page_ec.recapdata statut, final String ip){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/get/getipostdata.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.restruct( response);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    MyData.put("ip", ip);
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
    /**
     * Same request and body as getIpostData, reporting to page_watch.recapdata.
     */
    public void getIpostDataWatch(Context context, final JSONObject par, final page_watch.recapdata statut, final String ip){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/get/getipostdata.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.restruct( response);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    MyData.put("ip", ip);
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
    /**
     * Paged like getIpostPub with the same eight form fields, but against getipostwatch.php and
     * with the page_watch.recappost callback.
     */
    public void getIpostWatch(Context context, final JSONObject par, final page_watch.recappost statut, final String ip, final int cursor, final String type){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getipostwatch.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.restruct( response);
                } catch (Exception e){
                    statut.out();
                }
          }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    MyData.put("ip", ip);
                    MyData.put("type", type);
                    // type and cursor come after ip, so a missing par field drops all three from
                    // the body.
                    MyData.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }

    /**
     * Posts a watch view for key to setwatchview.php; key is sent as ckey and is also passed back
     * to restruct together with the reply.
     */
    public void setWatchView(Context context, final JSONObject par, final setView.recappost statut, final String key){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/set/setwatchview.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // key here is the method argument captured at call time, not a value read from
                    // the reply.
                    statut.restruct( response, key);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    // ckey is filled from the key argument; the form name key already carries
                    // session_serie from par.
                    MyData.put("ckey", key);
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }

    /**
     * Fetches one page from getpage.php for Frag_Explore.recup; type is sent as select and is also
     * handed to both restruct and structerror, so the callback gets the selector with either
     * outcome.
     */
    public void getPage(Context context, final JSONObject par, final Frag_Explore.recup statut, final int cursor, final String type){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getpage.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // type is the String captured at call time, so this reply carries the selector
                    // it was requested with even if the caller later asks for a different one.
                    statut.restruct( response,type);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // This is the only structerror call in the class that takes a second argument; out
                // gets no type, so an exception in restruct reaches out without it.
                statut.structerror(error,type);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    // The form name is select here, not type as in getIpostPub and getIpostWatch.
                    MyData.put("select", type);
                    MyData.put("cursor", String.valueOf(cursor));
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
    /**
     * Loads a single post by key from getkeypost.php, sending key as ckey and passing the raw
     * reply to OpenPost.recup; unlike setWatchView, key is not handed back to restruct.
     */
    public void getKeyPost(Context context, final JSONObject par, final OpenPost.recup statut, final String key){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getkeypost.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.restruct( response);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
                if (error instanceof TimeoutError || error instanceof NoConnectionError ||error instanceof NetworkError ) {
                    int cc = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : "+cc);
                    MySingleton.getInstance(context).error(cc);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                    // Put last, so any missing par field also leaves ckey out of the body.
                    MyData.put("ckey", key);
                } catch (Exception e) {
                }                return MyData;
            }
        };

        //Temps du Volley
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier));

        //Launcher
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);

    }
}
