/*
 * Sends form POSTs for status and contact data and routes each outcome to a callback object passed
 * in by the caller. Every method builds a Volley StringRequest, gives it the class's
 * single-attempt retry policy, and adds it to MySingleton's queue, returning before any network
 * work happens. The body is built later from five fields of par. The reply comes back through
 * restruct on success, through out if parsing or restruct throws, or through structerror on a
 * Volley failure. logApp and logContact parse the body as a JSON array first, while logStatutdata
 * passes the raw text on.
 */
package com.telrator.idspace.xhr;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrator.idspace.frag.nav.Frag_Home;
import com.telrator.idspace.menu_top.contact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state, only the three retry settings read as each request is built, so one
 * instance can issue several requests at once.
 */
public class getStatut {
    /**
     * Socket timeout in ms, as in getAb.
     */
    int timeout = 120000;
    /**
     * No request is retried, so a POST is sent once, and the error listener runs after at most
     * one 120 s timeout.
     */
    int maxRetries = 0;
    /**
     * Scales the timeout between attempts; with maxRetries at 0 there is no second attempt, so
     * this value has no effect.
     */
    float backoffMultiplier  = 1f;

    /**
     * The callback gets restruct or out when a reply arrives and structerror on a failure. The
     * call itself does not throw for missing par fields, because par is only read once Volley
     * builds the body; those show up later through structerror.
     */
    public void logApp(Context context, final JSONObject par, final Frag_Home.structstatut statut){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getstatut.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only a top-level JSON array parses; a JSON object or a plain-text reply
                    // throws JSONException here and goes to out.
                    JSONArray resp = new JSONArray(response);
                    statut.restruct(resp);
                } catch (Exception e){
                   // Catching Exception also covers failures thrown inside restruct, so out can
                   // run after restruct has already started.
                   statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // structerror runs before the log line; getMessage can be null, and the log then
                // reads "Erreur : null".
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // par names differ from the form names: session_serie is sent as key and
                // session_timbre as session, while serie, timbre and directive keep their names.
                Map<String, String> MyData = new HashMap<String, String>();
                try {
                    // getParams runs when Volley builds the body, not when the request is created.
                    // getString throws on a missing key, which fails the request so that it ends
                    // in the error listener.
                    MyData.put("key", par.getString("session_serie")); //Add the data you'd like to send to the server.
                    MyData.put("session", par.getString("session_timbre"));
                    MyData.put("serie",par.getString("serie"));
                    MyData.put("timbre", par.getString("timbre"));
                    MyData.put("directive", par.getString("directive"));
                } catch (Exception e) {
                    // The JSONException naming the missing key is kept as the cause of this
                    // RuntimeException.
                    throw new RuntimeException(e);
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
     * Same flow as logApp against the contact endpoint, with type added to the body; type is
     * captured at call time and sent as given.
     */
    public void logContact(Context context, final JSONObject par, final contact.structcontact statut, final String type){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/getcontact.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray resp = new JSONArray(response);
                    statut.restruct(resp);
                } catch (Exception e){
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                statut.structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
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
                    // Put last; a missing earlier par key fails the request before this line.
                    MyData.put("type", type);
                } catch (Exception e) {
                    // Same wrapping as in logApp, so a missing session field ends the request in
                    // structerror rather than sending it without that field.
                    throw new RuntimeException(e);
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
     * Unlike the other two methods, the raw response text goes to restruct unparsed, so JSON
     * handling and its failures happen inside the callback and end in out.
     */
    public void logStatutdata(Context context, final JSONObject par, final Frag_Home.sestatutdata statut){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://api.example/data/actu/api/get/getstatutdata.php", new Response.Listener<String>() {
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
                } catch (Exception e) {
                    // A missing par key ends this request in structerror, as in logApp.
                    throw new RuntimeException(e);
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
