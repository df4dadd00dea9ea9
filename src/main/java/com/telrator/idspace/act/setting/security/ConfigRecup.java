/*
 * Lets the user view and change the account's recovery email and phone number. On creation the two
 * fields are filled from the application's config JSON, and the password dialog's callback is
 * registered. The save buttons only open that dialog. Once the password check passes, the callback
 * sends both field values through sReq.param_recup. On success it refreshes the shared config and
 * closes the dialog. On failure it shows an error toast and leaves the dialog open.
 */
package com.telrator.idspace.act.setting.security;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.app.PasswordDialog;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.sReq;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRecup extends AppCompatActivity {

    DatabaseManager db;

    EditText mail,tel;

    ProgressTacheDialog dialog;

    PasswordDialog passwordDialog;

    /**
     * Holds this activity, so the anonymous callbacks in auth can use it as a Context without
     * qualifying this.
     */
    ConfigRecup configRecup;

    /**
     * Application-wide config holder, read from the All application object. Its getConfig() JSON
     * supplies the prefilled recovery values.
     */
    DataConfig dataCongig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_config_recup);
        // Edge-to-edge drawing is enabled above, so the root view is padded by the system bar
        // insets to keep content from sliding under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        configRecup = this;

        db = ((All) getApplication()).getDb();
        dataCongig = ((All) getApplication()).dc;

        dialog = new ProgressTacheDialog(this);

        passwordDialog = new PasswordDialog(this,db);

        mail = findViewById(R.id.ef_email);
        tel = findViewById(R.id.ef_tel);

        // Must run after mail and tel are bound, because it writes the stored values into them.
        init_value(dataCongig.getConfig());

        // Only registers the dialog callback. Nothing is sent until a save button shows the
        // dialog.
        auth();
    }
    private  void auth(){
        passwordDialog.setAction(new PasswordDialog.Event() {
            @Override
            public void connectSucces(String user, String iresult) {


                // Puts the dialog into its busy state. Each of the three reply handlers below
                // calls taskFinish to leave it.
                passwordDialog.inTask();
                JSONObject value = new JSONObject();
                try {

                    value.put("email",mail.getText().toString());
                    value.put("tel",tel.getText().toString());

                } catch ( JSONException e ) {

                }

                // The request carries the db config plus the current contents of both fields, even
                // if they are empty or unchanged.
                sReq.param_recup(configRecup,db.getConfig(), value, new sReq.xhr() {
                    @Override
                    public void onresponse(String result) {

                        passwordDialog.taskFinish();
                        ((All) getApplication()).getConfig().update_config();

                        Log.d("cc",result);
                        Toast.makeText(configRecup,configRecup.getString(R.string.succes), Toast.LENGTH_SHORT).show();

                        // Only the success path closes the dialog. On error or out it stays open,
                        // so the user can try again.
                        passwordDialog.cancel();

                    }

                    @Override
                    public void onerror(VolleyError error) {
                        passwordDialog.taskFinish();
                        Toast.makeText(configRecup,configRecup.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void out() {
                        passwordDialog.taskFinish();
                        Toast.makeText(configRecup,configRecup.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            // No handling here for failed or cancelled password checks.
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

    private void init_value(JSONObject value){
        findViewById(R.id.back_finish).setOnClickListener(view -> ConfigRecup.this.finish());
        // Both save buttons share one handler, the password check.
        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> save_data());
        findViewById(R.id.sub_back_btn).setOnClickListener(view -> ConfigRecup.this.finish());
        try {

            // A stored value is shown only if the key exists and its text is neither "null" nor
            // empty. For example {"recup_email":"null"} leaves the email field blank.
            if (value.has("recup_email") && !value.getString("recup_email").equals("null") && !value.getString("recup_email").isEmpty()){
                mail.setText(value.getString("recup_email"));
            }

            if (value.has("recup_tel") && !value.getString("recup_tel").equals("null") && !value.getString("recup_tel").isEmpty()){
                tel.setText(value.getString("recup_tel"));
            }


        } catch (JSONException e){

        }
    }

    /**
     * Saving waits for the password dialog. The actual request is sent from connectSucces in auth.
     */
    private void save_data(){
        passwordDialog.show();
    }
}
