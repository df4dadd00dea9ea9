/*
 * Lets the user compose a link post: typing a URL (while the isreq switch is on) cancels any
 * pending page fetch and POSTs the URL to a server that returns page metadata, which fills the
 * title and comment fields and may start an ImageGen download into img_p as the preview image.
 * Instead, the user can pick a gallery image, or the application's pending shared image is used;
 * either is copied to a temp file, compressed and previewed. save_data picks whichever image
 * source is current, builds the request body from the stored session config and the switch and
 * spinner values, and sends it through the application's shared PostImg before closing. curs
 * records whether the settings panel is open, so back navigation first returns to the post panel.
 */
package com.telrator.idspace.add_post;

import android.content.Context;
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
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddLink extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the gallery picker's result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    DatabaseManager db;
    PostImg xhr;

    ProgressTacheDialog dialog_w;

    EditText url;
    EditText post_title;
    EditText post_comment;
    ImageView img_p;
    ImageGen imd;
    ImageButton setting_btn;

    /**
     * Holds the size, width and height object sent as "imagedetail"; set by apply_image or by
     * save_data.
     */
    JSONObject img_detail;

    /**
     * An empty imgbase64 is what save_data treats as "no image", and it refuses to send in that
     * case.
     */
    String imgbase64 = "";
    String file_name = "";

    Switch auth_repost;
    Switch auth_comment;
    Switch isreq;

    public LinearLayout ep_post;
    public LinearLayout ep_setting;
    JSONObject setting;

    /**
     * Null means no local image is pending; set by apply_image and cleared by lancer_req whenever
     * a new URL fetch starts.
     */
    String compressedImagePath;

    Spinner ext_post;
    Spinner ext_zone;

    RequestQueue que;

    /**
     * 0 while the post panel is shown, 1 while the settings panel is shown; read by both back
     * paths.
     */
    int curs = 0;
    int bug = 0;

    ProgressBar bar;
    ProgressBar bar_23;

    // Valeurs extraites de la page liée
    private String pb_title_e = "";
    private String pb_desc_e = "";
    private String pb_img_e = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_link);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        dialog_w = new ProgressTacheDialog(this);

        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);

        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener( view -> {
            curs = 1;

            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });
        
        // Same two-step behaviour as onBackPressed: from settings it only swaps panels back,
        // otherwise it leaves the screen.
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            if (curs == 1) {
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs = 0;
            } else {
                ((All)getApplication()).releaseExtIntent();
                finish();
            }
        });

        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
            ((All)getApplication()).releaseExtIntent();
            finish();
        });

        // init must run first because it sets db, que and img_p, which both the settings setup and
        // apply_image below depend on.
        init();
        init_setting();

        if (((All)getApplication()).ext_intent) {
            // Only shared content of type "image" is applied; any other type leaves the form
            // empty.
            if (((All)getApplication()).ext_type.equals("image")) {
                apply_image(((All)getApplication()).ext_uri);
            }
        }
    }

    public void init_setting() {
        ext_post = findViewById(R.id.ext_post);


        // The spinner position (0 to 2), not the label, is what save_data sends as "ext" and
        // "zone", so reordering these labels changes what the server receives.
        String[] items = {"Public", "Vos Connectées", "Moi Uniquement"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_post.setAdapter(adapter);

        ext_zone = findViewById(R.id.ext_zone);


        String[] item2s = {"Public", "Vos Connectées", "Moi Uniquement"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, item2s);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_zone.setAdapter(adapter2);

        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);

        // Both permissions start allowed; save_data inverts them, so a checked switch is sent as
        // 0.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }

    public void init() {
        db = ((All)getApplication()).getDb();
        // This queue is replaced by lancer_req on each fetch and stopped in onDestroy.
        que= Volley.newRequestQueue(this);

        // The same view is both the picker trigger and the preview target that apply_image and
        // ImageGen draw into.
        findViewById(R.id.file_up_image).setOnClickListener(view -> selectImage());

        img_p = findViewById(R.id.file_up_image);

        bar = findViewById(R.id.progressBar6);
        bar_23 = findViewById(R.id.progressB23);

        url = findViewById(R.id.url);
        post_title = findViewById(R.id.post_title);
        post_comment = findViewById(R.id.post_comment);
        isreq = findViewById(R.id.switch333);

        xhr = ((All) getApplication()).postimg;
        // postimg belongs to the application and other screens set their own URL on it, so the URL
        // is set every time this screen is created.
        xhr.setURL("https://api.example/data/actu/api/post/type.link.php");

        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> {
            save_data();
        });
        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> {
            save_data();
        });

        url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires on every edit, so with the switch on each keystroke
                // restarts the fetch from scratch.
                if (isreq.isChecked()) {
                    lancer_req();
                }
            }
        });
    }

    /**
     * Resets all metadata and image state first, so a preview or image from the previous URL
     * cannot be sent with the new one.
     */
    private void lancer_req() {
        file_name = "";
        imgbase64 = "";
        pb_title_e = "";
        pb_desc_e = "";
        pb_img_e = "";
        compressedImagePath = null;
        imd = null;

        // An empty URL still clears the state above but starts no request.
        if (!url.getText().toString().isEmpty()) {
            try {
                // Cancelling every request and discarding the queue stops an older, slower
                // response from overwriting the fields for the newer URL; any failure while
                // stopping is ignored.
                que.cancelAll(request -> true);
                que.stop();
                que  = null;
            } catch (Exception e) {

            }
            que= Volley.newRequestQueue(this);
            getPostActu(this, db.getConfig(), url.getText().toString());
            // This spinner is hidden again by onurlreponse on success or by structerror on
            // failure.
            bar_23.setVisibility(View.VISIBLE);
        }
    }

    public void save_data() {
        if (!url.getText().toString().isEmpty()) {
            // Image sources are tried in order: a remote preview (imd), then a locally picked file
            // (compressedImagePath), then none.
            if (imd == null) {
                if (compressedImagePath != null) {
                    imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
                } else {
                    // With no image at all imgbase64 stays empty, so the check below shows the
                    // ajouter_image toast and nothing is sent.
                    imgbase64 = "";
                    file_name = "ob.jpg";
                    img_detail = new JSONObject();
                    try {
                        img_detail.put("size", 0);
                        img_detail.put("width", 0);
                        img_detail.put("height", 0);
                    }catch (Exception i) {

                    }
                }
            } else {
                try {
                    // The downloaded preview is recompressed at quality 15, harder than the 30
                    // used for picked images, within 800 by 800; if this throws, imgbase64 keeps
                    // its earlier value.
                    compressedImagePath = ImageUtils.reduceImageQuality(imd.imgegetail.getString("path"), 15, 800, 800);
                    img_detail = ImageUtils.getImageDetails(compressedImagePath);
                    imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
                    file_name = compressedImagePath;
                }catch (Exception ignored){

                }
            }

            if (!imgbase64.isEmpty()) {
                Toast.makeText(this, R.string.en_cours, Toast.LENGTH_SHORT).show();

                JSONObject config = db.getConfig();
                setting = new JSONObject();

                try {
                    int d = 0;
                    int d2 = 0;

                    // Inverted flags: an unchecked "allow repost" switch sends auth_repost = 1, a
                    // checked one sends 0; auth_comment follows the same rule.
                    if (!auth_repost.isChecked()) {
                        d = 1;
                    }

                    if (!auth_comment.isChecked()) {
                        d2 = 1;
                    }

                    setting.put("ext", ext_post.getSelectedItemPosition());
                    setting.put("auth_repost", d);
                    setting.put("zone", ext_zone.getSelectedItemPosition());
                    setting.put("auth_comment", d2);

                    // getString throws if any of these config keys is missing; the catch then only
                    // logs, and the screen stays open.
                    xhr.jsonBody.put("key", config.getString("session_serie"));
                    xhr.jsonBody.put("session", config.getString("session_timbre"));
                    xhr.jsonBody.put("serie", config.getString("serie"));
                    xhr.jsonBody.put("directive", config.getString("directive"));
                    xhr.jsonBody.put("timbre", config.getString("timbre"));
                    xhr.jsonBody.put("file", imgbase64);
                    // For a remote preview the name sent is ImageGen's original path, not the
                    // compressed file that supplies the bytes.
                    xhr.jsonBody.put("file_name", imd != null ? imd.imgegetail.getString("path") : file_name);
                    xhr.jsonBody.put("imagedetail", img_detail.toString());
                    xhr.jsonBody.put("title", post_title.getText().toString());
                    xhr.jsonBody.put("cmt", post_comment.getText().toString());
                    xhr.jsonBody.put("setting", setting.toString());
                    xhr.jsonBody.put("url", url.getText().toString());
                    xhr.send();
                    // The screen closes only after send(). If the body threw, it stays open.
                    ((All)getApplication()).releaseExtIntent();
                    finish();
                } catch (Exception s){
                    Log.d("sen", s.toString());
                }
            }else {
                Toast.makeText(this, R.string.ajouter_image, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.aucun_lien_ajouter, Toast.LENGTH_SHORT).show();
        }
    }

    private void selectImage() {
        // Opens the gallery picker; the chosen image comes back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null result Intent is ignored and leaves the current image
        // unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            apply_image(selectedImageUri);
        }
    }

    private void apply_image(Uri selectedImageUri) {
        // Copies the content URI to a temp file, showing the progress dialog during the copy and
        // closing it when the copy finishes or fails; the returned path is null on failure.
        String imagePath = ImageUtils.copyUriToTempFile(selectedImageUri, this, new ImageUtils.Event() {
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

        // file_name is set before the null check, so a failed copy also clears it to null.
        file_name = imagePath;

        if (imagePath != null) {
            // Compresses to quality 30 within 800 by 800; the preview and later upload both use
            // this compressed file, not the copy.
            compressedImagePath = ImageUtils.reduceImageQuality(imagePath, 30, 800, 800);

            img_detail  = ImageUtils.getImageDetails(compressedImagePath);

            Log.d("Image Details", img_detail.toString());

            img_p.setImageURI(Uri.fromFile(new File(compressedImagePath)));
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }

    @Override
    public void onBackPressed() {
        if (curs == 1) {
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs = 0;
        } else {
            ((All)getApplication()).releaseExtIntent();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops whichever queue is current, since lancer_req may have replaced the one created in
        // init.
        que.stop();
        super.onDestroy();
    }

    /**
     * Sends the URL as a form POST parameter; a successful body goes to onurlreponse, a failure to
     * structerror, and the queue handles the request asynchronously.
     */
    public void getPostActu(Context context, JSONObject config, String url) {
        String urls = " https://api.example/data/actu/api/moteur/get_url_content.php";

        StringRequest request = new StringRequest(Request.Method.POST, urls, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                // Any exception thrown while handling the response is discarded here.
                onurlreponse(response);
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                structerror(error);
                Log.e("VolleyError", "Erreur : " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                try {
                    // This url is the method parameter string, which shadows the EditText field of
                    // the same name.
                    params.put("url", url);  // Clé et valeur des paramètres POST
                } catch (Exception e) {
                    Log.d("vold", e.toString());
                }

                return params;
            }
        };

        // Each attempt waits up to 30 seconds and is retried 3 times with the default backoff, so
        // one URL can take up to four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000, // Temps d'attente en ms
                3,     // Nombre de tentatives
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        que.add(request);
    }

    private void structerror(VolleyError error) {
        bar_23.setVisibility(View.GONE);
        // An HTTP error prints its status code and body; a failure with no response, such as a
        // timeout, prints only the message.
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            String errorMessage = new String(error.networkResponse.data);

            System.out.println("Erreur HTTP : " + statusCode);
            System.out.println("Détails de l'erreur : " + errorMessage);
        } else {
            System.out.println("Erreur réseau : " + error.getMessage());
        }
    }

    private void onurlreponse(String response) {
        bar_23.setVisibility(View.GONE);
        try {
            // Later keys override earlier ones: title, then title_r, then twitter:title, so a
            // response with both "title" and "twitter:title" shows the twitter value.
            JSONObject rp = new JSONObject(response);

            // Extraction sécurisée de pb_title_e
            if (rp.has("title") && !rp.getString("title").isEmpty()) {
                pb_title_e = rp.getString("title");
            }

            if (rp.has("title_r") && !rp.getString("title_r").isEmpty()) {
                pb_title_e = rp.getString("title_r");
            }

            if (rp.has("twitter:title") && !rp.getString("twitter:title").isEmpty()) {
                pb_title_e = rp.getString("twitter:title");
            }

            // Extraction sécurisée de pb_desc_e
            JSONObject meta = new JSONObject(rp.getString("meta"));
            if (meta.has("description") && !meta.getString("description").isEmpty()) {
                pb_desc_e = meta.getString("description");
            }

            if (meta.has("twitter:description") && !meta.getString("twitter:description").isEmpty()) {
                pb_desc_e = meta.getString("twitter:description");
            }

            // Extraction sécurisée de pb_img_e
            if (meta.has("msapplication-TileImage") && !meta.optString("msapplication-TileImage").isEmpty()) {
                pb_img_e = meta.optString("msapplication-TileImage");
            }

            if (meta.has("og:image") && !meta.optString("og:image").isEmpty()) {
                pb_img_e = meta.optString("og:image");
            }

            if (meta.has("twitter:image") && !meta.optString("twitter:image").isEmpty()) {
                pb_img_e = meta.optString("twitter:image");
            }

            // Afficher des journaux pour vérification
            Log.d("link", pb_title_e);
            Log.d("link", pb_desc_e);
            Log.d("link", pb_img_e);

            // These lines overwrite anything the user already typed in the title and comment
            // fields.
            post_title.setText(pb_title_e);
            post_comment.setText(pb_desc_e);

            Log.d("link", rp.toString());
        } catch (Exception e) {
            Log.d("link", e.toString());
            return;
        }

        try {
            if (!pb_img_e.isEmpty()) {
                // A non-null imd is what makes save_data use the downloaded preview as the post
                // image.
                imd = new ImageGen(this, img_p, pb_img_e, db);

                imd.setEvent(new ImageGen.event() {
                    @Override
                    public void onfinish() {
                        // ImageGen callbacks are wrapped in runOnUiThread so the progress bar
                        // changes run on the main thread whatever thread calls them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onstart() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });

                imd.go();
            } else {
                // No image URL: a placeholder is shown, and imd stays null from the reset in
                // lancer_req.
                img_p.setImageResource(R.drawable.baseline_image_24);
            }


        } catch (Exception ig) {

        }
    }
}
