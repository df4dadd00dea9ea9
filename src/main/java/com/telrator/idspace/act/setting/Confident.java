/*
 * Privacy settings screen with three spinners for page extension, licence and post visibility, and
 * three switches for follow, tag and search. The spinners are filled from string arrays and then
 * set from stored config indices, and the switches are set from stored flags. Saving posts the
 * selected positions and the inverted switch flags through sReq.param_confident. A progress dialog
 * is cancelled in every callback, and the config is updated on success.
 */
package com.telrator.idspace.act.setting;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;

import org.json.JSONException;
import org.json.JSONObject;

public class Confident extends AppCompatActivity {
    /**
     * Refers to the activity so the anonymous callbacks in save_data can use it as a Context.
     */
    Confident confident;
    Spinner sp_ext;
    Spinner sp_licence;
    Spinner sp_ext_post;
    MaterialSwitch sw_tag;
    MaterialSwitch sw_search;
    MaterialSwitch sw_follow;
    DatabaseManager db;
    DataConfig dataCongig;
    ProgressTacheDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_confident);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        confident=this;
        All all = ((All) getApplication());
        db = all.getDb();
        dataCongig = all.dc;
        dialog = new ProgressTacheDialog(this);
        sw_tag=findViewById(R.id.sw_tag);
        sw_search=findViewById(R.id.sw_search);
        sw_follow=findViewById(R.id.sw_follow);
        sp_ext=findViewById(R.id.sp_ext);
        sp_licence=findViewById(R.id.sp_licence);
        sp_ext_post=findViewById(R.id.sp_ext_post);
        // init_setting runs first so each spinner already has its entries when init_value selects
        // one by index.
        init_setting();
        initclick();
        init_value(dataCongig.getConfig());
    }

    /**
     * Each spinner gets its own ArrayAdapter over a string-array resource, using the platform's
     * simple item and dropdown layouts. The order of each array defines the index that is stored
     * and sent for that choice.
     */
    public void init_setting() {
        // Remplir le premier Spinner (extension des pages)
        String[] array_ext = getResources().getStringArray(R.array.array_extension_page);
        ArrayAdapter<String> ext_Adapt = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                array_ext
        );
        ext_Adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         sp_ext.setAdapter(ext_Adapt);

        // Remplir le deuxième Spinner (licence)
        String[] array_licence = getResources().getStringArray(R.array.array_licence_page);
        ArrayAdapter<String> lic_Adapt = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                array_licence
        );
        lic_Adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         sp_licence.setAdapter(lic_Adapt);

        // Remplir le troisième Spinner (extension des posts)
        String[] array_ext_post = getResources().getStringArray(R.array.array_extension_post);
        ArrayAdapter<String> ext_post_Adapt = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                array_ext_post
        );
        ext_post_Adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_ext_post.setAdapter(ext_post_Adapt);
    }

    /**
     * Spinner values are stored as index strings and must parse as integers; for example,
     * extension "2" selects the third entry of array_extension_page. For the three switches, only
     * the value "1" changes anything: it unchecks the switch, and any other value leaves the
     * layout's initial state.
     */
    private void init_value(JSONObject config){
        try {
            if(config.has("extension")){
                if(config.getString("extension").equals("null")==false){
                    if(!config.getString("extension").isEmpty()){
                        sp_ext.setSelection(Integer.parseInt(config.getString("extension")));

                    }
                }
            }
            if(config.has("licence")){
                if(config.getString("licence").equals("null")==false){
                    if(!config.getString("licence").isEmpty()){
                        sp_licence.setSelection(Integer.parseInt(config.getString("licence")));

                    }
                }
            }
            if(config.has("post_visible")){
                if(config.getString("post_visible").equals("null")==false){
                    if(!config.getString("post_visible").isEmpty()){
                        sp_ext_post.setSelection(Integer.parseInt(config.getString("post_visible")));

                    }
                }
            }
            // A stored flag of 1 means the switch is off, the inverse of a plain on/off reading;
            // save_data writes it back the same way.
            if(config.has("auth_follow")){
                if(config.getString("auth_follow").equals("1")==true){
                    if(!config.getString("auth_follow").isEmpty()){
                        sw_follow.setChecked(false);
                    }
                }
            }
            if(config.has("auth_tag")){
                if(config.getString("auth_tag").equals("1")==true){
                    if(!config.getString("auth_tag").isEmpty()){
                        sw_tag.setChecked(false);
                    }
                }
            }
            if(config.has("auth_search")){
                if(config.getString("auth_search").equals("1")==true){
                    if(!config.getString("auth_search").isEmpty()){
                        sw_search.setChecked(false);
                    }
                }
            }
        } catch (JSONException e) {

        }
    }
    /**
     * Two buttons save and two close, each pair sharing one handler.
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
     * Adds the slide-back transition whenever either close control finishes the screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    /**
     * Sends the three spinner positions as ext, post and lic. Each switch is sent inverted to an
     * int, where checked gives 0 and unchecked gives 1, under follow, tag and sc.
     */
    private void save_data(){
        dialog.show();
        Toast.makeText(this,getString(R.string.sender), Toast.LENGTH_SHORT).show();

        JSONObject data=new JSONObject();

        try {
            data.put("ext",sp_ext.getSelectedItemPosition());
            data.put("post",sp_ext_post.getSelectedItemPosition());
            data.put("lic",sp_licence.getSelectedItemPosition());
            int f;
            int t;
            int s;
            // Example: with follow switched off, f=1 is sent; a config that later holds
            // auth_follow "1" shows the switch off again.
            if(sw_follow.isChecked()==true){
                f=0;
            }else{
                f=1;
            }
            if(sw_tag.isChecked()==true){
                t=0;
            }else{
                t=1;
            }
            if(sw_search.isChecked()==true){
                s=0;
            }else{
                s=1;
            }

            data.put("sc",s);
            data.put("tag",t);
            data.put("follow",f);
        } catch (JSONException e) {

        }

        // All three callbacks cancel the dialog. Only success asks the application config to
        // update, and it logs the raw reply under tag cc.
        sReq.param_confident(this, db.getConfig(), data, new sReq.xhr() {
            @Override
            public void onresponse(String data) {
                dialog.cancel();
                All all = ((All) getApplication());
                all.getConfig().update_config();
                Log.d("cc",data);
                Toast.makeText(confident,confident.getString(R.string.succes), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onerror(VolleyError error) {
                dialog.cancel();
                Toast.makeText(confident,confident.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                dialog.cancel();
                Toast.makeText(confident,confident.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });

    }
}
