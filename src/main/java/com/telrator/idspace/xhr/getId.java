/*
 * Fetches login data with two GET requests through the shared MySingleton queue and reports each
 * result to the Login.TResponse held in manage. logApp asks for a connection id and hands the JSON
 * reply to manage.taff. recvApp requests data for a serie and timbre pair and hands the reply to
 * manage.recvtaff. Both send failures to the same manage.error.
 */
package com.telrator.idspace.xhr;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrator.idspace.log.Login;

import org.json.JSONObject;

public class getId {
    /**
     * Same retry policy as getAb: one attempt of 120 s, without retry.
     */
    int timeout = 120000;
    int maxRetries = 0;
    float backoffMultiplier = 1f;
    /**
     * Set only by the constructor and used by the listeners of both methods, so it must be
     * non-null before either method is called.
     */
    public Login.TResponse manage;
    public getId(Login.TResponse p ){
        this.manage = p;
    }
    /**
     * JsonObjectRequest parses the reply itself, so a body that is not a JSON object reaches the
     * error listener as a parse error and never reaches taff.
     */
    public void logApp(Context context){

        // URL de l'API
        String url = "https://api.app.example/gim/log/getconnectid.php?back=exampleapp://auth/callback";

        // Créer la requête
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null, // Pas besoin de body pour GET

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Réponse réussie
                        manage.taff(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Erreur
                        manage.error();
                        // manage.error() receives no details and is shared by both methods, so
                        // this log line is the only record of the Volley message.
                        Log.e("Volley", "Erreur: " + error.getMessage());
                    }
                }
        );

        // Définir le timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier
        ));

        // Ajouter à la queue
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * serie and timbre are concatenated into the query string, so this GET carries no body.
     */
    public void recvApp(Context context, String serie, String timbre) {


        // Utiliser les paramètres passés
        String url = "https://api.app.example/gim/log/getipinfo.php?serie="+serie+"&timbre="+timbre;

        // Créer la requête
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Réponse réussie
                        manage.recvtaff(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Erreur
                        manage.error();
                        Log.e("Volley", "Erreur: " + error.getMessage());
                    }
                }
        );

        // Timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                maxRetries,
                backoffMultiplier
        ));

        // Ajouter à la queue
        MySingleton.getInstance(context).addToRequestQueue(request);
    }




}
