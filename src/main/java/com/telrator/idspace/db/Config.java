/*
 * Keeps local settings in step with the server and reports device data. Key-value pairs live in
 * the private "auth" SharedPreferences. update_config fetches the remote config through sReq,
 * writes it to config_data/config.json, loads it into the shared DataConfig, may copy it to
 * profil.json, and retries after network errors. setDb and setDc must be called before
 * update_config or setLocation, because both read those fields.
 */
package com.telrator.idspace.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    Context context;
    SharedPreferences auth;
    SharedPreferences.Editor editor;
    DatabaseManager db;
    DataConfig dc;

    public Config(Context context){

        this.context= context;
        auth = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        editor = auth.edit();

        // Runs before setDb can have been called. If db is still null when the lookup returns, the
        // thread's catch block prints the exception and nothing is sent.
        getCountryFromIP(context);
    }
    public void setAuth(String x,String value){
        editor.putString(x,value);
        // apply writes to disk in the background, while getAuth sees the new value at once.
        editor.apply();
    }

    /**
     * The second argument is the default returned when the key x is absent.
     */
    public String getAuth(String x,String value){
        return auth.getString(x,value);
    }

    /**
     * Blocking network call, so it must run off the main thread, as update_config does. Returns
     * true only for an HTTP 204 with zero content length. Any other status, a connect taking over
     * 1500 ms, or any IOException gives false.
     */
    public boolean hasInternetAccess() {
        HttpURLConnection urlConnection = null;
        boolean convert = false;
        try {
            urlConnection = (HttpURLConnection) (new URL("https://clients3.google.com/generate_204").openConnection());
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(1500);
            urlConnection.connect();
            convert= (urlConnection.getResponseCode() == 204 && urlConnection.getContentLength() == 0);

        } catch (IOException ignored) {

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return convert;
    }

    public void update_config(){

        sReq.getConfig(context, db.getConfig(), new sReq.xhr() {
            @Override
            public void onresponse(String data) {
                // Saved to disk before parsing. If the body is not JSON, dc falls back to an empty
                // object and the else branch still copies it to profil.json.
                save_congig(data);
                dc.read_(data);
                try{

                    // profil.json is written when isapp is missing or equals "0". For example, "1"
                    // skips the copy, while "0" or no key writes it.
                    if(dc.getConfig().has("isapp")){
                        if(dc.getConfig().getString("isapp").equals("0")){
                            LinkUtils.setConfigFile(context,data,"profil.json");
                        }
                    }else{
                        LinkUtils.setConfigFile(context,data,"profil.json");
                    }
                }catch (JSONException e){
                    Log.d("grd",dc.getConfig().toString());
                    Log.d("grd",e.toString());
                }

            }

            @Override
            public void onerror(VolleyError volleyError) {
                try{
                    // Retries 2 s later, only while the host All reports isconnect == 0 and the
                    // probe succeeds, repeating on each new failure. A context that is not an All ends
                    // in the catch block.
                    if(((All)context).isconnect==0){
                        new Thread(() -> {
                            if(hasInternetAccess()){
                                new Handler(Looper.getMainLooper()).postDelayed(() -> update_config(), 2000);
                            }
                        }).start();
                    }
                }catch (Exception e){
                }
            }

            @Override
            public void out() {

            }
        });
        // Starts another lookup on every call, whether or not the config request succeeds.
        getCountryFromIP(context);

    }
    public void setDb(DatabaseManager db){

        this.db=db;
    }
    public void setDc(DataConfig dc){

        this.dc=dc;
    }

    public void save_congig(String data){

        File directory = new File(context.getFilesDir(), "config_data");
        if (!directory.exists()) {
            directory.mkdirs();  // Crée le répertoire si inexistant
        }


        File file = new File(directory, "config.json");
        // An existing directory with this name is left in place; the FileWriter then fails and
        // only the catch block logs it.
        if (file.exists()) {
            if (file.isDirectory()) {
                // Ici, on pourrait avertir l'utilisateur ou changer le nom du fichier
            }
        }


        // The writer truncates earlier content, so each call replaces the whole file.
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(data);
            fileWriter.flush();
            Log.d("filer", "Fichier JSON enregistré : " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("filer", "Erreur d’écriture : " + e.toString());
        }

    }

    /**
     * Chains DbUtils.getLastLocation into sReq.makeLocation. Both outcomes of the request and a
     * location failure are ignored.
     */
    public void setLocation(Context context){

        DbUtils.getLastLocation(context, new DbUtils.Event() {
            @Override
            public void onSuccess(JSONObject data) {
                sReq.makeLocation(context, db.getConfig(), data, new sReq.xhr() {
                    @Override
                    public void onresponse(String ok) {

                    }

                    @Override
                    public void onerror(VolleyError volleyError) {

                    }

                    @Override
                    public void out() {

                    }
                });
            }

            @Override
            public void onError() {

            }
        });

    }


    public void getCountryFromIP(Context context) {
        // All network and parsing work runs on a new thread. Any failure, including a non-JSON
        // reply, is printed and dropped.
        new Thread(() -> {
            try {
                URL url = new URL("https://ipwho.is/");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                StringBuilder response = new StringBuilder();
                try (BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    con.disconnect();
                }
                JSONObject json = new JSONObject(response.toString());

                if (json.getBoolean("success")) {
                    // Throws if the fields are missing
                    json.getString("country_code");
                    json.getString("country");

                    // Forwards the whole lookup reply, not just the two checked fields, with the
                    // stored config attached.
                    xHttp.getContent(context,"https://app.example/data/actu/api/set/ip_location.php",db.getConfig(), json, new sReq.xhr() {
                        @Override
                        public void onresponse(String Data) {

                        }

                        @Override
                        public void onerror(VolleyError volleyError) {

                        }

                        @Override
                        public void out() {

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

}
