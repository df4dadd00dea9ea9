/*
 * Builds a job-offer post from a form and hands it to the application's shared uploader. onCreate
 * wires the layout. init fills the education and contract spinners and the form fields, and
 * init_setting fills the visibility spinners and permission switches. An image shared into the app
 * then goes through apply_image just like one picked from the gallery. Every edit of the url field
 * runs lancer_req, which fetches page metadata into meta and shows or hides a link preview.
 * save_data needs a phone number and an image; it fills xhr.jsonBody with config keys, form
 * values, settings, meta and the base64 image, calls send and closes the screen.
 */
package com.telrator.idspace.add_post;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEmploie extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the gallery result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    public LinearLayout ep_post, ep_setting;
    public Spinner contrat, niveau;
    DatabaseManager db;
    EditText post_title, post_comment, url, date_exp;
    ImageView img_p;
    ProgressBar bar;
    PostImg xhr;
    Spinner ext_post, ext_zone;
    ImageButton setting_btn;
    Switch auth_repost, auth_comment;
    /**
     * Panel state shared by both back controls: 0 means the post form is shown, 1 means the
     * settings panel is shown.
     */
    int curs = 0;
    int bug = 0;
    /**
     * file_name holds the temp path returned by copyUriToTempFile; save_data treats null or empty
     * as "no image chosen".
     */
    String imgbase64 = "", file_name = "";
    JSONObject setting, img_detail;
    ProgressTacheDialog dialog_w;
    /**
     * first_url is the link whose metadata was last requested, so the same link is not fetched
     * again; it is reset to "" whenever a retry should be allowed.
     */
    String first_url = "", last_url = "";
    /**
     * Queue owned by the current preview fetch; it is replaced for each new link and cancelled
     * when the field empties and in onDestroy.
     */
    RequestQueue que;
    /**
     * Preview metadata sent with the post as a string; an empty object means no preview.
     */
    JSONObject meta = new JSONObject();
    /**
     * Path of the reduced image; this file, not the first temp copy, is shown, measured and
     * base64-encoded.
     */
    String compressedImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_emploie);
        // EdgeToEdge lets content draw behind the system bars, so the head and bottom bars are
        // sized to the status and navigation bars.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), AddEmploie.this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), AddEmploie.this);

        dialog_w = new ProgressTacheDialog(AddEmploie.this);


        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);
        url = findViewById(R.id.url);

        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener(v -> {
            curs = 1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });


        // Same logic as onBackPressed: from the settings panel it returns to the form, otherwise
        // it leaves the screen.
        findViewById(R.id.back_finish).setOnClickListener(v -> {
            if (curs == 1) {
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs = 0;
            } else {
                ((All) getApplication()).releaseExtIntent();
                finish();
            }
        });

        findViewById(R.id.sub_back_btn).setOnClickListener(v -> {
            ((All) getApplication()).releaseExtIntent();
            finish();
        });
        init();
        init_setting();

        // Shared content is read from the application object, and only the "image" type is applied
        // here.
        if (((All) getApplication()).ext_intent && ((All) getApplication()).ext_type.equals("image")) {
            apply_image(((All) getApplication()).ext_uri);
        }
    }

    public void init_setting() {
        // The positions of these arrays are what gets sent as "ext" and "zone", so "Public" is
        // sent as 0 and "Moi Uniquement" as 2; reordering them changes the stored values.
        ext_post = findViewById(R.id.ext_post);
        // Liste des éléments pour le Spinner
        String[] ext_public = {"Public", "Vos Connectés", "Moi Uniquement"};
        ArrayAdapter<String> sAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ext_public);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_post.setAdapter(sAdapter);


        ext_zone = findViewById(R.id.ext_zone);
        // Liste des éléments pour le Spinner
        String[] ext_publicZone = {"Public", "Vos Connectés", "Moi Uniquement"};
        ArrayAdapter<String> ssAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ext_publicZone);
        ssAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_zone.setAdapter(ssAdapter);


        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);

        // Both switches start checked, which save_data turns into 0 for each permission.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }

    public void init() {
        niveau = findViewById(R.id.spinner);
        // Liste des éléments pour le Spinner
        String[] choices = {"Tout niveau", "Minimum Bac", "Minimum Licence", "Minimum Master", "Minimum primaire"};
        ArrayAdapter<String> Adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, choices);
        Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        niveau.setAdapter(Adapter);


        contrat = findViewById(R.id.spinner_jobtime);
        // Liste des éléments pour le Spinner
        String[] contrat_type = {"Plein temps sur long therme", "Partiel sur Contrat", "Plein temps sur court therme", "divers contrat"};
        ArrayAdapter<String> contrat_adaper = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, contrat_type);
        contrat_adaper.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contrat.setAdapter(contrat_adaper);

        db = ((All) getApplication()).getDb();
        // The image preview itself acts as the pick button.
        findViewById(R.id.file_up_image).setOnClickListener(v -> {
            selectImage();
        });
        img_p = findViewById(R.id.file_up_image);
        bar = findViewById(R.id.progressBar6);
        post_title = findViewById(R.id.post_title);
        post_comment = findViewById(R.id.post_comment);
        // xhr is the single PostImg held by the application; this screen points it at its own
        // endpoint before any send.
        xhr = ((All) getApplication()).postimg;
        xhr.setURL("https://posts.example/data/actu/api/post/type.emploie.php");

        // Both the header action and the bottom button submit the same form.
        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> {
            save_data();
        });
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {
            save_data();
        });


        date_exp = findViewById(R.id.exp_date);
        // The text of this field is later parsed by convertDateToTimestamp when the post is sent.
        new DatePicker(date_exp, this).autoDate();

        init_scrap_url();

    }

    /**
     * Sets up the preview's remove button and the watcher that requests metadata as the link is
     * typed.
     */
    public void init_scrap_url() {
        TextView action_txt = findViewById(R.id.action_text);
        ImageView action_icon = findViewById(R.id.action_icon);
        action_txt.setText(getString(R.string.supprimer));
        action_icon.setImageDrawable(getDrawable(R.drawable.x));
        // Removing the preview also empties meta, so no link data is sent with the post.
        findViewById(R.id.action_btn).setOnClickListener(v -> {
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });

        this.url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so lancer_req must cheaply skip links it has already
                // requested.
                lancer_req();
            }
        });
    }

    private void lancer_req() {
        if (!url.getText().toString().isEmpty()) {
            String fl = LinkUtils.findFirstUrl(url.getText().toString());

            if (!first_url.equals(fl) && (fl != null && !fl.isEmpty())) {
                try {
                    // On the first link que is still null, so these calls throw and the empty
                    // catch absorbs it; later, the old fetch is cancelled so its late response
                    // cannot overwrite meta for the new link.
                    que.cancelAll(request -> true); // Annule toutes les requêtes en cours
                    que.stop(); // Arrête les nouvelles requêtes
                    que = null;
                } catch (Exception e) {

                }
                // first_url is set before the response arrives, so further keystrokes during the
                // fetch do not start duplicate requests.
                first_url = fl;
                que = Volley.newRequestQueue(AddEmploie.this);
                LinkUtils.getUrlMeta(que, fl, new xHttp.xhr() {
                    @Override
                    public void onresponse(String response) {

                        // The link itself is added to the parsed metadata so the post carries the
                        // URL together with its preview data.
                        meta = LinkUtils.onurlreponse(response);
                        try {
                            meta.put("url", fl);
                        } catch (JSONException e) {

                        }
                        Log.d("meta_conte", meta.toString());
                        // fox becomes true if any of cover, title or subtitle is usable; a cover
                        // counts only when it is non-empty and starts with "http".
                        boolean fox = false;
                        try {
                            if (meta.has("cover") && !meta.getString("cover").isEmpty() && meta.getString("cover").startsWith("http")) {
                                fox = true;
                                findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);

                                // The cover image is loaded into the preview card through
                                // ImageGen, with the database passed along.
                                new ImageGen(url.getContext(), findViewById(R.id.link_cover), meta.getString("cover"), db);

                            } else {
                                findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                            }
                            if (meta.has("title") && !meta.getString("title").isEmpty()) {
                                TextView link_top = findViewById(R.id.link_top);
                                link_top.setText(meta.getString("title"));
                                fox = true;
                            } else {
                                ((TextView) findViewById(R.id.link_top)).setText("");
                            }
                            if (meta.has("subtitle") && !meta.getString("subtitle").isEmpty()) {
                                TextView link_bottom = findViewById(R.id.link_bottom);
                                // A non-empty subtitle only triggers the bottom line; that line
                                // shows the link's domain from getFullDomain, not the subtitle
                                // text.
                                link_bottom.setText(LinkUtils.getFullDomain(fl));
                                fox = true;
                            }


                            // With nothing usable, meta is cleared and first_url reset, so the
                            // next edit retries the same link.
                            if (!fox) {
                                meta = new JSONObject();
                                first_url = "";
                                findViewById(R.id.link_frame).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }

                    @Override
                    public void onerror(VolleyError error) {
                        // A failed fetch resets first_url so the next edit can request the link
                        // again.
                        first_url = "";
                    }

                    @Override
                    public void out() {

                    }
                });
            } else {
                findViewById(R.id.link_frame).getVisibility();
            }
        } else {
            // Empty field: the pending fetch is cancelled, and the preview and its meta are
            // cleared only if a preview was showing.
            if (que != null) {
                que.cancelAll(request -> true);
            }
            first_url = "";
            if (findViewById(R.id.link_frame).getVisibility() == View.VISIBLE) {
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }
        }
    }

    /**
     * Only the phone number and an image are required; every other field is sent as typed, even
     * when empty.
     */
    public void save_data() {
        EditText edt_diplome = findViewById(R.id.diplome);
        EditText edt_competence = findViewById(R.id.competence);
        EditText edt_tel = findViewById(R.id.tel);
        EditText edt_mail = findViewById(R.id.email);

        if (!edt_tel.getText().toString().isEmpty() && file_name != null && !file_name.isEmpty()) {

            Toast.makeText(AddEmploie.this, "En cours...", Toast.LENGTH_SHORT).show();
            // If encoding fails, the post is still sent with an empty file, the name "op.png" and
            // zero size, width and height.
            try {
                imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
            } catch (Exception ev) {
                imgbase64 = "";
                file_name = "op.png";
                img_detail = new JSONObject();
                try {
                    img_detail.put("size", 0);
                    img_detail.put("width", 0);
                    img_detail.put("height", 0);
                } catch (Exception e) {

                }
            }
            JSONObject conf = db.getConfig();
            JSONObject setting = new JSONObject();

            try {

                // A checked switch is sent as 0 and an unchecked one as 1, so with the defaults
                // both permissions are sent as 0.
                int auth_repost_b = 1;
                if (auth_repost.isChecked()) {
                    auth_repost_b = 0;
                }
                int auth_comment_b = 1;
                if (auth_comment.isChecked()) {
                    auth_comment_b = 0;
                }
                setting.put("ext", ext_post.getSelectedItemPosition());
                setting.put("auth_repost", auth_repost_b);
                setting.put("zone", ext_zone.getSelectedItemPosition());
                setting.put("auth_comment", auth_comment_b);
                // Session and identity values come from the stored config; the request body is the
                // shared xhr object, so these keys overwrite whatever a previous send left there.
                xhr.jsonBody.put("key", conf.getString("session_serie"));
                xhr.jsonBody.put("session", conf.getString("session_timbre"));
                xhr.jsonBody.put("serie", conf.getString("serie"));
                xhr.jsonBody.put("directive", conf.getString("directive"));
                xhr.jsonBody.put("timbre", conf.getString("timbre"));
                xhr.jsonBody.put("file", imgbase64);
                xhr.jsonBody.put("file_name", file_name);
                xhr.jsonBody.put("imagedetail", img_detail.toString());
                xhr.jsonBody.put("title", post_title.getText().toString());
                xhr.jsonBody.put("cmt", post_comment.getText().toString());
                xhr.jsonBody.put("setting", setting.toString());

                xhr.jsonBody.put("meta",  meta.toString());
                xhr.jsonBody.put("etude",  niveau.getSelectedItemPosition());
                xhr.jsonBody.put("diplome",  edt_diplome.getText().toString());
                xhr.jsonBody.put("competence",  edt_competence.getText().toString());
                xhr.jsonBody.put("time",  contrat.getSelectedItemPosition());
                xhr.jsonBody.put("email",  edt_mail.getText().toString());
                xhr.jsonBody.put("tel",  edt_tel.getText().toString());
                xhr.jsonBody.put("url",  url.getText().toString());

                // An unreadable date is sent as -1. A missing config key makes getString throw,
                // and the catch below skips send().
                xhr.jsonBody.put("datex", ImageUtils.convertDateToTimestamp(date_exp.getText().toString()));
                xhr.send();
                Log.d("sen", "de");
            } catch (Exception e) {
                Log.d("sen", e.toString());
                Toast.makeText(AddEmploie.this, R.string.erreur_inconnue, Toast.LENGTH_SHORT).show();
                return;
            }

            // The screen closes right after send() is called.
            ((All) getApplication()).releaseExtIntent();
            finish();
        } else {
            Toast.makeText(AddEmploie.this, "Tel et image Obligatoire", Toast.LENGTH_SHORT).show();
        }
    }

    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this screen's gallery request, with data present, is
        // applied.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            apply_image(uri);
        }
    }

    private void apply_image(Uri uri) {
        // The copy shows dialog_w while it runs and cancels it on finish or error; a null result
        // leaves file_name null, so save_data refuses until another image succeeds.
        file_name = ImageUtils.copyUriToTempFile(uri, this, new ImageUtils.Event() {
            @Override
            public void onstart() {
                dialog_w.show();
            }

            @Override
            public void onfinish() {
                dialog_w.cancel();
            }

            @Override
            public void onerror(Exception e) {
                dialog_w.cancel();
            }
        });
        if (file_name != null) {
            compressedImagePath = ImageUtils.reduceImageQuality(file_name, 15, 800, 800);
            // Details are taken from the reduced file, so the sizes sent in imagedetail match the
            // bytes that get encoded.
            img_detail = ImageUtils.getImageDetails(compressedImagePath);
            Log.d("Image Details", img_detail.toString());
            this.img_p.setImageURI(Uri.fromFile(new File(compressedImagePath)));
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }


    @Override
    public void onBackPressed() {
        // Mirrors the back_finish button so both back paths behave the same.
        if (curs == 1) {
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs = 0;
        } else {
            ((All) getApplication()).releaseExtIntent();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the queue stops pending preview callbacks, which would otherwise look up
        // views of a destroyed screen.
        if (que != null) {
            que.cancelAll(request -> true);
            que.stop();
            que = null;
        }
        super.onDestroy();
    }
}
