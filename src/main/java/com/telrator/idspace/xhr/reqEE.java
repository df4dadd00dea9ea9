/*
 * Sends single-attempt POST requests through Volley to fixed endpoints, or in one case to an
 * endpoint the caller passes in, and reports each outcome through the xhr callback interface.
 * Every body starts with five session fields read from one JSONObject. Methods then add their own
 * fields from plain arguments or from a second JSONObject. Each request gets a form body from
 * getParams, a retry policy built from the three shared fields, and a place on MySingleton's
 * shared queue. Success goes to onresponse, with out as the fallback if onresponse throws. Failure
 * goes to onerror, and network-level failures also call MySingleton's error with an index taken
 * from its requestList.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class reqEE {
    /**
     * Timeout of the single attempt, in milliseconds.
     */
    int timeout = 120000;
    /**
     * No retries, so a set_ or del_ call reaches the server at most once.
     */
    int maxRetries = 0;
    /**
     * With no retries the multiplier never scales the timeout, so its value has no effect.
     */
    float backoffMultiplier = 1f;

    /**
     * The only method here that takes its URL as an argument. Its body holds just the five session
     * fields, so it suits any endpoint that needs nothing more.
     */
    public void getSimpleContent(Context context,JSONObject par,String url,xhr statut) {

        // The url is handed to Volley exactly as the caller passed it. No base address is added.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The callback receives the raw body text. Parsing or checking it is
                            // left to the xhr implementation.
                            statut.onresponse(response);
                        }catch (Exception e){
                            // Reached only when onresponse throws, so on that path the caller sees
                            // onresponse begin and then out.
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onerror runs first, for every failure type, before the logging and before the
                // branch on connection failures.
                statut.onerror(error);

                Log.e("VolleyError", "Erreur : " + error.getMessage());

                // Timeouts, lost connections and other network failures are the only errors passed
                // on to MySingleton.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    // Problème de connexion
                    int in = MySingleton.getInstance(context).requestList.size() -1;
                    Log.e("VolleyError", "Erreur connexion : " + in);
                    // The index is the last position in requestList when the error arrives. Four
                    // entries give 3, and none give -1.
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
                // Volley calls this when it encodes the form body. Filling stops at the first par
                // field getString can't find, and whatever was put so far is still returned and
                // sent.
                Map<String, String> map = new HashMap<>();
                try {
                    // Field names are remapped on the way out: session_serie is sent as key and
                    // session_timbre as session.
                    map.put("key", par.getString("session_serie"));
                    map.put("session", par.getString("session_timbre"));
                    map.put("serie", par.getString("serie"));
                    map.put("timbre", par.getString("timbre"));
                    map.put("directive", par.getString("directive"));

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
     * Adds a ckey argument to the session fields, so the server receives the post key next to the
     * session.
     */
    public void getKeyPost(Context context,JSONObject par,xhr statut,String ckey) {

        String url = " https://app.example/data/actu/api/getkeypost.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    // ckey is put after the five session fields. If any of those fields is missing
                    // from par, ckey is not sent at all.
                    map.put("ckey", ckey);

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
     * The second JSONObject, get, supplies the comment fields. par supplies only the session, so
     * the two objects can be built separately.
     */
    public void setAudioComment(Context context,JSONObject par,JSONObject get,xhr statut) {

        String url = " https://app.example/data/actu/api/set/set_audio_cmt.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    // get's key field is sent as ckey. It doesn't collide with the body's key
                    // field, which carries par's session_serie.
                    map.put("ckey", get.getString("key"));
                    // These four fields are read in order. If get lacks file_name, for example,
                    // file is sent but file_name and time are not.
                    map.put("file", get.getString("file"));
                    map.put("file_name", get.getString("file_name"));
                    // Android's JSONObject.getString turns non-string values into text, so a
                    // numeric time of 75 goes out as "75".
                    map.put("time", get.getString("time"));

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
     * Same two-object pattern as setAudioComment, with six comment fields taken from get in place
     * of the audio fields.
     */
    public void setComment(Context context,JSONObject par,JSONObject get,xhr statut) {

        String url = " https://app.example/data/actu/api/set/set_cmt.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    map.put("ckey", get.getString("key"));
                    map.put("cmt", get.getString("cmt"));
                    // The three flag fields pass through getString, so a boolean true in get is
                    // sent as the text "true".
                    map.put("isrep", get.getString("isrep"));
                    map.put("iskey", get.getString("iskey"));
                    map.put("isipost", get.getString("isipost"));
                    // tag is the last field read. Any field missing from get earlier in the list
                    // leaves tag and everything after that field out of the body.
                    map.put("tag", get.getString("tag"));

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
     * Adds three fields to the session prefix: ckey, ukey and cusr, which is sent as cursor.
     */
    public void getCommentAns(Context context,JSONObject par,String ckey,String ukey,int cusr,xhr statut) {

        String url = " https://app.example/data/actu/api/get/getcommentans.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    map.put("ckey", ckey);
                    map.put("ukey", ukey);
                    // cusr goes out as decimal text, so 0 becomes "0". The server name for this
                    // field is cursor, not cusr.
                    map.put("cursor", String.valueOf(cusr));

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
     * The body matches getKeyPost's, the session fields plus ckey. Only the endpoint differs.
     */
    public void deleteComment(Context context,JSONObject par,String ckey,xhr statut) {

        String url = " https://app.example/data/actu/api/set/del_cmt.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    // Skipped, like every added field, if an earlier par lookup throws.
                    map.put("ckey", ckey);

                }catch (Exception e)
                {

                }
                return map;
            }
        };

        // Same single-attempt, two-minute policy as every other request in this file.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout, // Timeout en millisecondes
                maxRetries, // Nombre de tentatives
                backoffMultiplier));
        // Ajoute la requête à la file d'attente
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
    /**
     * Sends the ipost and type arguments under the server field names ip_w and ip_sel, after the
     * session fields.
     */
    public void Follow(Context context,JSONObject par,String ipost,String type,xhr statut) {

        String url = "https://app.example/data/actu/api/set/setfollow.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            statut.onresponse(response);
                        }catch (Exception e){
                            statut.out();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);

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

                    // Both values are put as given. Whether they are empty or null is not checked
                    // here.
                    map.put("ip_w",ipost);
                    map.put("ip_sel",type);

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
     * Callback contract for every request in this class. For each request, Volley calls either
     * onresponse or onerror once. out follows onresponse only when onresponse throws.
     */
    public interface xhr {
         /**
          * Receives the response body as Volley decoded it, before any parsing.
          */
         void onresponse(String result);
         /**
          * Called for every failure, including server error statuses that the network branch does
          * not pass on to MySingleton.
          */
         void onerror(VolleyError error);
         /**
          * Called only from the success listener, after onresponse has thrown. It is never called
          * on the error path.
          */
         void out();
    }

}
