/*
 * Sets a new password through one of two paths, chosen by the "compte" intent extra. With "this",
 * the user confirms the current password in a dialog, then sReq.set_pass sends the new one. A
 * non-empty "key" in the reply is stored with setDirective and the app process is restarted. Any
 * other value uses the code and ipost extras and posts them with the new password to a server
 * endpoint. A "true" reply stores the session and config, writes the reply to config.json,
 * reinitialises the app and opens Index. validateform gates both paths.
 */
package com.telrator.idspace.act.setting.security;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.Index;
import com.telrator.idspace.R;
import com.telrator.idspace.app.PasswordDialog;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePass extends AppCompatActivity {

    /**
     * Set from the "compte" extra in onCreate and may be null. Only the exact text "this" selects
     * the current-password path.
     */
    String type = "";

    TextView alert;

    Button loginBtn;

    ProgressBar bar;

    EditText pass,conpass;

    public DatabaseManager db;

    PasswordDialog passwordDialog;

    UpdatePass updatePass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main2);


        type = getIntent().getStringExtra("compte");

        updatePass = this;

        loginBtn = findViewById(R.id.loginBtn);
        pass = findViewById(R.id.passwordInput);
        conpass = findViewById(R.id.conpasswordInput);
        alert = findViewById(R.id.alert);

        bar = findViewById(R.id.bar);

        db = ((All)getApplication()).getDb();


        passwordDialog = new PasswordDialog(this,db);

        // Here the dialog asks for the current password, not the new one.
        passwordDialog.setTitle(getString(R.string.anc_pass));

        loginBtn.setOnClickListener(view -> validateform());


        passwordDialog.setAction(new PasswordDialog.Event() {
            @Override
            public void connectSucces(String user, String result) {
                passwordDialog.inTask();
                // The result handed over by the dialog is sent together with the new password
                // typed on this screen.
                sReq.set_pass(updatePass,db.getConfig(), result,pass.getText().toString(), new sReq.xhr() {
                    @Override
                    public void onresponse(String result) {
                        try {
                            JSONObject value = new JSONObject(result);

                            // A non-empty key is treated as acceptance. It is saved before the
                            // restart so it survives the process kill.
                            if (value.has("key") && !value.getString("key").isEmpty()){

                                db.setDirective(value.getString("key"));

                                // Waits 500 ms on the main thread before relaunching and killing
                                // the process.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                    passwordDialog.taskFinish();

                                    // Restart the application
                                    Intent intent = getBaseContext().getPackageManager()
                                            .getLaunchIntentForPackage(getBaseContext().getPackageName() );
                                    // The launch intent can be null. In that case nothing is
                                    // started, but the process is still killed.
                                    if (intent != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                    android.os.Process.killProcess( android.os.Process.myPid() );
                                    System.exit(0);


                                }, 500);


                            } else {
                                // Missing or empty key: access refused. The dialog stays open for
                                // another attempt.
                                Toast.makeText(updatePass, getString(R.string.acces_refus), Toast.LENGTH_SHORT).show();
                                passwordDialog.taskFinish();
                            }

                        } catch ( JSONException e ){
                            // Unparseable reply: only logged, and the busy state is cleared.
                            Log.d("err", e.toString());
                            passwordDialog.taskFinish();
                        }



                    }

                    @Override
                    public void onerror(VolleyError error) {
                        passwordDialog.taskFinish();
                    }

                    @Override
                    public void out() {
                        passwordDialog.taskFinish();
                    }
                });

            }

            @Override
            public void Error() {

            }

            @Override
            public void connectError(String message) {

            }

            @Override
            public void cancel() {

            }
        });
    }


    /**
     * Checks run in order and stop at the first hit. An empty password does nothing and shows no
     * message. Then come a mismatch with the confirmation, then fewer than 8 characters. For
     * example "abc"/"abc" shows pass_min, while "abcdefgh"/"abcdefgh" passes on to the chosen
     * path.
     */
    public void validateform(){
        alert.setText("");
        String mdp = pass.getText().toString();

        if (pass.getText().toString().isEmpty()){

        } else if (!pass.getText().toString().equals(conpass.getText().toString())){
            alert.setText(getString(R.string.pass_diff));
        } else if (mdp.length() < 8){
           alert.setText(getString(R.string.pass_min));
        } else {



            if (type != null && type.equals("this")){
                passwordDialog.show();


            } else {

                // The recovery path takes the code and ipost values from the launching intent. The
                // request is sent only when both are non-empty.
                String post = getIntent().getStringExtra("ipost");
                String code = getIntent().getStringExtra("code");

                if (!post.isEmpty() && !code.isEmpty()){

                    log_recup_pass(code,post,mdp);

                }
            }
        }


    }


    private void log_recup_pass(String code,String ipost,String npass){
        JSONObject params = new JSONObject();

        try {

            params.put("code",code);
            params.put("ipost",ipost);
            params.put("pass",npass);


        } catch (Exception e) {

        }

        // The button is swapped for the bar so it cannot be pressed again while waiting. The
        // other branches swap them back. On success the activity
        // finishes instead.
        bar.setVisibility(View.VISIBLE);
        loginBtn.setVisibility(View.GONE);

        xHttp.getSimpleContent(this, "https://connect.app.example/api/setopencodeaccount.php", params, new sReq.xhr() {
            @Override
            public void onresponse(String result) {
                try {
                    JSONObject properties = new JSONObject(result);

                    // Only the exact text "true" in "return" counts as success.
                    if (properties.has("return") && properties.getString("return").equals("true")){

                        // The session key and time are stored first. Then the whole reply is
                        // applied as config and written to disk.
                        db.updatesession(properties.getString("session_key"),properties.getString("session_time"));

                        db.updateconfig(properties);

                        save_data(String.valueOf(properties));


                        ((All) getApplication()).init_app();



                        // After a 2-second delay, opens Index and finishes this screen so Back
                        // does not return to it.
                        new Handler().postDelayed(() -> {
                            Intent mainIntent = new Intent(getApplicationContext(), Index.class);
                            startActivity(mainIntent);
                            finish();
                        }, 2000);

                    } else if (properties.getString("return").equals("none")){

                        // Reached when "return" is "none". If "return" is missing, the test above
                        // throws and the catch below shows the unknown-error message instead.
                        alert.setText(getString(R.string.expire_session));
                        bar.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);

                    } else {

                        alert.setText(getString(R.string.erreur_inconnue));
                        bar.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e){
                    alert.setText(getString(R.string.erreur_inconnue));
                    bar.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onerror(VolleyError error) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);

                // The bar's context is this activity, so the toast appears over this screen.
                Toast.makeText(bar.getContext(), getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);

                Toast.makeText(bar.getContext(), getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Writes the given text to config_data/config.json under the app's private files directory.
     * FileWriter replaces any earlier contents.
     */
    public void save_data(String value){

        File dossier = new File(this.getFilesDir(), "config_data");
        if (!dossier.exists()) {
            dossier.mkdirs(); // Crée les dossiers parents si besoin
        }

        File fichier = new File(dossier, "config.json");

        // A directory sitting at the file's name is deleted first, because FileWriter cannot open
        // a directory.
        if (fichier.exists() && fichier.isDirectory()){
            fichier.delete();
        }

        try (FileWriter writer = new FileWriter(fichier)) {
            writer.write(value);
            writer.flush();

            Log.d("filer", "Fichier JSON enregistré : " + fichier.getAbsolutePath());

        } catch (Exception e) {
            // Write failures are only logged. The caller continues as if the save succeeded.
            Log.e("filer", "Erreur d’écriture : " + e.toString());
        }
    }
}
