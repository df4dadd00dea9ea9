/*
 * Account contact screen that loads the stored email, phone, Facebook, website, WhatsApp and
 * comment values into edit fields, and posts the edited values through sReq.param_compte when
 * either save button is pressed. A progress dialog is shown for the request and cancelled by
 * whichever callback fires. On success the application's config object is asked to update.
 */
package com.telrator.idspace.act.setting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;

import org.json.JSONException;
import org.json.JSONObject;

public class Compte extends AppCompatActivity {
    EditText in_cmt;
    EditText in_fb;
    EditText in_web;
    EditText in_email;
    EditText in_tel;
    EditText in_wa;
    /**
     * Holds the activity so the anonymous request callbacks, where this is the callback object,
     * can still pass a Context to Toast.
     */
    Context compte;
    DatabaseManager db;
    DataConfig dataCongig;
    ProgressTacheDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_compte);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        compte=this;
        All all = ((All) getApplication());
        db = all.getDb();
        dataCongig = all.dc;
        in_email=findViewById(R.id.ef_email);
        in_tel=findViewById(R.id.ef_tel);
        in_fb=findViewById(R.id.ef_fb);
        in_web=findViewById(R.id.ef_web);
        in_wa=findViewById(R.id.ef_wa);
        in_cmt=findViewById(R.id.ef_cmt);
        dialog = new ProgressTacheDialog(this);
        // The views must be bound above before initclick attaches listeners and init_value fills
        // the fields from the config held by the application.
        initclick();
        init_value(dataCongig.getConfig());
    }

    /**
     * Copies a key into its field only when it is present, is not the text "null" and is not
     * empty; for example, an email stored as "null" leaves the field as the layout defines it. The
     * keys read here are email, tel, facebook, whatsapp, web and commentaire. A JSONException ends
     * loading at that key and leaves the later fields untouched.
     */
    private void init_value(JSONObject config){
        try {
            if(config.has("email")){
                if(config.getString("email").equals("null")==false){
                    if(!config.getString("email").isEmpty()){
                        in_email.setText(config.getString("email"));

                    }
                }
            }
            if(config.has("tel")){
                if(config.getString("tel").equals("null")==false){
                    if(!config.getString("tel").isEmpty()){
                        in_tel.setText(config.getString("tel"));

                    }
                }
            }
            if(config.has("facebook")){
                if(config.getString("facebook").equals("null")==false){
                    if(!config.getString("facebook").isEmpty()){
                        in_fb.setText(config.getString("facebook"));

                    }
                }
            }
            if(config.has("whatsapp")){
                if(config.getString("whatsapp").equals("null")==false){
                    if(!config.getString("whatsapp").isEmpty()){
                        in_wa.setText(config.getString("whatsapp"));

                    }
                }
            }
            if(config.has("web")){
                if(config.getString("web").equals("null")==false){
                    if(!config.getString("web").isEmpty()){
                        in_web.setText(config.getString("web"));

                    }
                }
            }
             if(config.has("commentaire")){
                if(config.getString("commentaire").equals("null")==false){
                    if(!config.getString("commentaire").isEmpty()){
                        in_cmt.setText(config.getString("commentaire"));

                    }
                }
            }

        } catch (JSONException e) {

        }
    }
    /**
     * Adds the slide-back transition on close, whether it comes from the back arrow or from the
     * bottom close button.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    /**
     * Two buttons save and two close, and each pair shares the same handler, so a change to saving
     * or closing applies to both buttons.
     */
    private void initclick(){

        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });
        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> {
            save_data();
        });

        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> {
            save_data();
        });
        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
           finish();
        });
    }

    /**
     * Collects all six fields as plain strings, empty ones included, under the short keys web,
     * email, tel, wa, cmt and fb, and sends them in a single request.
     */
    private void save_data(){
        dialog.show();
        Toast.makeText(this,getString(R.string.sender), Toast.LENGTH_SHORT).show();
        JSONObject data=new JSONObject();
        try {
            data.put("web",in_web.getText().toString());
            data.put("email",in_email.getText().toString());
            data.put("tel",in_tel.getText().toString());
            data.put("wa",in_wa.getText().toString());
            data.put("cmt",in_cmt.getText().toString());
            data.put("fb",in_fb.getText().toString());
        } catch (JSONException e) {

        }

        // All three callbacks cancel the dialog shown above. Only success asks the application
        // config to update, and it logs the raw reply under tag cc before the success toast.
        sReq.param_compte(this, db.getConfig(), data, new sReq.xhr() {
            @Override
            public void onresponse(String data) {
                dialog.cancel();
                All all = ((All) getApplication());
                all.getConfig().update_config();
                Log.d("cc",data);
                Toast.makeText(compte,compte.getString(R.string.succes), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onerror(VolleyError error) {
                dialog.cancel();
                Toast.makeText(compte,compte.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                dialog.cancel();
                Toast.makeText(compte,compte.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });

    }
}
