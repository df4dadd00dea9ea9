/*
 * Lets the user edit an existing job post and send the changes. onCreate wires the two panels.
 * init then builds the education and contract spinners, takes the database and the application's
 * PostImg sender, and attaches the expiry picker. init_setting builds the visibility spinners and
 * permission switches, and crea parses the post JSON from the "data" extra into those views. Both
 * save buttons call save_data, which copies the form and the session values from the local config
 * into the sender's jsonBody, sends it and closes the screen, while curs tells the back handlers
 * which panel is showing.
 */
package com.telrator.idspace.add_post.update;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.add_post.DatePicker;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpEmploie extends AppCompatActivity {
    DatabaseManager db;
    ImageButton setting_btn;
    public Spinner contrat,niveau;
    public LinearLayout ep_post,ep_setting;
    /**
     * Taken from the application object, so it is the same instance any other screen reaching that
     * field uses. This screen sets its URL and fills its jsonBody.
     */
    PostImg xhr;
    ProgressTacheDialog dialog_w;
    EditText email,diplome,competence,tel,url;
    EditText post_title,post_comment,date_exp;
    ProgressBar bar;

    Switch auth_repost,auth_comment;
    Spinner ext_post,ext_zone;
    /**
     * jsn holds the parsed post from the intent. save_data reads its type and key, so if parsing
     * failed it throws there, nothing is sent and the screen still closes.
     */
    JSONObject setting,jsn,img_detail;
    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView img_p;
    String compressedImagePath;
    /**
     * curs is 1 while the settings panel is showing and 0 for the post panel.
     */
    int curs=0,bug=0;
    String imgbase64="";
    String file_name ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_up_emploie);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        dialog_w=new ProgressTacheDialog(this);
        ep_post=findViewById(R.id.sof_post);
        ep_setting=findViewById(R.id.sof_shetting);
        setting_btn=findViewById(R.id.go_setting_post);
        // Setting curs to 1 makes both back handlers return to the post panel instead of closing.
        setting_btn.setOnClickListener(v ->{//setting
            curs=1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });
        diplome=findViewById(R.id.diplome);
        competence=findViewById(R.id.competence);
        tel=findViewById(R.id.tel);
        url=findViewById(R.id.url);
        email=findViewById(R.id.email);
        // On the settings panel this only swaps back to the post panel. Otherwise it finishes
        // without saving.
        findViewById(R.id.back_finish).setOnClickListener(v ->{
            if(curs==1){
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs=0;
            }else{
                finish();
            }
        });
        findViewById(R.id.sub_back_btn).setOnClickListener(v ->finish());
        init();
        init_setting();
        // Must run after init and init_setting, since it fills views and spinners that they look
        // up and give adapters to.
        crea();
    }

    private void crea() {
        try {

            jsn=new JSONObject(getIntent().getStringExtra("data"));
            // Settings are loaded for every type, before the type check.
            struct_setting();
            // Only types containing "emploie" fill the job fields. Any other type keeps the form
            // at its defaults.
            if (jsn.getString("type").contains("emploie")){
                try {
                    // Stored text uses "/dz" and "/pc" for "#" and "%", so "Dev /dz1" shows as
                    // "Dev #1". save_data sends the edited text as typed.
                    post_title.setText(jsn.getString("title").replace("/dz","#").replace("/pc","%"));
                    post_comment.setText(jsn.getString("commentaire").replace("/dz","#").replace("/pc","%"));
                    if(jsn.has("etude")) {
                        // The level is stored as an index string, so "2" selects the third option.
                        // One catch covers this whole block, so a non-numeric value stops every
                        // later field from being filled.
                        niveau.setSelection(Integer.parseInt(jsn.getString("etude")));
                    }
                    if(jsn.has("temps")) {
                        contrat.setSelection(Integer.parseInt(jsn.getString("temps")));
                    }
                    if(jsn.has("diplome")) {
                        diplome.setText(jsn.getString("diplome"));
                    }
                    if (jsn.has("competence")){

                        competence.setText(jsn.getString("competence"));
                    }
                    if(jsn.has("tel")) {

                        tel.setText(jsn.getString("tel"));
                    }
                    if(jsn.has("url")) {
                        url.setText(jsn.getString("url"));
                    }
                    if(jsn.has("email")) {
                        email.setText(jsn.getString("email"));
                    }
                    if(jsn.has("cover")) {

                        new ImageGen(this,img_p,jsn.getString("cover"),db);
                    }
                    // expire_date is read without a has check and runs last, so a post lacking it
                    // still gets all other fields. save_data turns the shown date back into a
                    // timestamp.
                    date_exp.setText(ImageUtils.convertTimestampToDate(Long.parseLong(jsn.getString("expire_date"))));

                }catch (Exception e){
                    Log.d("update2",e.toString());
                }
            }

        }catch (JSONException e){
            Log.d("update",e.toString());
        }


    }
    private void struct_setting() {
        try {
            // "1" means reposting is off, so the switch is unchecked. Any other value leaves it
            // checked as init_setting set it, mirroring save_data, which sends 1 for an unchecked
            // switch.
            if(jsn.getString("set_share").equals("1")){
                auth_repost.setChecked(false);
            }
            if(jsn.getString("set_comment").equals("1")){
                auth_comment.setChecked(false);
            }

            // set_satut and set_zone are spinner indexes kept as strings. One catch covers all
            // four steps, so a missing set_comment also skips both selections.
            ext_post.setSelection(Integer.parseInt(jsn.getString("set_satut")));
            ext_zone.setSelection(Integer.parseInt(jsn.getString("set_zone")));
        }catch (Exception e){
            Log.d("update",e.toString());
        }

    }

    public void init_setting(){

        ext_post=findViewById(R.id.ext_post);
        String[] options = getResources().getStringArray(R.array.options_visibility);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_post.setAdapter(adapter);
        ext_zone=findViewById(R.id.ext_zone);
        String[] options_ = getResources().getStringArray(R.array.options_visibility);
        ArrayAdapter<String> adapter_ = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options_);
        adapter_.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_zone.setAdapter(adapter_);
        auth_comment=findViewById(R.id.switch1);
        auth_repost=findViewById(R.id.switch2);
        // Both switches start checked, and struct_setting can only uncheck them.
        auth_repost.setChecked(true);auth_comment.setChecked(true);
    }
    public void init(){

        // Spinner niveau d'etude
        niveau = findViewById(R.id.spinner);

        // Options pour le Spinner
        String[] options = getResources().getStringArray(R.array.options_education_level);

        // Adaptateur pour remplir le Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Remplir le Spinner
        niveau.setAdapter(adapter);

        //type de contrat------------------------------------------------------------
        contrat = findViewById(R.id.spinner_jobtime);

        // Options pour le Spinner
        String[] options_ = getResources().getStringArray(R.array.options_job);

        // Adaptateur pour remplir le Spinner
        ArrayAdapter<String> adapter_ = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options_);
        adapter_.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Remplir le Spinner
        contrat.setAdapter(adapter_);

        //BDD_connexion -----------------------------------
        db = ((All)this.getApplication()).getDb();
        // Récupère les éléments de la vue
        img_p = findViewById(R.id.file_up_image);
        bar=findViewById(R.id.progressBar6);
        post_title=findViewById(R.id.post_title);
        post_comment=findViewById(R.id.post_comment);

        // Récupère l'instance partagée d'envoi et définit l'URL de mise à jour
        xhr = ((All)this.getApplication()).postimg;
        // The URL is set here, before any button can reach save_data and send.
        xhr.setURL("https://app-backend.example/data/actu/api/post/up.post.php");


        //Button back
        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> {
            // Both the back action button and the follow button save, send and close the screen.
            save_data();
        });
        //Button next
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {
            save_data();
        });

        date_exp=findViewById(R.id.exp_date);
        DatePicker dtp = new DatePicker(date_exp,this);
        // crea runs later and overwrites date_exp with the post's stored expiry when it is
        // present.
        dtp.autoDate();



    }

    public void save_data(){

        // The local config supplies the five session values. A missing key throws inside the try,
        // so send is skipped.
        JSONObject data = db.getConfig();
        JSONObject setting_final = new JSONObject();
        try {

            // The flags invert the switches: a checked (allowed) switch sends 0, an unchecked one
            // sends 1.
            int auth_share=0,auth_comt=0;

            if (!auth_repost.isChecked()){
                auth_share=1;
            }
            if (!auth_comment.isChecked()){
                auth_comt=1;
            }
            // Spinner positions are zero-based, and the settings go out nested as a JSON string,
            // e.g. {"ext":0,"auth_repost":1,"zone":2,"auth_comment":0} when reposting is switched
            // off.
            setting_final.put("ext",ext_post.getSelectedItemPosition());
            setting_final.put("auth_repost",auth_share);
            setting_final.put("zone",ext_zone.getSelectedItemPosition());
            setting_final.put("auth_comment",auth_comt);
            xhr.jsonBody.put("key", data.getString("session_serie"));
            xhr.jsonBody.put("session", data.getString("session_timbre"));
            xhr.jsonBody.put("serie", data.getString("serie"));
            xhr.jsonBody.put("directive", data.getString("directive"));
            xhr.jsonBody.put("timbre", data.getString("timbre"));
            xhr.jsonBody.put("type", jsn.getString("type"));
            Log.d("update",jsn.getString("type"));
            xhr.jsonBody.put("ckey", jsn.getString("key"));
            xhr.jsonBody.put("title",post_title.getText().toString());
            xhr.jsonBody.put("cmt",post_comment.getText().toString());
            xhr.jsonBody.put("setting",setting_final.toString());
            xhr.jsonBody.put("etude",niveau.getSelectedItemPosition());
            xhr.jsonBody.put("diplome",diplome.getText().toString());
            xhr.jsonBody.put("competence",competence.getText().toString());
            xhr.jsonBody.put("time",contrat.getSelectedItemPosition());
            xhr.jsonBody.put("email",email.getText().toString());
            xhr.jsonBody.put("tel",tel.getText().toString());
            xhr.jsonBody.put("url",url.getText().toString());
            // The date text is turned back into a timestamp, the reverse of the conversion in
            // crea.
            xhr.jsonBody.put("datex", ImageUtils.convertDateToTimestamp(date_exp.getText().toString()));
            xhr.send();
            Log.d("sen","de");

        }catch (Exception e){
            Log.d("sen",e.toString());}
        // Outside the try, so the screen closes whether or not the request was sent.
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back from the settings panel returns to the post panel. Only from the post panel does it
        // release the application's ext intent and leave.
        if(curs==1){
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs=0;
        }else{
            ((All) this.getApplication()).releaseExtIntent();
            super.onBackPressed();
        }

    }
}
