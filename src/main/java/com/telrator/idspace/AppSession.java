/*
 * Process-wide singleton that holds shared references for the status panel (its comment list,
 * buttons, text views and scroll views), the current news and market fragments, the image URIs
 * from the camera and crop steps, and listener hooks that other screens call back through.
 * getInstance creates the single instance on first use, while Pointer only returns it, so code
 * that runs before any getInstance call gets null from Pointer. Most fields are public and written
 * directly by callers, and setStatutPointer fills five of them at once. The class also uploads the
 * messaging token and offers a blocking connectivity probe.
 */
package com.telrator.idspace;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telrator.idspace.adp.AdpStatutData;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.frag.log.StatutPanel;
import com.telrator.idspace.frag.market.market_search;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSession {
    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not pin an activity.
     */
    private static Context context;
    private static AppSession instance;
    //observateur de position defiler de StatutPanel.
    public AdpStatutData adpStatutData;
    //position horizontal du cumellard.
    public int AppHeadValue = 0;
    //position vertical du cumellard.
    public int AppBottomValue = 0;

    //list json associer les commentaire de la publication.
    public JSONArray statut_data;
    //block du bouton like
    public LinearLayout statut_button;
    //block vue de la publication
    public TextView statut_vuex;
    //bloc du temps de la publication
    public TextView statut_time;
    // blocage coment.
    public TextView statut_comment_block;
    //signale l'image avec la camera.
    public Uri final_cam;
    //signale l'image seul(pas de filtre).
    public Uri croped_image;
    //boutton retour de cmellard
    public ImageButton statut_head_back,statut_option;
    //object de recuperation de commentaire.
    public EditText statut_comment_edittext;
    public View statut_vue_degager;
    public  View statut_comment_scroll;
    //image de profil
    public ImageView statut_profil;
    //boutonn d'envoi commentaire
    public RelativeLayout statut_send;
    public int statut_frag_next = 0;
    public int statut_frag = 0;
    //clone de Frag_Actu
    public Frag_Actu fragActu;
    //clone de statut fragment.
    public StatutPanel statutPanel;
    //clone de barre de recherche.
    public market_search marketSearch;
    private AppSession(Context context) {
        this.context = context.getApplicationContext();
    }
    /**
     * Wraps the token as {"token": fb} and sends it with the stored config through xHttp; if the
     * put fails, the body goes out as an empty object. The three callbacks are empty, so neither
     * the reply nor an error changes any state.
     */
    public void saveFirbase(Context context, DatabaseManager db,String fb){
        JSONObject data = new JSONObject();
        try {
            data.put("token",fb);
        }catch (Exception e){

        }
        xHttp.getContent(context, "https://server.example/data/actu/api/set/set_firebase.php",db.getConfig(),data, new sReq.xhr() {
            @Override
            public void onerror(VolleyError error) {

            }

            @Override
            public void onresponse(String Return) {

            }

            @Override
            public void out() {

            }
        });
    }
    //inter de listener pour la crop
    public SimpleListener simpleListener;
    public void setFragActu(Frag_Actu p){
        fragActu = p;
    }
    /**
     * Synchronized so that two threads cannot each build an instance; the context argument only
     * matters on the first call, and later calls ignore it.
     */
    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }

        return instance;
    }
    /**
     * Never creates the instance and returns null until getInstance has run once.
     */
    public static synchronized AppSession Pointer() {
        if(instance == null){
            return null;
        }
        return instance;
    }

    public interface SimpleListener{
        void onSimpleFinish();
    }
    public void setListener(SimpleListener simple){
        simpleListener = simple;
    }
    /**
     * Only one crop listener is kept, since setListener replaces the previous one, and nothing
     * happens if none was set.
     */
    public void CropFinish(){
        if(simpleListener != null){
            simpleListener.onSimpleFinish();
        }
    }
    public interface FlashListener{
        void reload();
    }
    public interface StatutCommentListner{
        void onTextChanged(Context c,TextView comment_block,View scroll,String text);
    }
    public StatutCommentListner statutCommentListner;
    public FlashListener flashListener;
    public void setStatutPointer(JSONArray statut_data,LinearLayout button,TextView vue,TextView time,TextView block){
        this.statut_data = statut_data;
        this.statut_button = button;
        this.statut_vuex = vue;
        this.statut_time = time;
        this.statut_comment_block = block;
    }
    /**
     * Makes a real HTTP request and waits for it, so it must run off the main thread; only the
     * connect step is bounded at 1500 ms, and any IOException yields false.
     */
    public boolean hasInternetAccess() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)
                    new URL("https://clients3.google.com/generate_204")
                            .openConnection();
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(1500);

            urlConnection.connect();

            // Requires both status 204 and an empty body, so a page served in its place with
            // another status or content counts as no access.
            return (urlConnection.getResponseCode() == 204 &&
                    urlConnection.getContentLength() == 0);
        } catch (IOException e) {
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


}
