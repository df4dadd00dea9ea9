/*
 * Activity for composing and publishing an image post. An image arrives either from the app's
 * shared-intent state at start, or from the gallery by way of ImageEditView, whose result comes
 * back through an AppSession listener and reload. apply_image copies and compresses it, then
 * records its details and dominant colour. As the comment text changes, the first URL in it is
 * fetched for a link preview held in meta. save_data runs only once apply_image has produced a
 * file; it fills the shared PostImg body with session values, image data, text, settings and meta,
 * sends it and closes.
 */
package com.telrator.idspace.add_post;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.palette.graphics.Palette;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ImageEditView;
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

public class AddImage extends AppCompatActivity {
    /**
     * Shared sender owned by the application; save_data fills its jsonBody key by key and then
     * calls send.
     */
    PostImg xhr;
    JSONObject setting;
    Switch auth_repost,auth_comment;
    Spinner ext_post,ext_zone;
    public LinearLayout ep_post,ep_setting;
    ImageButton setting_btn;
    /**
     * 0 while the post panel is shown, 1 while the settings panel is shown; both back handlers use
     * it to return to the post panel instead of closing.
     */
    int curs = 0;
    DatabaseManager db;
    ProgressTacheDialog dialog_w;
    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView img_p;
    EditText post_title,post_comment;
    int bug = 0;
    /**
     * file_name holds the temp copy path from apply_image and is the only check save_data makes;
     * first_url is the URL whose metadata was last requested, so repeated edits with the same URL
     * do not refetch.
     */
    String file_name = "",first_url = "";
    ProgressBar bar;
    /**
     * Volley queue for link metadata, rebuilt for each new URL and stopped in onDestroy.
     */
    RequestQueue que;

    /// image encoder
    String compressedImagePath,imgbase64 = "";
    /**
     * Details of the compressed image; the palette callback later adds a "color" key to this same
     * object.
     */
    JSONObject img_detail;

    /// link data
    String last_url = "";
    /**
     * Link preview data sent as "meta"; reset to an empty object whenever the preview is removed
     * or nothing usable was found.
     */
    JSONObject meta = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_image);
        // The top padding stays 0 because the head bar is sized to the status bar on the next
        // line.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), AddImage.this);
        // Cible tes layouts
        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);

        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener(v -> {
            curs = 1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });
        dialog_w = new ProgressTacheDialog(this);
        // From settings this only switches back to the post panel; otherwise it closes like the
        // other exit buttons.
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            if (curs == 1) {
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs = 0;
            }else {
                ((All) getApplication()).releaseExtIntent();
                finish();
            }
        });
        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
            ((All) getApplication()).releaseExtIntent();
            finish();
        });
        // init must come first: apply_image below uses img_p, which init assigns.
        init();
        init_setting();
        Log.d("type",((All) getApplication()).ext_type);
        // A shared image skips the gallery and the editor and is applied directly from the
        // application's ext_uri.
        if (((All) getApplication()).ext_intent == true) {
            if (((All) getApplication()).ext_type.equals("image") == true) {
                apply_image(((All) getApplication()).ext_uri);
            }
        }
    }
    /**
     * Both spinners show the same three options; save_data sends the selected position (0, 1 or
     * 2), not the text.
     */
    public void init_setting() {
        ext_post = findViewById(R.id.ext_post);
        // Tableau des options
        String[] items = { "Public","Vos Connectés","Moi Uniquement"};

        // Adaptateur
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                items
        );

        // Style du dropdown (liste déroulante)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Appliquer à ton Spinner
        ext_post.setAdapter(adapter);
        ext_zone = findViewById(R.id.ext_zone);
        // Tableau des options
        String[] items2 = { "Public","Vos Connectés","Moi Uniquement"};

        // Adaptateur
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                items2
        );

        // Style du dropdown (liste déroulante)
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Appliquer à ton Spinner
        ext_zone.setAdapter(adapter2);
        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);
        // Both permissions start on; save_data inverts them, so a checked switch is sent as 0.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }
    public void init() {
        db = ((All) getApplication()).getDb();
        // The same view is both the click target that opens the gallery and the preview that
        // apply_image fills.
        findViewById(R.id.file_up_image).setOnClickListener(view -> {
            selectImage();
        });
        img_p = findViewById(R.id.file_up_image);
        bar = findViewById(R.id.progressBar6);
        post_title = findViewById(R.id.post_title);
        post_comment = findViewById(R.id.post_comment);
        xhr = ((All) getApplication()).postimg;
        xhr.setURL("https://space.app.example/data/actu/api/post/type.img.php");
        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> save_data());
        // When the editor finishes, reload reads the edited image from AppSession and applies it.
        AppSession.Pointer().setListener(new AppSession.SimpleListener() {
            @Override
            public void onSimpleFinish() {
                Log.d("initi","finis");
                reload();
            }
        });
        // Needs post_comment, assigned just above.
        init_scrap_url();
    }
    public void init_scrap_url() {
        TextView act_t = findViewById(R.id.action_text);
        ImageView act_g = findViewById(R.id.action_icon);
        // The preview's action button is labelled delete; clicking it hides the preview and
        // empties meta, so no link data is sent.
        act_t.setText(getString(R.string.supprimer));
        act_g.setImageDrawable(getDrawable(R.drawable.x));
        findViewById(R.id.action_btn).setOnClickListener(view -> {
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });
        post_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the comment text rechecks it for a URL.
                lancer_req();
            }
        });
    }
    /**
     * Empty text cancels pending requests, forgets the URL and hides the preview; otherwise only a
     * first URL that differs from first_url, and is non-null and non-empty, starts a request.
     */
    private void lancer_req() {
        if(post_comment.getText().toString().isEmpty()) {
            if (que != null) {
                que.cancelAll(request -> true);
            }
            first_url = "";
            if (findViewById(R.id.link_frame).getVisibility() == View.VISIBLE) {
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }
        }else {
            String r = LinkUtils.findFirstUrl(post_comment.getText().toString());
            // For example, going from "see a.com" to "see a.com ok" finds the same URL, so no new
            // request starts.
            if (first_url.equals(r) == false){
                if (r!= null) {
                    if (!r.isEmpty()){
                        // The previous queue is cancelled and stopped; any exception here is
                        // ignored, including when no queue exists yet.
                        try{
                            que.cancelAll(request -> true);
                            que.stop();
                            que = null;
                        }catch (Exception e){

                        }
                        // Set before the response arrives so that edits during the request do not
                        // start duplicates; onerror clears it so the same URL is retried on the
                        // next edit.
                        first_url = r;
                        que = Volley.newRequestQueue(this);
                        LinkUtils.getUrlMeta(que, r, new xHttp.xhr() {
                            @Override
                            public void onresponse(String s) {
                                // Becomes true when at least one of cover, title or subtitle is
                                // usable.
                                boolean m = false;
                                meta = LinkUtils.onurlreponse(s);
                                try {
                                    // The source URL is stored in meta so it goes out with the
                                    // post.
                                    meta.put("url", r);
                                } catch (JSONException e) {

                                }
                                Log.d("meta_conte", meta.toString());
                                try {
                                    findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.link_top)).setText("");
                                    if (meta.has("cover")) {
                                        if (!meta.getString("cover").isEmpty()) {
                                            // A cover is shown only when it starts with "http".
                                            if (meta.getString("cover").startsWith("http") == true) {
                                                m = true;
                                                findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                                ImageGen img = new ImageGen(post_comment.getContext(), findViewById(R.id.link_cover), meta.getString("cover"), db);
                                            }
                                        }
                                    }
                                    if (meta.has("title")) {
                                        if (!meta.getString("title").isEmpty()) {
                                            m = true;
                                            ((TextView) findViewById(R.id.link_top)).setText(meta.getString("title"));
                                        }
                                    }
                                    if (meta.has("subtitle")) {
                                        if (!meta.getString("subtitle").isEmpty()) {
                                            // A non-empty subtitle makes the bottom line show the
                                            // URL's domain, not the subtitle text.
                                            m = true;
                                            ((TextView) findViewById(R.id.link_bottom)).setText(LinkUtils.getFullDomain(r));
                                        }

                                    }
                                    // With nothing usable, meta and first_url are reset, so the
                                    // next edit tries again.
                                    if (m == false) {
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
                            public void out() {

                            }
                            @Override
                            public void onerror(VolleyError x) {
                                first_url = "";
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * The edited image's URI is taken from AppSession, where the editor left it.
     */
    private void reload() {
        Uri out = AppSession.getInstance(this).final_cam;
        apply_image(out);
    }

    private void succes() {
        Toast.makeText(this, "Post Publier", Toast.LENGTH_SHORT).show();
    }

    public void save_data() {
        JSONObject config;
        if (file_name != null && !file_name.isEmpty()) {

            Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();
            // The compressed file is encoded, not the temp copy.
            imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
            config = db.getConfig();
            JSONObject send_data = new JSONObject();
            try {
                // Inverted flags: an unchecked repost switch sends auth_repost 1, a checked one
                // sends 0.
                int a = !(auth_repost.isChecked()) ? 1 : 0;
                int b = !(auth_comment.isChecked()) ? 1 : 0;
                send_data.put("ext", ext_post.getSelectedItemPosition());
                send_data.put("auth_repost", a);
                send_data.put("zone", ext_zone.getSelectedItemPosition());
                send_data.put("auth_comment",b);
                // Stored config values go out under different names, for example session_serie as
                // "key" and session_timbre as "session".
                xhr.jsonBody.put("key", config.getString("session_serie"));
                xhr.jsonBody.put("session", config.getString("session_timbre"));
                xhr.jsonBody.put("serie", config.getString("serie"));
                xhr.jsonBody.put("directive", config.getString("directive"));
                xhr.jsonBody.put("timbre", config.getString("timbre"));
                xhr.jsonBody.put("file", imgbase64);
                xhr.jsonBody.put("file_name", file_name);

                // The colour is included only if palette generation has already finished by now.
                xhr.jsonBody.put("imagedetail", img_detail.toString());
                xhr.jsonBody.put("title", post_title.getText().toString());
                xhr.jsonBody.put("cmt", post_comment.getText().toString());
                // Settings, image details and meta are each sent as a JSON string nested inside
                // the body.
                xhr.jsonBody.put("setting", send_data.toString());
                xhr.jsonBody.put("meta", meta.toString());
                xhr.send();
                Log.d("sen", send_data.toString());
                // The activity closes as soon as the send is started. If building the body threw,
                // it stays open. No response is awaited here.
                ((All) getApplication()).releaseExtIntent();
                finish();
            } catch (Exception e) {
                Log.d("sen", e.toString());
            }

        } else {
            Toast.makeText(this, "Aucun Fichier", Toast.LENGTH_SHORT).show();

        }

    }

    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image comes back in onActivityResult.
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Falls back to the URI's own path when the query returns no cursor; otherwise reads the DATA
     * column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked image is not applied here: it is stored in AppSession and ImageEditView opens
        // with type "statut", and the result returns through the listener set in init.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            AppSession.getInstance(this).croped_image = imageUri;
            Intent intent = new Intent(this, ImageEditView.class);
            intent.putExtra("type", "statut");
            startActivity(intent);
        }
    }

    private void apply_image(Uri uri) {
        // Returns the temp file path, or null on failure; the callbacks show and hide the progress
        // dialog.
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
            // Compresser l'image
            compressedImagePath = ImageUtils.reduceImageQuality(file_name, 20);

            JSONObject imageDetails = ImageUtils.getImageDetails(compressedImagePath);
            Log.d("Image Details",imageDetails.toString());
            img_p.setImageURI(Uri.fromFile(new File(compressedImagePath)));

            Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
            try {
                // Generation is asynchronous, so "color" is added to imageDetails after img_detail
                // is assigned below; they are the same object, so it appears there once done.
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // 0x00FFFFFF is used when there is no dominant colour; the result is
                        // formatted as eight-digit ARGB hex, so opaque red 0xFFFF0000 becomes
                        // "#FFFF0000".
                        int dominant = palette.getDominantColor(0x00FFFFFF);
                        Log.d("defs", dominant+"");
                        try {
                            String hex = String.format("#%08X", dominant);
                            imageDetails.put("color",hex);
                        } catch (JSONException e) {

                        }
                    }
                });
            }catch (Exception e){

            }

            img_detail = imageDetails;
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }
    @Override
    protected void onDestroy() {
        // Stopping the queue drops pending metadata callbacks that would otherwise update views of
        // a destroyed activity.
        if (que != null) {
            que.cancelAll(request -> true);
            que.stop();
            que = null;
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Same rule as the back_finish button: leave settings first, close only from the post
        // panel.
        if (curs == 1) {
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs = 0;
        } else {
            ((All) getApplication()).releaseExtIntent();
            super.onBackPressed();
        }
    }
}
