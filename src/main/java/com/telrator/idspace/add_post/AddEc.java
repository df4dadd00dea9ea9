/*
 * Screen for composing a post made of one image, an object, a price with currency, a phone number,
 * a title, a comment and an expiry date, with a settings pane shown in place of the form. The
 * image comes either from an external share held by the All application or from the AppSession
 * finish callback via reload, and apply_image copies, compresses and describes it. Each edit of
 * the comment looks up the first link in it through a Volley queue and fills a preview card and
 * the meta object. save_data fills the shared PostImg request body from stored config, the form,
 * the settings and meta, then sends it and closes the screen.
 */
package com.telrator.idspace.add_post;

import android.content.Intent;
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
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

public class AddEc extends AppCompatActivity {
    public LinearLayout ep_post, ep_setting;
    ImageButton setting_btn;
    /**
     * Pane flag: 0 while the post form is visible, 1 while the settings pane is visible; both back
     * paths read it so that back first leaves settings before closing.
     */
    int curs = 0;
    /**
     * Path of the temporary copy made by apply_image; save_data sends nothing while it is null or
     * empty, and apply_image sets it to null when the copy fails.
     */
    String file_name = "";
    int bug = 0;
    String imgbase64 = "";
    String compressedImagePath;
    ProgressTacheDialog dialog_w;
    EditText objet, date,post_title,post_comment,tel,prix;
    private Spinner prix_devise;
    /**
     * Image metadata from apply_image, sent as "imagedetail"; it is set whenever file_name is
     * non-empty, which save_data relies on before calling toString on it.
     */
    JSONObject img_detail;
    EditText date_exp;
    ImageView img_p;
    DatePicker dtp;
    DatabaseManager db;
    PostImg xhr;
    //setting
    Switch auth_repost;
    Switch auth_comment;
    Spinner ext_post;
    Spinner ext_zone;
    JSONObject setting;
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Volley queue for link lookups; null until the first lookup and rebuilt for each new URL.
     */
    RequestQueue que;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_ec);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);
        dialog_w = new ProgressTacheDialog(this);
        ep_post = findViewById(R.id.sof_post);
        ep_setting = findViewById(R.id.sof_shetting);
        setting_btn = findViewById(R.id.go_setting_post);
        setting_btn.setOnClickListener((v) -> {curs = 1;ep_post.setVisibility(View.GONE);ep_setting.setVisibility(View.VISIBLE);});
        // Back button in the header: from the settings pane it returns to the form, otherwise it
        // releases the external-intent state held by the application and closes.
        findViewById(R.id.back_finish).setOnClickListener((v)->{ if (curs == 1){ ep_post.setVisibility(View.VISIBLE);ep_setting.setVisibility(View.GONE);curs = 0;}else{((All)getApplication()).releaseExtIntent();finish();}});
        findViewById(R.id.sub_back_btn).setOnClickListener((v)->{((All)getApplication()).releaseExtIntent();finish();});
        //init
        init();
        init_setting();
        //ext intent image
        if (((All)getApplication()).ext_intent){
            if (((All)getApplication()).ext_type.equals("image")){
                apply_image(((All)getApplication()).ext_uri);
            }
        }
    }
    /**
     * Both spinners offer the same three visibility levels, and save_data sends their positions 0
     * to 2 as integers; both switches start checked.
     */
    public void init_setting(){
        ext_post = findViewById(R.id.ext_post);
        String[] previl = {"Public","Vos Connectés","Moi Uniquement"};
        ArrayAdapter<String> adaptr = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,previl);
        adaptr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_post.setAdapter(adaptr);
        ext_zone = findViewById(R.id.ext_zone);
        String[] previl2 = {"Public","Vos Connectés","Moi Uniquement"};
        ArrayAdapter<String> adaptr2 = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,previl2);
        adaptr2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_zone.setAdapter(adaptr2);
        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }
    /**
     * Binds the form, fills the expiry date automatically, prepares the two-entry currency spinner
     * and prefills the phone from stored config; a config without "tel" only logs and leaves the
     * field empty.
     */
    public void init(){
        date_exp = findViewById(R.id.exp_date);
        tel = findViewById(R.id.tel);
        prix = findViewById(R.id.prix);
        objet = findViewById(R.id.objet);
        dtp = new DatePicker(date_exp,this);
        dtp.autoDate(); prix_devise = findViewById(R.id.spinner);
        String[] previl2 = {"CFA","EURO"};
        ArrayAdapter<String> adaptr2 = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,previl2);
        adaptr2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prix_devise.setAdapter(adaptr2);
        db = ((All)getApplication()).getDb();
        findViewById(R.id.file_up_image).setOnClickListener((v)-> selectImage());
        img_p = findViewById(R.id.file_up_image);
        post_title = findViewById(R.id.post_title);
        post_comment = findViewById(R.id.post_comment);
        try {
            JSONObject jst = db.getConfig();
            tel.setText(jst.getString("tel"));
        }catch (Exception e){
            Log.d("exc",e.toString());
        }

        // The PostImg request object belongs to the application; this screen points it at the
        // listing endpoint and save_data fills its body.
        xhr = ((All)getApplication()).postimg;
        xhr.setURL("https://space.example/data/actu/api/post/type.ec.php");
        findViewById(R.id.btn_action_btn_back).setOnClickListener((v)->save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener((v)->save_data());
        // When the session signals a finish, reload applies the image stored in
        // AppSession.final_cam.
        AppSession.Pointer().setListener(new AppSession.SimpleListener() {
            @Override
            public void onSimpleFinish() {
                Log.d("initi","finis");
                reload();
            }
        });
        //meta
        init_scrap_url();
    }
    public void init_scrap_url(){
        TextView txt_scp = findViewById(R.id.action_text);
        ImageView ic_scrap = findViewById(R.id.action_icon);
        txt_scp.setText(getString(R.string.supprimer));
        ic_scrap.setImageDrawable(getDrawable(R.drawable.x));
        // The preview's action button works as a remove button: it empties meta, so save_data then
        // sends "{}" as meta, and hides the card.
        findViewById(R.id.action_btn).setOnClickListener((v)->{meta = new JSONObject(); findViewById(R.id.link_frame).setVisibility(View.GONE);});
        post_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable)  { lancer_req();
            }
        });
    }
    /**
     * first_url remembers the link last looked up, so further keystrokes that leave the same first
     * link in place start no new request.
     */
    String first_url = "",last_url = "";
    /**
     * Link preview data sent as "meta"; it holds "url" plus whatever onurlreponse extracted, such
     * as "cover", "title" and "subtitle".
     */
    JSONObject meta = new JSONObject();
    private void lancer_req(){
        //get first link
        if (!post_comment.getText().toString().isEmpty()){
            String url = LinkUtils.findFirstUrl(post_comment.getText().toString());
            if (first_url.equals(url) || url == null || url.isEmpty() == true){
                int st = findViewById(R.id.link_frame).getVisibility();
                return;
            }
            first_url = url;
            //start req
            try {
                // Drops any request still pending for an earlier link; on the first lookup que is
                // null, and the resulting NullPointerException is swallowed.
                que.cancelAll(r->true);
                que.stop();
                que = null;
            }catch (Exception e){}
            que = Volley.newRequestQueue(this);
            LinkUtils.getUrlMeta(que, url, new xHttp.xhr() {
                @Override
                public void onresponse(String s) {
                    meta = LinkUtils.onurlreponse(s);
                    // The looked-up URL is stored with the metadata so the server receives the
                    // link itself.
                    try {meta.put("url",url);} catch (JSONException e) {}
                    Log.d("meta_conte",meta.toString());
                    try {
                        boolean isk = false;
                        findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                        // A cover is shown only when it is an absolute http or https address;
                        // ImageGen loads it into the card.
                        if (meta.has("cover") && meta.getString("cover").isEmpty() == false){
                            if (meta.getString("cover").startsWith("http")) {
                                findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                ImageGen mgen = new ImageGen((post_comment.getContext()),(ImageView) findViewById(R.id.link_cover),meta.getString("cover"),db);
                                isk = true;
                            }
                        }
                        if (meta.has("title") && meta.getString("title").isEmpty() == false){
                            ((TextView)findViewById(R.id.link_top)).setText(meta.getString("title"));
                            isk = true;
                        }else {
                            ((TextView)findViewById(R.id.link_top)).setText("");
                        }
                        // A non-empty subtitle shows the link's domain, not the subtitle text.
                        if (meta.has("subtitle") && meta.getString("subtitle").isEmpty() == false) {
                            ((TextView) findViewById(R.id.link_bottom)).setText(LinkUtils.getFullDomain(url));
                            isk = true;
                        }
                        // When none of cover, title or subtitle was usable, meta and first_url are
                        // reset, so the same link is fetched again on the next edit, and the card
                        // stays hidden.
                        if (isk == false){
                            meta = new JSONObject();
                            first_url = "";
                            findViewById(R.id.link_frame).setVisibility(View.GONE);
                        }else {
                            findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                        }
                    }catch (JSONException e){throw new RuntimeException(e);}
                }

                @Override
                public void onerror(VolleyError error) {
                    // Clearing first_url on failure lets the next edit retry the same link.
                    first_url = "";
                }

                @Override
                public void out() {
                }
            });

        }else{ //supp freem
            // Emptied comment: pending lookups are cancelled and a visible preview is hidden and
            // its data dropped.
            if (que != null){
                que.cancelAll(r->true);
            }
            first_url = "";
            if (findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }
        }

    }
    private void  reload(){apply_image(AppSession.getInstance(this).final_cam);};
    /**
     * Sends the post only when an image was applied; the phone, price, object and title fields are
     * sent as typed, with no checks here.
     */
    public void save_data(){
        if (file_name != null && file_name.isEmpty() == false) {
            Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();
            //XHR
            imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
            JSONObject jst = db.getConfig();
            //save_setting
            JSONObject objj = new JSONObject();
            try {
                int auth_repst,auth_com;
                // The switches map inversely: checked (allowed) is sent as 0, unchecked as 1.
                auth_repst = (auth_repost.isChecked()) ? 0 : 1;
                auth_com = (auth_comment.isChecked()) ? 0 : 1;
                objj.put("ext",ext_post.getSelectedItemPosition());
                objj.put("auth_repost",auth_repst);
                objj.put("zone",ext_zone.getSelectedItemPosition());
                objj.put("auth_comment",auth_com);
                // The session values come from stored config; a missing key throws JSONException,
                // which lands in the catch below before anything is sent.
                xhr.jsonBody.put("key",jst.getString("session_serie"));
                xhr.jsonBody.put("session",jst.getString("session_timbre"));
                xhr.jsonBody.put("serie", jst.getString("serie"));
                xhr.jsonBody.put("directive", jst.getString("directive"));
                xhr.jsonBody.put("timbre",jst.getString("timbre"));
                xhr.jsonBody.put("file",imgbase64);
                xhr.jsonBody.put("objet",objet.getText().toString());
                xhr.jsonBody.put("file_name",file_name);
                xhr.jsonBody.put("imagedetail",img_detail.toString());
                xhr.jsonBody.put("title",post_title.getText().toString());
                xhr.jsonBody.put("cmt",post_comment.getText().toString());
                xhr.jsonBody.put("prix",prix.getText().toString());
                xhr.jsonBody.put("tel",tel.getText().toString());
                xhr.jsonBody.put("devise",prix_devise.getSelectedItemPosition());
                // The expiry date text is converted to a timestamp by ImageUtils before sending.
                xhr.jsonBody.put("datex", ImageUtils.convertDateToTimestamp(date_exp.getText().toString()));
                xhr.jsonBody.put("setting",objj.toString());
                xhr.jsonBody.put("meta",meta.toString());
                xhr.send();
                Log.d("sen","de");
                // The screen closes only once the request is sent. If building the body throws,
                // the error is logged and the screen stays open.
                ((All)getApplication()).releaseExtIntent();
                finish();
            }catch (Exception e){
                Log.d("sen",e.toString());
            }
        }else{
            Toast.makeText(this, "Aucun Fichier", Toast.LENGTH_SHORT).show();
        }

    }
    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image is not applied here: its URI goes to AppSession.croped_image and
        // ImageEditView opens with type "statut".
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            AppSession.getInstance(this).croped_image = imageUri;
            Intent intent = new Intent(this, ImageEditView.class);
            intent.putExtra("type", "statut");
            startActivity(intent);

        }
    }
    /**
     * Copies the URI to a temporary file with a progress dialog, compresses it, reads its details
     * and shows the compressed file in img_p.
     */
    private void apply_image(Uri imageUri){
        String srcPath = ImageUtils.copyUriToTempFile(imageUri,this,new ImageUtils.Event() {
            @Override
            public void onstart() {dialog_w.show();}

            @Override
            public void onfinish() {dialog_w.cancel();}

            @Override
            public void onerror(Exception e) {dialog_w.cancel();}
        });
        file_name = srcPath;
        if (srcPath != null) {
            compressedImagePath = ImageUtils.reduceImageQuality(srcPath,30,800,800); // 30 pour la qualité, maxWidth et maxHeight pour les dimensions.
            JSONObject imageDetails = ImageUtils.getImageDetails(compressedImagePath);
            Log.d("Image Details", imageDetails.toString());
            Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
            try {
                // Colour extraction runs asynchronously and writes into the same object later
                // assigned to img_detail, so "color" appears there only after generation; a save
                // made before that sends no colour.
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // getDominantColor falls back to 0xFFFFFF; "%08X" prints eight hex digits
                        // including alpha, so an opaque red 0xFFFF0000 gives "#FFFF0000" and the
                        // fallback gives "#00FFFFFF".
                        String defs = String.format("#%08X",(palette.getDominantColor(0xFFFFFF)));
                        Log.d("defs",String.valueOf(palette.getDominantColor(0xFFFFFF)));
                        try {
                            imageDetails.put("color",defs);

                        }catch (JSONException e){}

                    }
                });

            }catch (Exception e){}
            img_detail = imageDetails;
            img_p.setImageURI(Uri.fromFile(new File(compressedImagePath)));
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }

    /**
     * Same behaviour as the header back button: leave settings first, otherwise release the
     * external-intent state and close.
     */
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
        // Cancelling and stopping the queue keeps a late link response from being handled after
        // the screen is destroyed.
        if (que != null) {
            que.cancelAll(request -> true);
            que.stop();
            que = null;
        }
        super.onDestroy();
    }
}
