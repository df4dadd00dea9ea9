/*
 * Lets the user edit an existing post, whether media, text or commerce, and send the changes.
 * onCreate wires the two panels. init finds the fields, hides the image block, builds the currency
 * spinner, pre-fills the phone and takes the application's PostImg sender, and init_setting builds
 * the visibility spinners and switches. crea then parses the "data" extra and chooses, by type,
 * which blocks stay visible and which struct method fills them. Both save buttons call save_data,
 * which sends the common and commerce fields for every type and closes the screen, while curs
 * tells the back handlers which panel is showing.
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.DatePicker;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpPost extends AppCompatActivity {
    DatabaseManager db;
    ImageButton setting_btn;
    public LinearLayout ep_post,ep_setting;
    /**
     * This is the same instance as the application's postimg field. This screen sets its URL and
     * fills its jsonBody.
     */
    PostImg xhr;
    DatePicker dtp;
    EditText prix,tel,date_exp,objet;
    private Spinner prix_devise;
    EditText post_title,post_comment,date;

    Switch auth_repost,auth_comment;
    Spinner ext_post,ext_zone;
    JSONObject setting,jsn,img_detail;
    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView img_p;
    String compressedImagePath;
    /**
     * 1 while the settings panel shows, 0 for the post panel.
     */
    int curs=0;
    String file_name ="";
    int bug=0;
    String imgbase64="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_up_post);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        ep_post=findViewById(R.id.sof_post);
        ep_setting=findViewById(R.id.sof_shetting);
        setting_btn=findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener(v ->{//setting
            curs=1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });

        // From settings this swaps back to the post panel. From the post panel it finishes without
        // saving.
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
        // Runs last because it writes into views and spinners set up by init and init_setting.
        crea();
    }

    private void crea() {
        try {

            // If the extra cannot be parsed, the exception is swallowed and the form keeps its
            // init defaults.
            jsn=new JSONObject(getIntent().getStringExtra("data"));
            struct_setting();
            // The checks run in this order, so a type containing both "img" and "ec" takes the
            // image branch. A type matching none fills only the settings.
            if (jsn.getString("type").contains("img") || jsn.getString("type").contains("doc")){
                findViewById(R.id.block_ec).setVisibility(View.GONE);
                StructImage();

            } else if (jsn.getString("type").contains("vid") || jsn.getString("type").contains("carousel") || jsn.getString("type").contains("txt")){
                // Video, carousel and text posts hide the title too, so StructComment fills just
                // the comment and image.
                findViewById(R.id.block_ec).setVisibility(View.GONE);
                findViewById(R.id.block_title).setVisibility(View.GONE);
                StructComment();
            } else if (jsn.getString("type").contains("ec")) {
                // section commerce
                structec();
            }

        }catch (JSONException e){
        }


    }
    private void struct_setting() {
        try {
            // "1" means the permission is off, so the switch is unchecked, mirroring save_data,
            // which sends 1 for an unchecked switch. One catch covers all four steps, so an early
            // failure skips the rest.
            if(jsn.getString("set_share").equals("1")){
                auth_repost.setChecked(false);
            }
            if(jsn.getString("set_comment").equals("1")){
                auth_comment.setChecked(false);
            }

            ext_post.setSelection(Integer.parseInt(jsn.getString("set_satut")));
            ext_zone.setSelection(Integer.parseInt(jsn.getString("set_zone")));
        }catch (Exception e){
            Log.d("update",e.toString());
        }

    }


    private void StructImage(){
        try {
            // "/dz" and "/pc" stand for "#" and "%", so "Sale /pc10" shows as "Sale %10". A
            // missing title throws before the comment and image are set, and the empty catch hides
            // it.
            post_title.setText(jsn.getString("title").replace("/dz","#").replace("/pc","%"));
            post_comment.setText(jsn.getString("commentaire").replace("/dz","#").replace("/pc","%"));
            if(jsn.has("cover")) {
                // The image block is shown only when the post carries an image, since init hides
                // it.
                findViewById(R.id.block_img).setVisibility(View.VISIBLE);
                new ImageGen(this,img_p,jsn.getString("cover"),db);
            }
            // cover and img both go to img_p, so when both exist the img value is applied after
            // the cover.
            if (jsn.has("img")) {
                findViewById(R.id.block_img).setVisibility(View.VISIBLE);
                new ImageGen(this,img_p,jsn.getString("img"),db);
            }
        }catch (Exception e){}

    }
    private void StructComment() {
        try {
            post_comment.setText(jsn.getString("commentaire").replace("/dz","#").replace("/pc","%"));
            if (jsn.has("cover")) {
                findViewById(R.id.block_img).setVisibility(View.VISIBLE);
                new ImageGen(this, img_p, jsn.getString("cover"), db);
            }
            if (jsn.has("img")) {
                findViewById(R.id.block_img).setVisibility(View.VISIBLE);
                new ImageGen(this, img_p, jsn.getString("img"), db);
            }
        }catch (Exception e){}

    }
    public void structec(){
        try {
            post_title.setText(jsn.getString("title").replace("/dz","#").replace("/pc","%"));
            post_comment.setText(jsn.getString("commentaire").replace("/dz","#").replace("/pc","%"));
            // prix is read without a has check, so a post without it stops every later field here.
            prix.setText(jsn.getString("prix"));
            if(jsn.has("devise")) {
                // devise is an index into init's options: "0" selects CFA, "1" EURO.
                prix_devise.setSelection(Integer.parseInt(jsn.getString("devise")));
            }

            if (jsn.has("tel")){
                tel.setText(jsn.getString("tel"));
            }
            if (jsn.has("cover")){
                findViewById(R.id.block_img).setVisibility(View.VISIBLE);
                new ImageGen(this,img_p,jsn.getString("cover"),db);
            }
            if(jsn.has("objet")) {
            // An empty objet leaves the field as it is.
            if(!jsn.getString("objet").isEmpty()){
                objet.setText(jsn.getString("objet"));
            }

            }

            // expire_date runs last, so its absence skips nothing else. save_data converts the
            // shown date back to a timestamp.
            date_exp.setText(ImageUtils.convertTimestampToDate(Long.parseLong(jsn.getString("expire_date"))));



        }catch (Exception e){};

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
        date_exp=findViewById(R.id.exp_date);
        tel=findViewById(R.id.tel);
        prix=findViewById(R.id.prix);
        objet=findViewById(R.id.objet);
        img_p=findViewById(R.id.file_up_image);
        // Hidden until a struct method finds an image in the post.
        findViewById(R.id.block_img).setVisibility(View.GONE);
        dtp = new DatePicker(this.date_exp,this);
        dtp.autoDate();

        //devise
        prix_devise = findViewById(R.id.spinner);
        // Order matters because save_data sends the position: 0 for CFA, 1 for EURO.
        String[] options = {"CFA","EURO"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prix_devise.setAdapter(adapter);

        //BDD_connexion -----------------------------------
        db = ((All)this.getApplication()).getDb();
        post_title=findViewById(R.id.post_title);
        post_comment=findViewById(R.id.post_comment);
        // Pré-remplit le téléphone depuis la configuration locale
        try{
            // This local jsn shadows the post field and holds the config. Its phone is only a
            // default, which structec replaces when the post has tel.
            JSONObject jsn =db.getConfig();
            tel.setText(jsn.getString("tel"));
        }catch (Exception e){
            Log.d("exc",e.toString());
        }
        // Récupère l'instance partagée d'envoi et définit l'URL de mise à jour
        xhr = ((All)this.getApplication()).postimg;
        // Set here so the URL is in place before any button reaches save_data.
        xhr.setURL("https://app-backend.example/data/actu/api/post/up.post.php");


        //Button back
        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> {
            // Both the back action button and the follow button save, send and close.
            save_data();
        });
        //Button next
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {
            save_data();
        });

    }
    public void save_data(){
        // The toast shows before the attempt, whatever its outcome.
        Toast.makeText(this,"En cours...",Toast.LENGTH_SHORT).show();
        JSONObject data = db.getConfig();
        JSONObject setting_final = new JSONObject();
        try {
            // A checked (allowed) switch sends 0, an unchecked one sends 1.
            int auth_share=0,auth_comt=0;

            if (!auth_repost.isChecked()){
                auth_share=1;
            }
            if (!auth_comment.isChecked()){
                auth_comt=1;
            }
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
            // Commerce fields go out for every type, carrying whatever the views hold even when
            // their block is hidden, such as the config phone pre-filled in init.
            xhr.jsonBody.put("objet",objet.getText().toString());
            xhr.jsonBody.put("prix",prix.getText().toString());
            xhr.jsonBody.put("tel",tel.getText().toString());
            xhr.jsonBody.put("devise",prix_devise.getSelectedItemPosition());
            // Reverse of crea's conversion: the shown date becomes a timestamp.
            xhr.jsonBody.put("datex",ImageUtils.convertDateToTimestamp(date_exp.getText().toString()));
            // Settings are nested as a JSON string such as
            // {"ext":1,"auth_repost":0,"zone":0,"auth_comment":1}.
            xhr.jsonBody.put("setting",setting_final.toString());
            xhr.send();
            Log.d("sen","de");

        }catch (Exception e){
            Log.d("sen",e.toString());}
        // Outside the try, so the screen closes whether or not the request was sent. A missing
        // config key throws before send.
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back from settings returns to the post panel. Otherwise the default back handling runs.
        if(curs==1){
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs=0;
        }else{
            super.onBackPressed();
        }

    }
}
