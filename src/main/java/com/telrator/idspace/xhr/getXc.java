/*
 * Sends four paged POST requests through Volley, one per fixed endpoint, and hands each outcome to
 * a callback object the caller supplies. Every request carries five session fields read from a
 * JSONObject, plus a cursor. Each method builds a StringRequest whose getParams fills the form
 * body, gives it a single-attempt retry policy from the three shared fields, and queues it on
 * MySingleton's shared queue. On success the callback's restruct gets the response text, and out
 * runs if restruct throws. On any failure structerror runs, and timeouts or network failures also
 * call MySingleton's error with an index taken from its requestList.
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
import com.telrator.idspace.frag.market.market_explore;
import com.telrator.idspace.frag.market.market_post;
import com.telrator.idspace.frag.market.market_produit;
import com.telrator.idspace.menu_top.notification;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class getXc {
    /**
     * 120000 ms is two minutes. Every request built here gets this as the socket timeout of its
     * only attempt.
     */
    int timeout = 120000;
    /**
     * No retries means a single attempt. The error listener runs after at most one timeout, and
     * the POST body is sent only once.
     */
    int maxRetries = 0;
    /**
     * Backoff only scales the timeout between retries, so with maxRetries at zero this value never
     * comes into play.
     */
    float backoffMultiplier = 1f;

    /**
     * Unlike the three market methods, restruct here gets only the response text. req_cursor goes
     * no further than the cursor field of the POST body.
     */
    public void getNotification(Context context, JSONObject par, notification.recv_data statut, int req_cursor) {
        String url = " https://app.example/data/actu/api/get/getnotification.php";

        // Volley delivers the raw body as a String to the first listener and any failure to the
        // second. It never calls both for one request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any exception restruct throws, for example while parsing the text,
                            // is caught here and turned into a call to out. It does not escape
                            // into Volley's delivery code.
                            statut.restruct(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // structerror runs first and for every VolleyError type, so the caller hears of
                // the failure even when the branch below only logs.
                statut.structerror(error);

                Log.e("VolleyError", "Erreur : " + error.getMessage());

                // Only timeouts, lost connections and other network-level failures reach
                // MySingleton.error. An error status from the server only produces the log line in
                // the else branch.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    // Problème de connexion
                    int in = MySingleton.getInstance(context).requestList.size() -1;
                    Log.e("VolleyError", "Erreur connexion : " + in);
                    // in comes from the size of MySingleton's requestList when the error arrives,
                    // not from this request. Three entries give 2, and an empty list gives -1.
                    MySingleton.getInstance(context).error(in);

                } else {
                    // Erreur serveur
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                }

            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the form body. The keys go in one by one. If
                // par lacks one, getString throws, the catch ends the filling, and the body holds
                // only what came before: a missing serie leaves just key and session.
                Map<String, String> map = new HashMap<>();
                try {
                    // The field names sent differ from par's names: session_serie goes out as key
                    // and session_timbre as session.
                    map.put("key", par.getString("session_serie"));
                    map.put("session", par.getString("session_timbre"));
                    map.put("serie", par.getString("serie"));
                    map.put("timbre", par.getString("timbre"));
                    map.put("directive", par.getString("directive"));

                    // The cursor goes out as decimal text, so 20 becomes "20". It is put last, so
                    // it is left out whenever any par field is missing.
                    map.put("cursor",String.valueOf(req_cursor));
                }catch (Exception e)
                {

                }
                return map;
            }
        };

        // The policy is set before the request is queued, so the first and only attempt already
        // runs with the two-minute timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout, // Timeout en millisecondes
                maxRetries, // Nombre de tentatives
                backoffMultiplier));
        // Ajoute la requête à la file d'attente
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
    /**
     * Same flow as getNotification, except that restruct also receives req_cursor. The callback
     * thus gets back the cursor this request was sent with.
     */
    public void getEcPost(Context context, JSONObject par, market_post.req_ec_post statut, int req_cursor) {
        String url = " https://app.example/data/actu/api/get/get_ec_post.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The listener captures req_cursor as it was at call time, because
                            // Java only lets an anonymous class read effectively final locals.
                            statut.restruct(response,req_cursor);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);

                Log.e("VolleyError", "Erreur : " + error.getMessage());

                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    // Problème de connexion
                    int in = MySingleton.getInstance(context).requestList.size() -1;
                    Log.e("VolleyError", "Erreur connexion : " + in);
                    MySingleton.getInstance(context).error(in);

                } else {
                    // Erreur serveur
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                try {
                    map.put("key", par.getString("session_serie"));
                    map.put("session", par.getString("session_timbre"));
                    map.put("serie", par.getString("serie"));
                    map.put("timbre", par.getString("timbre"));
                    map.put("directive", par.getString("directive"));

                    map.put("cursor",String.valueOf(req_cursor));
                }catch (Exception e)
                {

                }
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout, // Timeout en millisecondes
                maxRetries, // Nombre de tentatives
                backoffMultiplier));
        // Ajoute la requête à la file d'attente
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Identical to getEcPost apart from the endpoint and a callback type declared in
     * market_produit.
     */
    public void getEcProduit(Context context, JSONObject par, market_produit.req_ec_post statut, int req_cursor) {
        String url = " https://app.example/data/actu/api/get/get_ec_produit.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The callback is handed the cursor next to the text, matching the
                            // cursor field in the body this request sent.
                            statut.restruct(response,req_cursor);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);

                Log.e("VolleyError", "Erreur : " + error.getMessage());

                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    // Problème de connexion
                    int in = MySingleton.getInstance(context).requestList.size() -1;
                    Log.e("VolleyError", "Erreur connexion : " + in);
                    MySingleton.getInstance(context).error(in);

                } else {
                    // Erreur serveur
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                try {
                    map.put("key", par.getString("session_serie"));
                    map.put("session", par.getString("session_timbre"));
                    map.put("serie", par.getString("serie"));
                    map.put("timbre", par.getString("timbre"));
                    map.put("directive", par.getString("directive"));

                    map.put("cursor",String.valueOf(req_cursor));
                }catch (Exception e)
                {

                }
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout, // Timeout en millisecondes
                maxRetries, // Nombre de tentatives
                backoffMultiplier));
        // Ajoute la requête à la file d'attente
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
    /**
     * Identical to getEcPost apart from the endpoint and a callback type declared in
     * market_explore.
     */
    public void getEcBoutique(Context context, JSONObject par, market_explore.req_ec_post statut, int req_cursor) {
        String url = " https://app.example/data/actu/api/get/get_ec_boutique.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.restruct(response,req_cursor);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);

                Log.e("VolleyError", "Erreur : " + error.getMessage());

                // Same split as the other methods: network-level failures notify MySingleton,
                // while server errors are only logged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    // Problème de connexion
                    int in = MySingleton.getInstance(context).requestList.size() -1;
                    Log.e("VolleyError", "Erreur connexion : " + in);
                    MySingleton.getInstance(context).error(in);

                } else {
                    // Erreur serveur
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());

                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                try {
                    // Same five-field session prefix as every request in this class. A missing par
                    // field cuts the body short at that point.
                    map.put("key", par.getString("session_serie"));
                    map.put("session", par.getString("session_timbre"));
                    map.put("serie", par.getString("serie"));
                    map.put("timbre", par.getString("timbre"));
                    map.put("directive", par.getString("directive"));

                    map.put("cursor",String.valueOf(req_cursor));
                }catch (Exception e)
                {

                }
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout, // Timeout en millisecondes
                maxRetries, // Nombre de tentatives
                backoffMultiplier));
        // Ajoute la requête à la file d'attente
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

}
