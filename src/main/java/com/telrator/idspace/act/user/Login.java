/*
 * Runs a sign-in flow of up to three steps on one screen. The email is checked with the server
 * first, then the password is sent along with the session values returned by that check, and the
 * server may ask for an emailed code as a third step. The field curs records the step; each server
 * reply decides whether it advances, and the back button steps it back by swapping which input is
 * visible. On success the session and account data are stored in the database and a config file,
 * the application is reinitialized, and Index opens after a short delay.
 */
package com.telrator.idspace.act.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    EditText emailInput;
    EditText passwordInput,code_input;
    Button loginBtn;
    TextView alert;
    ProgressBar bar;
    public DatabaseManager db;
    /**
     * Holds the whole reply of the email check; its session_key and session_time are sent with the
     * later steps and saved to the database on success.
     */
    JSONObject key;
    /**
     * Current step: 0 for email, 1 for password, 2 for the emailed code.
     */
    int curs=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login2);
        db=((All) getApplication()).getDb();

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        code_input=findViewById(R.id.code_input);
        loginBtn = findViewById(R.id.loginBtn);
        alert = findViewById(R.id.alert);
        bar = findViewById(R.id.bar);

        loginBtn.setOnClickListener(view -> {
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            alert.setText("");
            
            // Each branch validates only the input for the current step, then hides the button and
            // shows the bar so the request cannot be sent twice while it is pending.
            if(curs==0) {            
                if (email.isEmpty()) {
                    alert.setText(R.string.champs_email_vide);
                    return;
                }
                bar.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                JSONObject data=new JSONObject();
                try {
                    data.put("email",email);
                } catch (Exception e) {

                }
                get("https://connect.service.example/api/getconnect_email.php",data);
            }else if(curs==1){
                if (password.isEmpty()) {
                    alert.setText(R.string.champs_pass_vide);
                    return;
                }
                bar.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                JSONObject data=new JSONObject();
                try {
                    data.put("email",email);
                    data.put("pass",password);
                    // curs becomes 1 only in the reply that also sets key, so key is present on
                    // this path.
                    if(key!=null){
                        data.put("key",key.getString("session_key"));
                        data.put("session",key.getString("session_time"));
                    }
                } catch (Exception e) {

                }
                getpass("https://connect.service.example/api/connect_to_pass.php",data);
            }else if(curs==2){
                if (code_input.getText().toString().isEmpty()) {
                    alert.setText(R.string.champs_code_vide);
                    return;
                }
                bar.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                JSONObject data=new JSONObject();
                try {
                    // The code text is sent under the email field; the email address itself is not
                    // included at this step.
                    data.put("email",code_input.getText().toString());
                    if(key!=null){
                        data.put("key",key.getString("session_key"));
                        data.put("session",key.getString("session_time"));
                    }
                } catch (Exception e) {

                }
                getpassEmail("https://connect.service.example/api/confirm_email_to_pass.php",data);
            }
        });

        // Inscription
        findViewById(R.id.signBtn).setOnClickListener(v -> {
            Intent intent = new Intent(Login.this, Register.class);
            startActivity(intent);
        });

        findViewById(R.id.recup).setOnClickListener(view->{
            Intent intent = new Intent(Login.this, RecupAccount.class);
            startActivity(intent);
        });
    }
    /**
     * Back moves the flow one step back by swapping the visible inputs, and only leaves the screen
     * at step 0. key is left as it was.
     */
    @Override
    public void onBackPressed(){
        if(curs==0){
            super.onBackPressed();
        }else if(curs==1){
            emailInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.GONE);
            code_input.setVisibility(View.GONE);
            curs=0;
        }else if(curs==2){
            curs=1;
            emailInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.VISIBLE);
            code_input.setVisibility(View.GONE);
        }
    }

    /**
     * Step 0 request: a reply whose return is connect moves on to the password step; any other
     * reply, or text that is not JSON, shows an alert and stays on step 0.
     */
    private void get(String url,JSONObject data){
        xHttp.getSimpleContent(this, url, data, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Log.d("login","response received");
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    if(obj.has("return") && obj.getString("return").equals("connect")) {
                        emailInput.setVisibility(View.GONE);
                        passwordInput.setVisibility(View.VISIBLE);
                        // Focuses the password field and raises the keyboard so the user can type
                        // at once.
                        passwordInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
                        curs=1;
                        key=new JSONObject(response);
                    } else {
                        alert.setText(R.string.aucun_compte);
                    }

                } catch (JSONException e) {
                    alert.setText(R.string.error_connect);
                }

            }

            @Override
            public void onerror(VolleyError error) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                // Network failures show a toast and leave curs unchanged, so pressing the button
                // again retries the same step.
                Toast.makeText(emailInput.getContext(),R.string.error_connect,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Step 1 request. A connect reply signs in: the bar is shown again because the first lines of
     * onresponse hid it, the session from key and the account data are stored, the application is
     * reinitialized and Index opens after 2000 ms. email_connect moves to the code step; anything
     * else reports that no account exists.
     */
    private void getpass(String url,JSONObject data){
        xHttp.getSimpleContent(this, url, data, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Log.d("login","response received");
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    if(obj.has("return") && obj.getString("return").equals("connect")) {
                        bar.setVisibility(View.VISIBLE);
                        loginBtn.setVisibility(View.GONE);
                        // A session field missing from key, or an account_data value that is not a
                        // JSON object, throws JSONException, which is handled below by showing the
                        // connection error and restoring the button.
                        db.updatesession(key.getString("session_key"), key.getString("session_time"));
                        JSONObject obj2=new JSONObject(obj.getString("account_data"));
                        db.updateconfig(obj2);
                        // The same account_data string goes both to the database and to the config
                        // file.
                        save_data(obj.getString("account_data"));
                        ((All) getApplication()).init_app();
                        // finish removes Login so that going back from Index does not return here.
                        new Handler().postDelayed(() -> {
                            Intent intent = new Intent(getApplicationContext(), Index.class);
                            startActivity(intent);
                            finish();
                        }, 2000);
                    } else if(obj.has("return") && obj.getString("return").equals("email_connect")) {
                        alert.setText(R.string.email_auth);
                        emailInput.setVisibility(View.GONE);
                        passwordInput.setVisibility(View.GONE);
                        code_input.setVisibility(View.VISIBLE);
                        curs=2;
                    }else {
                        alert.setText(R.string.aucun_compte);
                    }

                } catch (JSONException e) {
                    alert.setText(R.string.error_connect);
                    bar.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onerror(VolleyError error) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Toast.makeText(emailInput.getContext(),R.string.error_connect,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Step 2 request: connect signs in as in getpass but after 1000 ms; time_out reports an
     * expired session and returns to the email step after 1000 ms; code_error and any other reply
     * report a wrong code and stay on step 2.
     */
    private void getpassEmail(String url,JSONObject data){
        xHttp.getSimpleContent(this, url, data, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Log.d("login","response received");
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    if(obj.has("return") && obj.getString("return").equals("connect")) {
                        bar.setVisibility(View.VISIBLE);
                        loginBtn.setVisibility(View.GONE);
                        db.updatesession(key.getString("session_key"), key.getString("session_time"));
                        JSONObject obj2=new JSONObject(obj.getString("account_data"));
                        db.updateconfig(obj2);
                        save_data(obj.getString("account_data"));
                        ((All) getApplication()).init_app();
                        new Handler().postDelayed(() -> {
                            Intent intent = new Intent(getApplicationContext(), Index.class);
                            startActivity(intent);
                            finish();
                        }, 1000);
                        // Returning skips the lines at the end, which would show the button again
                        // and hide the bar during the delay before Index opens.
                        return;

                    } else if(obj.has("return") && obj.getString("return").equals("time_out")) {
                        alert.setText(R.string.expire_session);
                        // The delay leaves the expiry message readable before the email field
                        // reappears; the message itself is not cleared.
                        new Handler().postDelayed(() -> {
                            curs=0;
                            emailInput.setVisibility(View.VISIBLE);
                            passwordInput.setVisibility(View.GONE);
                            code_input.setVisibility(View.GONE);
                        }, 1000);

                    }else if(obj.has("return") && obj.getString("return").equals("code_error")) {
                        alert.setText(R.string.code_error);

                    }else {
                        alert.setText(R.string.code_error);
                    }

                } catch (JSONException e) {
                    alert.setText(R.string.error_connect);
                }
                // Reached for every reply that is not a success and for parse errors, restoring
                // the button so the user can retry.
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);

            }

            @Override
            public void onerror(VolleyError error) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Toast.makeText(emailInput.getContext(),R.string.error_connect,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Writes the account data string as-is to config_data/config.json under the app's private
     * files directory, replacing any earlier content because FileWriter truncates by default.
     */
    public void save_data(String getdata_user){
        File dir = new File(getFilesDir(), "config_data");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Fichier JSON
        File jsonFile = new File(dir, "config.json");
        // A directory at that path would stop FileWriter from opening it; delete removes it only
        // if it is empty.
        if (jsonFile.exists() && jsonFile.isDirectory()) {
            jsonFile.delete();
        }

        try (FileWriter writer = new FileWriter(jsonFile)) {
            // Écriture dans le fichier JSON
            writer.write(getdata_user);
            writer.flush();
            Log.d("filer", "Fichier JSON enregistré : " + jsonFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e("filer", "Erreur d’écriture : " + e.toString());
        }
    }

}
