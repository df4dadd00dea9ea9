/*
 * Lets the user write a text post, optionally pick a background image and show a preview of the
 * first link in the text, then send it with visibility and permission settings. onCreate wires the
 * header and the switch between the editor panel and the settings panel, which is tracked in curs.
 * init loads the background choices, first from a cached file and then from the server, and builds
 * them into tappable cards. Each text change updates the remaining-character counter and calls
 * lancer_req, which fetches link metadata when the first URL changes. save_data then combines
 * session values from the database config with back, the text, the settings and meta, sends them
 * through the shared PostImg, and closes the screen.
 */
package com.telrator.idspace.add_post;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.Spanable;
import com.telrator.idspace.xhr.reqEE;
import com.telrator.idspace.xhr.xHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddText extends AppCompatActivity {


    EditText text;
    LinearLayout text_back_panel,choose_back;

    EditText post_comment,post_title;
    ImageView text_back;
    DatabaseManager db;
    ImageButton def_mode;
    TextView text_nbr;


    /**
     * Panel state: 0 means the editor is shown and 1 means settings are shown. The toolbar back
     * button and onBackPressed both read it, so back closes the settings panel first and only
     * finishes the activity from the editor.
     */
    int curs=0;
    /**
     * Sent as "color". It starts as "#000", takes the URL of the last tapped background card, and
     * is overwritten with "txt" at send time when free mode is on.
     */
    String back="#000";
    /**
     * eddit_force_mode is 0 in framed mode, which has a 150-character limit, a counter and a
     * background, and 1 in free mode; denied_modde flips it.
     */
    int eddit_fore = 0,eddit_force_mode = 0;
    /**
     * first_url is the URL whose metadata was last requested or shown. Resetting it to "" lets the
     * same URL be fetched again on the next edit.
     */
    String first_url = "",last_url = "";
    /**
     * Link-preview data plus its "url" key; an empty object means no preview, and it is sent as
     * "meta".
     */
    JSONObject meta =new JSONObject();



    public LinearLayout ep_post;
    public LinearLayout ep_setting;
    ImageButton setting_btn;

    Switch auth_repost,auth_comment;
    Spinner ext_post,ext_zone;

    PostImg xhr;
    reqEE xc;
    /**
     * Volley queue for link metadata. It is created in lancer_req, replaced each time the first
     * URL changes, and stopped in onDestroy.
     */
    RequestQueue que;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_text);
        // EdgeToEdge draws under the system bars, so the head and bottom bars are sized to them to
        // keep content clear.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);



        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);
        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener(view ->{
            curs=1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);

        });
        findViewById(R.id.back_finish).setOnClickListener(view ->{
            if (this.curs==1){
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs=0;
            }else {
                finish();
            }
        });

        // Must exist before init(), which uses it for the background-list request.
        xc = new reqEE();


        findViewById(R.id.sub_back_btn).setOnClickListener(view ->{
            finish();
        });
        // init_setting fills the spinners and switches that save_data reads, so both must run
        // before the user can send.
        init();
        init_setting();

    }


    public void init_setting(){
        ext_post = findViewById(R.id.ext_post);
        // Both spinners share these three labels; save_data sends the selected position (0, 1 or
        // 2), not the label, so array order defines the codes sent.
        String[] options = {"Public", "Vos Connectées", "Moi Uniquement"};

        // 2. Créer l'Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                options
        );

        // 3. Appliquer le layout pour la liste déroulante (optionnel)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 4. Appliquer l'Adapter à votre Spinner
        ext_post.setAdapter(adapter);

        ext_zone =  findViewById(R.id.ext_zone);
        String[] options2 = {"Public", "Vos Connectées", "Moi Uniquement"};

        // 2. Créer l'Adapter
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                options2
        );

        // 3. Appliquer le layout pour la liste déroulante (optionnel)
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 4. Appliquer l'Adapter à votre Spinner
        ext_zone.setAdapter(adapter2);


        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);
        // Checked means allowed; save_data inverts these into deny flags, so the default sends 0
        // for both.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);



    }









    public void init(){
        db = ((All) getApplication()).getDb();
        text = findViewById(R.id.text);
        text_back_panel = findViewById(R.id.back_panel);
        text_back = findViewById(R.id.text_back);
        choose_back = findViewById(R.id.choose_back);
        def_mode = findViewById(R.id.def_mode);
        text_nbr = findViewById(R.id.text_nbr);
        // xhr is the PostImg held by the application object; its URL is set here and its jsonBody
        // is filled in save_data.
        xhr =  ((All) getApplication()).postimg;
        xhr.setURL("https://space.app.example/data/actu/api/post/type.text.php");
        findViewById(R.id.btn_action_btn_back).setOnClickListener(view ->{save_data();});
        findViewById(R.id.sub_follow_btn).setOnClickListener(view ->{save_data();});
        Spanable spam = new Spanable();

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Counter shows characters left out of 150, for example 40 typed gives 110. In
                    // free mode the filter is removed and the counter is hidden.
                    int remaining = 150 - text.getText().length();
                    text_nbr.setText(String.valueOf(remaining));
                }catch (Exception e){

                }
                // Runs on every edit so the link preview follows the text; lancer_req itself skips
                // the fetch when the first URL is unchanged.
                lancer_req();

            }
        });

        def_mode.setOnClickListener(view ->{
            denied_modde();
        });

        // Server list of background image URLs. On success the panel is rebuilt and the list
        // cached; on error the chooser is hidden only if no cards were already built from the
        // cache.
        xc.getSimpleContent(
                this,
                db.getConfig(),
                "https://space.app.example/data/actu/api/config/v1/get_text_back.php",
                new reqEE.xhr() {
                    @Override
                    public void onresponse(String s) {
                        struct_back_button(s);
                        Log.d("flog",s);
                    }

                    @Override
                    public void onerror(VolleyError error) {
                        Log.d("flog",String.valueOf(error));
                        if (text_back_panel.getChildCount() == 0) {
                            choose_back.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void out() {

                    }

                }
        );

        init_scrap_url();


        // The chooser is hidden first and struct_back_button shows it again only if the cached
        // JSON parses. When the file is missing getData returns null, parsing throws inside
        // struct_back_button, and its catch hides the chooser.
        try {
            choose_back.setVisibility(View.GONE);
            struct_back_button(getData());
        }catch (Exception e){
        }
    }


    /**
     * Turns the preview's action button into a remove button. It hides the preview and empties
     * meta so no link data is sent, but first_url is kept, so the same URL is not fetched again
     * until the first URL in the text changes.
     */
    public void init_scrap_url(){
        TextView tt;
        tt =  findViewById(R.id.action_text);
        ImageView icon =  findViewById(R.id.action_icon);
        tt.setText(getString(R.string.supprimer));
        icon.setImageDrawable(getDrawable(R.drawable.x));
        findViewById(R.id.action_btn).setOnClickListener(view ->{
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });

    }

    /**
     * Decides whether to fetch a link preview. Empty text clears any preview; an unchanged,
     * missing or empty first URL does nothing; a new URL cancels the old queue and requests
     * metadata for it.
     */
    private void lancer_req(){

        if (!text.getText().toString().isEmpty()){
                String fl = LinkUtils.findFirstUrl(text.getText().toString());
                if (first_url.equals(fl) || fl == null || fl.isEmpty()){
                    if (findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){

                    }else {

                    }
                }else {
                    // Dropping the previous queue keeps a slow response for an older URL from
                    // overwriting the preview. On the first call que is null, and the exception is
                    // swallowed.
                    try {
                        que.cancelAll(request -> true);
                        que.stop();
                        que = null;
                    }catch (Exception e){}
                    // Recorded before the response arrives, so further edits with the same URL do
                    // not start duplicate requests.
                    first_url = fl;
                    que = Volley.newRequestQueue(this);
                    LinkUtils.getUrlMeta(que,fl, new xHttp.xhr() {
                        @Override
                        public void onresponse(String s) {
                            boolean affisaged = false;
                            meta = LinkUtils.onurlreponse(s);
                            try {
                                meta.put("url",fl);
                            }catch (JSONException e){}

                            Log.d("meta_conte",meta.toString());
                            try {
                                // The cover is shown only when it is non-empty and starts with
                                // "http"; otherwise its card is hidden.
                                if (meta.has("cover") && !meta.getString("cover").isEmpty() && meta.getString("cover").startsWith("http")){
                                    findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                    new ImageGen(text.getContext(),(ImageView) findViewById(R.id.link_cover),meta.getString("cover"),db);
                                    affisaged = true;
                                } else {
                                    findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                                }
                                if (meta.has("title") && !meta.getString("title").isEmpty() ){
                                    TextView tt = findViewById(R.id.link_top);
                                    tt.setText(meta.getString("title"));
                                    affisaged = true;
                                } else {
                                    ((TextView) findViewById(R.id.link_top)).setText("");
                                }
                                // A non-empty subtitle makes the bottom line show the URL's
                                // domain, not the subtitle text.
                                if (meta.has("subtitle") && !meta.getString("subtitle").isEmpty() ){
                                    TextView tt = findViewById(R.id.link_bottom);
                                    tt.setText(LinkUtils.getFullDomain(fl));
                                    affisaged = true;
                                }

                                // If no part could be shown, meta and first_url are cleared so the
                                // next edit retries this URL and nothing empty is sent.
                                if (!affisaged){
                                    meta = new JSONObject();
                                    first_url = "";
                                    findViewById(R.id.link_frame).setVisibility(View.GONE);
                                }else {
                                    findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void onerror(VolleyError error) {
                            // Clearing first_url after a failure lets the next text change retry
                            // the same URL.
                            first_url = "";
                        }

                        @Override
                        public void out() {}
                    });
                }
        }else {
            // With no text, any visible preview and its metadata are dropped.
            if (findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }
            first_url = "";

        }
    }

    /**
     * Toggles between framed and free mode. Free mode uses 16sp top-aligned text with no length
     * filter, counter or background; framed mode restores the 150-character filter, 23sp centered
     * text, the counter and the background.
     */
    private void denied_modde(){
        if (eddit_force_mode==0){
            def_mode.setBackgroundColor(getResources().getColor(R.color.btn_sel_color));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.TOP);
            eddit_force_mode=1;
            text_nbr.setVisibility(View.GONE);
            text_back.setVisibility(View.GONE);
            // An empty filter array removes the 150-character LengthFilter set by framed mode.
            text.setFilters(new InputFilter[]{});
        }else {
            def_mode.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // LengthFilter applies to new input only; text already longer than 150 is not cut by
            // this call.
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            text.setGravity(Gravity.CENTER);
            text_nbr.setVisibility(View.VISIBLE);
            text_back.setVisibility(View.VISIBLE);
            eddit_force_mode=0;
        }
    }



    /**
     * Sends only when there is text. Otherwise it shows a toast and stays open.
     */
    private void save_data(){

        if (!text.getText().toString().isEmpty()){
            Toast.makeText(this,"En cours...",Toast.LENGTH_SHORT).show();
            // This local meta is the stored config holding the session values; the link preview is
            // reached as this.meta below.
            JSONObject meta = db.getConfig();
            JSONObject settings = new JSONObject();

            try {
                // The switches mean "allowed", so an unchecked switch becomes 1, a deny flag.
                int denyRepost=0,denyComment=0;
                if (auth_repost.isChecked() == false) {
                    denyRepost =1;
                }
                if (auth_comment.isChecked() == false) {
                    denyComment =1;
                }
                settings.put("ext",ext_post.getSelectedItemPosition());
                settings.put("auth_repost",denyRepost);
                settings.put("zone",ext_zone.getSelectedItemPosition());
                settings.put("auth_comment",denyComment);



                // A missing config key throws JSONException, which the catch logs; in that case
                // xhr.send() is not reached.
                xhr.jsonBody.put("key",meta.getString("session_serie"));
                xhr.jsonBody.put("session",meta.getString("session_timbre"));
                xhr.jsonBody.put("serie",meta.getString("serie"));
                xhr.jsonBody.put("directive",meta.getString("directive"));
                xhr.jsonBody.put("timbre",meta.getString("timbre"));
                if (eddit_force_mode == 1){
                    this.back = "txt";
                }
                xhr.jsonBody.put("color",this.back);
                xhr.jsonBody.put("cmt",this.text.getText().toString());
                xhr.jsonBody.put("setting",settings.toString());
                xhr.jsonBody.put("meta",this.meta.toString());
                xhr.send();
                Log.d("sen","de");
            }catch (Exception e){
                Log.d("sen",e.toString());
            }
            // The activity closes right after the send call without waiting for any result,
            // including when an exception was caught.
            finish();



        }else {
            Toast.makeText(this,"Aucun Fichier",Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Reads the cached background list from app-specific external storage. Lines are joined
     * without separators, which keeps the JSON valid. It returns null when the file is missing or
     * reading fails.
     */
    public String getData(){
        File file = new File(getExternalFilesDir(null), "idspace/dataobjets/text_back.json");
        if (!file.exists()) {
            Log.d("rl","fichier 404");
            return null;
        }
        StringBuilder data = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
            return data.toString();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("rl",e.toString());
        }
        return null;

    }

    /**
     * Expects a JSON array of image URL strings and builds one 48dp card per entry. Tapping a card
     * sets back to that URL and shows it behind the text. Any parse error hides the chooser.
     */
    private void struct_back_button(String data){
        try {
            choose_back.setVisibility(View.VISIBLE);
            JSONArray array = new JSONArray(data);
            // The old cards are cleared only after the data parses, so a bad server response
            // leaves the cards built from the cache.
            text_back_panel.removeAllViews();
            for (int i = 0; i < array.length(); i++) {
                CardView card = new CardView(this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(16,16,16,16);
                card.setLayoutParams(params);
                card.setRadius(12f);                    // bord arrondi
                card.setCardElevation(0f);
                ImageView icon = new ImageView(this);
                int sizePx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        48,                       // TA TAILLE EN DP
                        getResources().getDisplayMetrics()
                );
                icon.setLayoutParams(new ViewGroup.LayoutParams(sizePx, sizePx));
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                new ImageGen(this,icon,array.getString(i),db);

                // Captured per iteration so each card's listener keeps its own URL.
                String backUrl = array.getString(i);
                card.setOnClickListener(view -> {
                    Log.d("flog","e.toString()");
                    try {
                        this.back=backUrl;
                        new ImageGen(this,text_back,backUrl,db);
                    }catch (Exception e){
                        Log.d("flog",e.toString());
                    }
                });
                card.addView(icon);
                text_back_panel.addView(card);
            }
            // Written on a background thread, and only after every card was built without error.
            // Data loaded from the cache is written back too.
            new Thread(() -> {
                All app = ((All) getApplication());
                app.save_file_data(data,"idspace/dataobjets/text_back.json");
            }).start();
        }catch (Exception e){
            Log.d("flog",e.toString());
            choose_back.setVisibility(View.GONE);
        }


    }


    @Override
    protected void onDestroy() {
        // que stays null if no link was ever fetched.
        if (que != null) {
            que.cancelAll(request -> true);
            que.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (this.curs==1){
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs=0;
        }else {
          super.onBackPressed();
        }
    }


}
