/*
 * Login screen that runs a two-step session handshake through getId. A button press checks
 * connectivity and then calls logApp with the TResponse helper. TResponse.taff opens the returned
 * connect_url in a browser, keeps the JSON and saves the session in the database. When the
 * activity later receives a new intent, onNewIntent sends the saved session_key and session_time
 * to recvApp. TResponse.recvtaff stores the returned config in the database and in a JSON file,
 * then opens Index after a delay. TResponse.error restores the button and shows a toast.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrator.idspace.All;
import com.telrator.idspace.Index;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getId;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private Button log_btn;
    public TResponse repclass;
    private ProgressBar bar;

    public DatabaseManager db;

    /**
     * Returns false when there is no ConnectivityManager or no active network, and true only for a
     * network that reports itself connected.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The database comes from the application object, cast to All, so the activity shares that
        // single DatabaseManager.
        db = ((All)getApplication()).getDb();

        log_btn = (Button) findViewById(R.id.button);
        bar = (ProgressBar) findViewById(R.id.progressBar);

        repclass = new TResponse();




        log_btn.setOnClickListener(view ->{
            // Without a connection no request is sent and only a toast is shown. With one, the
            // button is swapped for the progress bar until TResponse answers.
            if(isConnectedToInternet(getApplicationContext())) {
                new getId(repclass).logApp(
                        getApplicationContext()
                );
                log_btn.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
            }else{
                Toast.makeText(getApplicationContext(),"Erreur de Connexion",Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Relies on repclass.jsn having been filled by taff on the same TResponse. If it is still
     * null, getString throws, the catch calls error(), and the button comes back.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        intent.getDataString();

        log_btn.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        getId glog = new getId(repclass);

        try{
            JSONObject jsn = repclass.jsn;
            glog.recvApp(
                    getApplicationContext(),
                    jsn.getString("session_key"),
                    jsn.getString("session_time")
            );
        }catch(Exception e){repclass.error();}
        Log.d("Volley", "Connecter "+String.valueOf(repclass.jsn));
    }

    /**
     * Inner class, so its callbacks reach the activity's views, database and startActivity
     * directly. It is also the object that getId is given.
     */
    public class TResponse {

        public JSONObject jsn = null;

        public void taff(JSONObject respj) {
            log_btn.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
            Log.d("Volley", "Réponse JSON: " + respj.toString());

            try{
                // If connect_url is missing, the method logs and returns before jsn is set, so a
                // later onNewIntent fails through error().
                String connecturl = respj.getString("connect_url");
                Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse(connecturl));
                startActivity(login);
                // jsn is assigned only after startActivity succeeds, so it only ever holds a
                // response whose connect_url opened.
                jsn = respj;
            }catch(Exception e){
                Log.d("Volley", "Réponse JSON: " + e.toString());
                return;
            }
            try{
                // Failures while saving the session are ignored; the browser has already been
                // opened at this point.
                db.updatesession(jsn.getString("session_key"),jsn.getString("session_time"));
            }catch(Exception e){}

        }
        /**
         * Restores the button and hides the progress bar so the user can try again, then shows a
         * toast.
         */
        public void error(){
            log_btn.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
            Log.d("Volley", "Erreur Survenue");
            Toast.makeText(getApplicationContext(),"Erreur Survenue",Toast.LENGTH_SHORT).show();
        }
        public void recvtaff(JSONObject resp) {
            Log.d("Volley", "Réponse JSON: " + resp.toString());

            try {

                // If updateconfig throws, nothing is saved and Index is not opened; the exception
                // is only logged.
                db.updateconfig(resp);
                save_data(resp.toString());
                // Index starts 2000 ms later on a Handler bound to the current thread's looper,
                // and the button is restored at the same moment.
                new Handler().postDelayed(() -> {
                    log_btn.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.GONE);

                    Intent log = new Intent(getApplicationContext(), Index.class);
                    startActivity(log);
                }, 2000);
            }catch(Exception e){Log.d("Volley", "Réponse JSON: "+e.toString());}

        }
        public void save_data(String data){
            // Writes to files/config_data/config.json in app-private storage and creates the
            // folder first if needed.
            File folder = new File(getFilesDir(), "config_data");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "config.json");

            // A directory with the file's name would block FileWriter, so it is deleted before
            // writing.
            if (file.exists() && file.isDirectory()) {
                file.delete();
            }

            // FileWriter replaces any existing content. try-with-resources closes the writer even
            // when the write fails, and failures are only logged.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data);
                writer.flush();
                Log.d("filer", "Fichier JSON enregistré : " + file.getAbsolutePath());
            } catch (Exception e) {
                Log.e("filer", "Erreur d’écriture : " + e.toString());
            }

        }
    }





}
