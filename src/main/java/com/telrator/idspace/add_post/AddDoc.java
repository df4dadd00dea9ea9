/*
 * Lets the user pick a PDF, or take one shared into the app, shows a preview image of it, and
 * sends it as a new post with a title, comment and visibility settings as a JSON body to a
 * document-post endpoint. onCreate wires the views, and init and init_setting prepare the fields
 * and the settings panel. apply_doc fills the base64 fields that save_data needs before it will
 * send. While the comment is edited, lancer_req finds its first URL and fetches that page's
 * metadata through a Volley queue kept in a field, and the resulting preview data goes into meta.
 * curs records which panel is visible, and both back paths check it.
 */
package com.telrator.idspace.add_post;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.XDocConverter;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDoc extends AppCompatActivity {
    /**
     * Request code passed by selectDoc and checked in onActivityResult; despite the name, it is
     * used for the PDF pick.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * curs is 1 while the settings panel is shown and 0 while the post panel is shown.
     */
    int curs = 0, bug = 0;
    Spinner ext_post, ext_zone;
    Switch auth_repost, auth_comment;
    ProgressBar bar;
    DatabaseManager db;
    ImageView img_p;
    EditText post_comment, post_title, file_path;
    ImageButton setting_btn;
    RequestQueue que;
    PostImg xhr;
    public LinearLayout ep_post, ep_setting;
    JSONObject setting;
    /**
     * These start empty; save_data refuses to send while doc64 is still empty.
     */
    String compressedImagePath,imgbase64 = "",doc64 = "",file_name = "";
    JSONObject img_detail;
    /**
     * first_url is the URL whose metadata was last requested, so repeated edits do not refetch it;
     * resetting it to "" lets the same URL be requested again.
     */
    String first_url = "", last_url = "";
    /**
     * Link-preview data sent with the post; an empty object means there is no preview.
     */
    JSONObject meta = new JSONObject();
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_doc);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);
        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);

        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener(view -> {
            curs = 1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            // Back first closes the settings panel and only leaves the screen from the post panel;
            // each exit path from this screen calls releaseExtIntent before closing.
            if(curs == 1){
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs = 0;
            }else{
                ((All)getApplication()).releaseExtIntent();
                finish();
            }
        });
        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
            ((All)getApplication()).releaseExtIntent();
            finish();
        });


        // init must run before the shared-file check below, because apply_doc writes into
        // file_path and img_p, which init looks up.
        init();
        init_setting();

        // When the app was opened with a shared PDF, the application object holds its flag, type
        // and uri, and the document is loaded at once.
        if(((All)getApplication()).ext_intent && ((All)getApplication()).ext_type.equals("pdf")){
            apply_doc(((All)getApplication()).ext_uri);
        }
    }

    public void init_setting(){

        ext_post = findViewById(R.id.ext_post);
        // The spinner position (0 to 2) is what save_data sends, so this label order defines the
        // values sent as ext and zone.
        String[] options = new String[]{"Public", "Vos Connectées", "Moi Uniquement"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_post.setAdapter(adapter);

        ext_zone = findViewById(R.id.ext_zone);
        String[] optionsz = new String[]{"Public", "Vos Connectées", "Moi Uniquement"};
        ArrayAdapter<String> adapterz = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, optionsz);
        adapterz.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_zone.setAdapter(adapterz);

        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);
        // Both switches start on, which save_data turns into 0 for both flags.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }

    public void init(){
        db = ((All)getApplication()).getDb();
        findViewById(R.id.file_up_doc).setOnClickListener(view -> {
            selectDoc();
        });
        img_p = findViewById(R.id.file_up_image);
        bar = findViewById(R.id.progressBar6);
        post_title = findViewById(R.id.post_title);
        file_path = findViewById(R.id.file_path);
        post_comment = findViewById(R.id.post_comment);
        xhr = ((All)getApplication()).postimg;
        // The PostImg shared by the application is pointed at the document endpoint; its jsonBody
        // is filled later in save_data.
        xhr.setURL("https://api.example/data/actu/api/post/type.doc.php");

        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> {
            save_data();
        });
        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> {
            save_data();
        });

        init_scrap_url();
    }

    public void init_scrap_url(){
        TextView link_text = findViewById(R.id.action_text);
        ImageView link_icon = findViewById(R.id.action_icon);
        link_text.setText(getString(R.string.supprimer));
        link_icon.setImageDrawable(getDrawable(R.drawable.x));
        // Removing the preview empties meta so the post is sent without link data; first_url is
        // kept, so the same URL is not fetched again until it changes.
        findViewById(R.id.action_btn).setOnClickListener(view -> {
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });
        post_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit; the first_url comparison in lancer_req keeps typing from
                // firing a request on each keystroke.
                lancer_req();
            }
        });
    }
    private void lancer_req(){
        if(!post_comment.getText().toString().isEmpty()){
            String fl =  LinkUtils.findFirstUrl(post_comment.getText().toString());
            if(!first_url.equals(fl) && fl != null && !fl.isEmpty()){
                try{
                    // The previous queue is cancelled and stopped so a late response for an older
                    // URL cannot overwrite meta; on the first call que is null, and the resulting
                    // exception is swallowed.
                    que.cancelAll(request -> true);
                    que.stop();
                    que = null;
                }catch (Exception e){}
                first_url = fl;
                que =  Volley.newRequestQueue(this);
                LinkUtils.getUrlMeta(que, fl, new xHttp.xhr() {
                    @Override
                    public void onresponse(String response) {
                        // meta is rebuilt from the response and then tagged with the URL it came
                        // from.
                        meta = LinkUtils.onurlreponse(response);
                        try{
                            meta.put("url",fl);
                        } catch (JSONException e) {
                        }
                        Log.d("meta_conte", meta.toString());
                        try {
                            // is becomes true if any of cover, title or subtitle is usable. If
                            // none is, the preview is hidden, meta is cleared and first_url is
                            // reset so the URL can be retried on the next edit.
                            boolean is = false;
                            // A cover is used only when it is non-empty and starts with http;
                            // ImageGen then loads it into the link_cover view.
                            if(meta.has("cover") && !meta.getString("cover").isEmpty() && meta.getString("cover").startsWith("http")){
                                is = true;
                                findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                ImageGen imgg = new ImageGen(post_comment.getContext(),(ImageView) findViewById(R.id.link_cover),meta.getString("cover"),db);
                            }else{
                                findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                            }
                            if(meta.has("title") && !meta.getString("title").isEmpty()){
                                is = true;
                                TextView tex = findViewById(R.id.link_top);
                                tex.setText(meta.getString("title"));
                            }else{
                                ((TextView) findViewById(R.id.link_top)).setText("");
                            }
                            if(meta.has("subtitle") && !meta.getString("subtitle").isEmpty()){
                                is = true;
                                TextView tex = findViewById(R.id.link_bottom);
                                // When a subtitle exists, the bottom line shows the link's domain
                                // taken from fl, not the subtitle text.
                                tex.setText(LinkUtils.getFullDomain(fl));
                            }
                            if(!is){
                                meta = new JSONObject();
                                first_url = "";
                                findViewById(R.id.link_frame).setVisibility(View.GONE);
                            }else{
                                findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A JSONException while reading meta is rethrown as an unchecked
                            // exception.
                            throw new RuntimeException(e);
                        }
                    }
                    @Override
                    public void onerror(VolleyError error) {
                        // Clearing first_url on failure lets the next edit retry the same URL.
                        first_url = "";
                    }
                    @Override
                    public void out() {}
                });
            }else{
                if(findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){

                }else{
                }
            }
        }else{
            // With an empty comment, pending requests are cancelled, the remembered URL is
            // forgotten, and any shown preview and its meta are dropped.
            if(que != null){
                que.cancelAll(request -> true);
            }
            first_url = "";
            if(findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }
        }
    }
    private void succes(){
        Toast.makeText(this,"Post Publier",Toast.LENGTH_SHORT).show();
    }
    public void save_data(){
        // A loaded document is the only precondition; img_detail is set by the same apply_doc call
        // that fills doc64.
        if(!doc64.isEmpty()){
            Toast.makeText(this,"En cours...",Toast.LENGTH_SHORT).show();
            // Session values come from the stored config; a missing key throws JSONException,
            // which lands in the catch below, so nothing is sent and the screen stays open.
            JSONObject dirp = db.getConfig();
            JSONObject setting = new JSONObject();
            // Flags are sent as 1 when the switch is off, 0 when it is on
            int auth_rep = !auth_repost.isChecked() ? 1 : 0, auth_cmt = !auth_comment.isChecked() ? 1 : 0;
            try {
                // ext and zone are spinner positions matching the label order in init_setting.
                setting.put("ext",ext_post.getSelectedItemPosition());
                setting.put("auth_repost",auth_rep);
                setting.put("zone",ext_zone.getSelectedItemPosition());
                setting.put("auth_comment",auth_cmt);
                xhr.jsonBody.put("key",dirp.getString("session_serie"));
                xhr.jsonBody.put("session",dirp.getString("session_timbre"));
                xhr.jsonBody.put("serie",dirp.getString("serie"));
                xhr.jsonBody.put("directive",dirp.getString("directive"));
                xhr.jsonBody.put("timbre",dirp.getString("timbre"));
                xhr.jsonBody.put("file",doc64);
                xhr.jsonBody.put("img_file",imgbase64);
                xhr.jsonBody.put("img_name",file_name);
                // img_name carries the value returned by convertPdfToImage, while the document's
                // own name is sent as a fixed string.
                xhr.jsonBody.put("file_name","file_name.pdf");
                xhr.jsonBody.put("imagedetail",img_detail.toString());
                xhr.jsonBody.put("title",post_title.getText().toString());
                xhr.jsonBody.put("cmt",post_comment.getText().toString());
                xhr.jsonBody.put("setting",setting.toString());
                xhr.jsonBody.put("meta",meta.toString());
                xhr.send();
                Log.d("sen","de");
                // The activity closes right after the send is started. If building the body
                // failed, it stays open.
                ((All)getApplication()).releaseExtIntent();
                finish();
            } catch (Exception e) {
                Log.d("sen",e.toString());
            }
        }else{
            Toast.makeText(this,"Aucun Fichier",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * The picker accepts any type but narrows the choice to PDFs through EXTRA_MIME_TYPES; the
     * result arrives in onActivityResult.
     */
    private void selectDoc() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent is ignored, and any document already loaded stays.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            apply_doc(data.getData());
        }
    }
    private void apply_doc(Uri uri){
        Log.d("imtu", "");
        // With a null uri only file_name is cleared; doc64, imgbase64 and img_detail keep their
        // earlier values.
        file_name = "";
        if (uri != null) {
            file_path.setText("");
            // convertPdfToImage shows the preview in img_p, and its returned value is reused as
            // the image source for both the base64 encoding and getImageDetails.
            file_name =  XDocConverter.convertPdfToImage(uri, img_p, this);
            Log.d("imtu", file_name);
            imgbase64 = ImageUtils.convertImageToBase64(file_name);
            // doc64 is the PDF itself, read from the uri, unlike imgbase64, which is the preview
            // image.
            doc64 =  ImageUtils.UriconvertImageToBase64(uri,this);

            img_detail = ImageUtils.getImageDetails(file_name);
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }
    @Override
    public void onBackPressed() {
        // System back behaves like back_finish: it closes the settings panel first and leaves only
        // from the post panel.
        if(curs == 1){
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs = 0;
        }else{
            ((All)getApplication()).releaseExtIntent();
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        // Stopping the queue keeps pending metadata callbacks from updating views of a destroyed
        // activity.
        if(que != null){
            que.cancelAll(request -> true);
            que.stop();
            que = null;
        }
        super.onDestroy();
    }
}
