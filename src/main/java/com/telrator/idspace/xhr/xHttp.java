/*
 * Generic POST helpers that take the URL from the caller and turn every entry of a JSONObject into
 * a form field, instead of using fixed names. getContent first adds the five session fields from
 * base, while getSimpleContent sends par alone. Both report through sReq.xhr and queue through
 * MySingleton. Both use this class's own static settings, which send each request once.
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class xHttp {


    public interface xhr {
        void onresponse(String str);
        void out();

        void onerror(VolleyError error);
    }

    /**
     * These are separate copies of the retry settings in sReq; changing one class's values leaves
     * the other's requests as they are. Requests here are sent once, without retry.
     */
    static int timeout=120000;
    /**
     * With zero retries the DefaultRetryPolicy allows a single attempt of up to 120 s before
     * onerror.
     */
    static int maxRetries=0;
    static float backoffMultiplier= (float) 1.0;



    /**
     * Session fields from base go in first, then every key of par. A par key named key, session,
     * serie, timbre or directive replaces the base value because it is put later.
     */
    public static void getContent(final Context context, String url, final JSONObject base, final JSONObject par, final sReq.xhr statut) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.onresponse(response);
                } catch (Exception e) {
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());

                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    int i = MySingleton.getInstance(context).requestList.size() - 1;
                    Log.e("VolleyError", "Erreur connexion : " + i);

                    MySingleton.getInstance(context).error(i);
                } else {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("key", base.getString("session_serie"));
                    params.put("session", base.getString("session_timbre"));
                    params.put("serie", base.getString("serie"));
                    params.put("timbre", base.getString("timbre"));
                    params.put("directive", base.getString("directive"));
                    Iterator<String> keys = par.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        // String.valueOf gives the text of any JSON value: the number 5 becomes
                        // "5", a nested object becomes its JSON text, and JSONObject.NULL becomes
                        // "null".
                        params.put(key, String.valueOf(par.get(key)));
                    }

                } catch (Exception es) {
                    // Fields put before the exception stay in the map and are sent. A missing base
                    // key skips all of par.
                    Log.d("ccd" , es.toString());
                }

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(timeout,
                maxRetries,
                backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(request);
    }



    /**
     * Unlike getContent, adds no session fields. Network-level failures only reach onerror and are
     * not reported to MySingleton.
     */
    public static void getSimpleContent(final Context context, String url, final JSONObject par, final sReq.xhr statut) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    statut.onresponse(response);
                } catch (Exception e) {
                    statut.out();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statut.onerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());

                // Connectivity errors produce no second log line here. Only other failures, such
                // as HTTP error statuses, are logged again.
                if (!(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError)) {
                    Log.e("VolleyError", "Erreur serveur : " + error.getMessage());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    Iterator<String> keys = par.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        params.put(key, String.valueOf(par.get(key)));
                    }
                } catch (Exception es) {
                    Log.d("ccd" , es.toString());
                }
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(timeout,
                maxRetries,
                backoffMultiplier));
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

}
