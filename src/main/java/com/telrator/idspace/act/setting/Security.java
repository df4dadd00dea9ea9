/*
 * Shows account security settings: two buttons open UpdatePass and ConfigRecup, and two switches
 * control mail confirmation and zone confirmation. init_value sets each switch from the cached
 * configuration. A tap goes through setConfirmMail, which posts the requested state, hides the
 * switch behind a spinner until a callback arrives, and on success refreshes the application
 * configuration.
 */
package com.telrator.idspace.act.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.setting.security.ConfigRecup;
import com.telrator.idspace.act.setting.security.UpdatePass;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONObject;

public class Security extends AppCompatActivity {
    public DatabaseManager db;
    DataConfig dataCongig;
    /**
     * Holds the activity so the request callbacks can build toasts from it.
     */
    Security security;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_security);
        //application de la marge status
        View headBar = findViewById(R.id.head_bar);
        LinkUtils.setViewHeightToStatusBar(headBar, this);
        security=this;
        db = ((All) Security.this.getApplication()).getDb();
        dataCongig =((All) Security.this.getApplication()).dc ;
        init();
        init_value(dataCongig.getConfig());
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation plays on every finish, including the one from back_finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void init(){
        findViewById(R.id.secu_update).setOnClickListener(view -> {
            Intent intent=new Intent(Security.this, UpdatePass.class);
            intent.putExtra("compte","this");
            startActivity(intent);
        });
        findViewById(R.id.secu_recup).setOnClickListener(view -> {
            Intent intent=new Intent(Security.this, ConfigRecup.class);
            intent.putExtra("compte","this");
            startActivity(intent);
        });
        MaterialSwitch s_mail=findViewById(R.id.confirm_mail);
        ProgressBar load_mail=findViewById(R.id.progressBar_sw);
        // Both switches share setConfirmMail; etat is the parameter name sent, "confirm_mail" or
        // "confirm_zone".
        findViewById(R.id.confirm_mail).setOnClickListener(view -> {setConfirmMail(s_mail,load_mail,"confirm_mail");});
        MaterialSwitch s_zone=findViewById(R.id.confirm_zone);
        ProgressBar load_zone=findViewById(R.id.progressBar14);
        findViewById(R.id.confirm_zone).setOnClickListener(view -> {
            setConfirmMail(s_zone,load_zone,"confirm_zone");
        });

    }

    private void setConfirmMail(MaterialSwitch sw,ProgressBar progressBar,String etat) {
        sw.setVisibility(View.GONE);progressBar.setVisibility(View.VISIBLE);
        sw.setChecked(!sw.isChecked());
        JSONObject params = new JSONObject();
        String state=sw.isChecked() ? "false" :"true";
        try {
            params.put(etat, state);
        } catch (Exception ignored) {}
        xHttp.getContent(this, "https://space.app.example/data/actu/api/set/param_secu_auth.php", db.getConfig(), params, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                sw.setVisibility(View.VISIBLE);progressBar.setVisibility(View.GONE);
                sw.setChecked(!sw.isChecked());
           ((All) Security.this.getApplication()).getConfig().update_config();
                Log.d("cc", response);
            }

            @Override
            public void onerror(VolleyError error) {
                sw.setVisibility(View.VISIBLE);progressBar.setVisibility(View.GONE);
                Toast.makeText(security,security.getString(R.string.error),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                sw.setVisibility(View.VISIBLE);progressBar.setVisibility(View.GONE);
                Toast.makeText(security,security.getString(R.string.error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * setChecked here does not fire the click listeners, so startup sends no request; a switch
     * stays at its layout default unless its key is exactly "1".
     */
    private void init_value(JSONObject jsonObject) {
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });

        try {
            if (jsonObject.has("auth_zone_connexion") && jsonObject.getString("auth_zone_connexion").equals("1")){
                ((MaterialSwitch) findViewById(R.id.confirm_zone)).setChecked(true);
            }
            if (jsonObject.has("auth_confirm_mail") && jsonObject.getString("auth_confirm_mail").equals("1")){
                ((MaterialSwitch) findViewById(R.id.confirm_mail)).setChecked(true);
            }
        } catch (Exception ignored) {}
    }

}
