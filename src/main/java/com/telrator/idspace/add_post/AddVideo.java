/*
 * Lets the user pick a video, either from the system picker or from a URI the application object
 * already holds, then converts it on a background thread, extracts a cover frame and its dominant
 * color, and uploads everything with the post settings. apply_video starts the conversion, and its
 * callbacks fill video_file, vidbase64, image_file, imgbase64 and the jsn info object. Those
 * callbacks compare a captured generation number with pickGen, so results from an earlier pick are
 * dropped. A text watcher on the link field fetches page metadata into meta for a preview card.
 * save_data reads all of this state, fills the shared PostImg body on a worker thread, sends it
 * and closes the activity.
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.moteur.VideoConverterMediaCodec;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.xHttp;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two panes share the screen: ep_post holds the content and ep_setting holds the audience and
 * permission options. curs records which pane is shown, so back navigation returns from settings
 * to the post pane before it leaves the activity.
 */
public class AddVideo extends AppCompatActivity {
    /**
     * Request code passed to the picker; onActivityResult only handles results that carry this
     * same value.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    public  LinearLayout ep_post, ep_setting;
    /**
     * Video info returned by getVideoInfor, later extended with "size" and "color". Worker threads
     * and callbacks write to it, so the size and color writes and the read in save_data each lock
     * on the activity instance.
     */
    public JSONObject jsn;
    public  LinearLayout encodesession;
    TextView encpc,enctext;
    Switch auth_repost,auth_comment;

    ImageButton setting_btn;
    /**
     * curs is 0 while the post pane is visible and 1 while the settings pane is visible.
     */
    int curs=0, bug=0;

    /**
     * Raised by one on each apply_video call. Every callback of that call captures the value as
     * gen and ignores its result once another pick has started. It is volatile because
     * worker-thread callbacks read it while the UI thread writes it.
     */
    private volatile int pickGen = 0;

    DatabaseManager db;

    /**
     * Request object shared through the application. init sets its URL and save_data fills its
     * jsonBody before calling send.
     */
    PostImg xhr;

    JSONObject setting,img_detail;

    ProgressBar bar;

    Spinner ext_post, ext_zone;

    ImageView img_p;

    EditText post_title,post_link,post_comment;

    RadioGroup type;

    /**
     * Base64 contents of the cover image and of the converted video, set by the conversion
     * callbacks and sent by save_data.
     */
    String imgbase64="",vidbase64="",file_name="",compressedImagePath;

    /**
     * Paths of the converted video and its cover. An empty video_file means there is no usable
     * video, and save_data then refuses to send.
     */
    String video_file = "",image_file = "";

    RadioButton op1,op3,op5,opt2,opt4;

    /**
     * Category sent as "type"; it stays "autre" until a radio button in the group changes it.
     */
    String categ = "autre";

    /**
     * Volley queue for link metadata. A new queue is created for each distinct URL after the
     * previous one is cancelled and stopped.
     */
    RequestQueue que;

    /**
     * URL for which a metadata request was last started; lancer_req compares against it so typing
     * that keeps the same URL does not fetch again.
     */
    String first_url = "",last_url = "";

    /**
     * Link preview metadata sent as "meta". It is reset to an empty object when the preview is
     * removed or when the response yields no cover, title or subtitle.
     */
    JSONObject meta = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_video);

        // Ajuster la hauteur de la vue "head_bar" à la barre de statut
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        // EdgeToEdge lets content draw behind the system bars, so the bottom bar is sized to the
        // navigation bar height, just as the head bar is sized to the status bar.
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);

        ep_post=findViewById(R.id.sof_post);
        ep_setting=findViewById(R.id.sof_shetting);
        setting_btn=findViewById(R.id.go_setting_post);

        encodesession=findViewById(R.id.encodesess);
        encpc=findViewById(R.id.encodepc);
        enctext=findViewById(R.id.encode);
        // Opens the settings pane and records it in curs so the back actions return to the post
        // pane.
        setting_btn.setOnClickListener(view -> {
            curs=1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });

        // Header back button: from settings it only switches panes; otherwise it calls
        // releaseExtIntent on the application before finishing, like every other exit path in this
        // activity.
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            if (curs==1) {
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs=0;
            } else {
                ((All) getApplication()).releaseExtIntent();
                finish();
            }

        });

        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
            ((All) getApplication()).releaseExtIntent();
            finish();
        });

        // init runs first because it looks up post_link, which init_scrap_url attaches its watcher
        // to, and it sets the request URL before any send.
        init();

        init_setting();

        // A shared video waiting in the application object is converted right away. The ext_type
        // check only runs when ext_intent is true. Without a shared video, the picker opens at
        // once.
        if (((All) getApplication()).ext_intent && ((All) getApplication()).ext_type.equals("video")) {
            Uri uri = ((All) getApplication()).ext_uri;
            apply_video(uri);
        } else {
            selectImage();
        }


    }

    /**
     * Both spinners offer the same three choices. save_data sends the selected position (0, 1 or
     * 2) as "ext" and "zone", not the label.
     */
    public void init_setting(){
        ext_post = findViewById(R.id.ext_post);

        String[] items = new String[]{"Public", "Vos Connectés","Moi Uniquement"};


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ext_post.setAdapter(adapter);

        ext_zone = findViewById(R.id.ext_zone);

        String[] items2 = new String[]{"Public", "Vos Connectés","Moi Uniquement"};


        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ext_zone.setAdapter(adapter2);

        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);

        // Both permissions start enabled. save_data inverts them, so a checked switch is sent as 0
        // and an unchecked one as 1.
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);
    }
    public void init(){
        db=((All) getApplication()).getDb();
        // Tapping the preview opens the picker again; a new pick raises pickGen and discards
        // results still arriving from the previous one.
        findViewById(R.id.file_up_image).setOnClickListener(v -> selectImage());
        img_p=findViewById(R.id.file_up_image);
        bar=findViewById(R.id.progressBar6);
        post_comment=findViewById(R.id.post_comment);
        xhr=((All)getApplication()).postimg;
        xhr.setURL("https://api.example/data/actu/api/post/type.vid.php");

        // Both buttons submit through save_data.
        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> save_data());

        initradio();

        init_scrap_url();
    }

    private void initradio(){
        op1= findViewById(R.id.radioOption1);
        op5 = findViewById(R.id.radioOption0);
        opt2 = findViewById(R.id.radioOption2);
        op3 = findViewById(R.id.radioOption3);
        opt4 = findViewById(R.id.radioOption4);
        type = findViewById(R.id.radioGroup);
        post_link = findViewById(R.id.post_url);




        // The category comes from checking each button's state rather than from checkedId. When
        // the group is cleared, checkedId is -1, findViewById returns null, and categ keeps its
        // previous value. For example, checking radioOption3 sets categ to "actu".
        type.setOnCheckedChangeListener((v, checkedId) -> {
            RadioButton checkedRadioButton = findViewById(checkedId);

            if (checkedRadioButton!=null){
                if (op5.isChecked()) {
                    categ="autre";
                }
                if (op1.isChecked()) {
                    categ="music";
                }
                if (opt2.isChecked()) {
                    categ="comedie";
                }
                if (op3.isChecked()) {
                    categ="actu";
                }
                if (opt4.isChecked()) {
                    categ="pub";
                }

            }
        });
    }

    /**
     * Sets up the preview card's remove action and the watcher that drives lancer_req.
     */
    public void init_scrap_url(){

        TextView actionText = findViewById(R.id.action_text);
        ImageView actionIcon = findViewById(R.id.action_icon);
        actionText.setText(getString(R.string.supprimer));
        actionIcon.setImageDrawable(getDrawable(R.drawable.x));

        // Removing the preview clears meta but leaves first_url unchanged, so the same URL does
        // not fetch again until the text holds a different URL or is emptied.
        findViewById(R.id.action_btn).setOnClickListener(v -> {
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });
        post_link.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-runs lancer_req; the first_url comparison there keeps keystrokes
                // that don't change the URL from starting requests.
                lancer_req();
            }
        });
    }

    /**
     * Takes the first URL found in the link text. When it differs from first_url, any pending
     * requests are cancelled and a fresh metadata request starts. When the field is emptied, the
     * preview state is reset instead.
     */
    private void lancer_req() {
        if (!post_link.getText().toString().isEmpty()){
            String fl = LinkUtils.findFirstUrl(post_link.getText().toString());
            if (!first_url.equals(fl) && fl != null && !fl.isEmpty()){
                try {
                    // The catch also absorbs the very first call, when que is still null.
                    que.cancelAll(request -> true);
                    que.stop();
                    que = null;
                } catch (Exception ignored) {}
                // first_url is set before the response arrives, so further edits with the same URL
                // are skipped while the request is in flight.
                first_url = fl;
                que = Volley.newRequestQueue(this);
                LinkUtils.getUrlMeta(que, fl, new xHttp.xhr() {
                    @Override
                    public void onresponse(String s) {
                        // The parsed metadata gets the requested URL added under "url", so the
                        // upload carries the link the preview was built from.
                        meta = LinkUtils.onurlreponse(s);
                        try {
                            meta.put("url", fl);
                        } catch (JSONException ignored) {}
                        Log.d("meta_conte", meta.toString());

                        boolean messa_ok = false;
                        try {
                            // A cover is shown only when it is a non-empty string starting with
                            // "http"; ImageGen receives the cover view, that URL and the database.
                            if (meta.has("cover") && !meta.getString("cover").isEmpty() && meta.getString("cover").startsWith("http")) {
                                findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                ImageGen xgen = new ImageGen(post_link.getContext(),findViewById(R.id.link_cover),meta.getString("cover"),db);
                                messa_ok = true;
                            } else {
                                findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                            }

                            if (meta.has("title") && !meta.getString("title").isEmpty()){
                                ((TextView)findViewById(R.id.link_top)).setText(meta.getString("title"));
                                messa_ok = true;
                            } else {
                                ((TextView)findViewById(R.id.link_top)).setText("");
                            }

                            // When a subtitle exists, the bottom line shows the full domain of the
                            // URL rather than the subtitle text.
                            if (meta.has("subtitle") && !meta.getString("subtitle").isEmpty()){
                                ((TextView)findViewById(R.id.link_bottom)).setText(LinkUtils.getFullDomain(fl));
                                messa_ok = true;
                            }

                            // If at least one of cover, title or subtitle was usable, the card is
                            // shown. Otherwise meta and first_url are reset, so a later edit with
                            // the same URL can try again.
                            if (messa_ok){
                                findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                            } else {
                                meta = new JSONObject();
                                first_url = "";
                                findViewById(R.id.link_frame).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A JSON read failure is rethrown as an unchecked exception from the
                            // response callback.
                            throw new RuntimeException(e);
                        }

                    }

                    @Override
                    public void onerror(VolleyError volleyError) {
                        // Resetting first_url on failure lets the next edit retry the same URL.
                        first_url = "";
                    }

                    @Override
                    public void out() {

                    }
                });
            } else {
                if (findViewById(R.id.link_frame).getVisibility()==View.VISIBLE){

                }
            }
        } else {
            // Clearing the text always resets first_url, and resets meta if a preview is shown.
            if (que != null) {
                // Pending metadata requests are cancelled so a late response cannot bring the
                // preview back after the text is cleared.
                que.cancelAll(request -> true);
            }
            first_url = "";
            if (findViewById(R.id.link_frame).getVisibility()==View.VISIBLE){
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
            }

        }
    }

    /**
     * Only sends when a converted video exists. The body is built on a single worker thread
     * because it includes the large base64 strings.
     */
    public void save_data(){
        if (!video_file.isEmpty()){
            Toast.makeText(this,"En cours...",Toast.LENGTH_SHORT).show();
            // The stored configuration supplies the session values that the worker copies into the
            // body; a missing key throws there and is reported as a failed send.
            JSONObject par = db.getConfig();
            JSONObject opb = new JSONObject();
            try {

                ExecutorService executorService = Executors.newSingleThreadExecutor();

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Switch states are inverted: a checked repost switch gives isRepost
                            // 0, and an unchecked one gives 1.
                            int isRepost = !auth_repost.isChecked() ? 1 : 0;
                            int isComment = !auth_comment.isChecked() ? 1 : 0;
                            opb.put("ext",ext_post.getSelectedItemPosition());
                            opb.put("auth_repost",isRepost);
                            opb.put("zone",ext_zone.getSelectedItemPosition());
                            opb.put("auth_comment",isComment);
                            xhr.jsonBody.put("key",par.getString("session_serie"));
                            xhr.jsonBody.put("session",par.getString("session_timbre"));
                            xhr.jsonBody.put("serie",par.getString("serie"));
                            xhr.jsonBody.put("directive",par.getString("directive"));
                            xhr.jsonBody.put("timbre",par.getString("timbre"));
                            // The raw link text goes out as "action", and the comment text is used
                            // for both "title" and "cmt".
                            xhr.jsonBody.put("action",post_link.getText().toString());
                            xhr.jsonBody.put("type",categ);
                            xhr.jsonBody.put("file",vidbase64);
                            xhr.jsonBody.put("img_file",imgbase64);
                            xhr.jsonBody.put("img_name",image_file);
                            xhr.jsonBody.put("file_name",video_file);
                            // This locks the same monitor as the size and color callbacks, so jsn
                            // is not read while one of them is writing it.
                            synchronized (AddVideo.this) {
                                xhr.jsonBody.put("imagedetail",jsn.toString());
                                // This throws if onsize or size never stored "size" in jsn. Any
                                // exception in this block, including a missing config key above, is
                                // reported and send() is not reached.
                                xhr.jsonBody.put("size",jsn.getLong("size"));
                            }
                            xhr.jsonBody.put("title",post_comment.getText().toString());
                            xhr.jsonBody.put("cmt",post_comment.getText().toString());
                            xhr.jsonBody.put("setting",opb.toString());
                            xhr.jsonBody.put("meta",meta.toString());

                            xhr.send();
                        }catch (Exception e){
                            Log.d("sen",e.toString());
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(),"Echec de l'envoi",Toast.LENGTH_SHORT).show());
                        }
                    }
                });
                // shutdown lets the queued task run to completion and then ends the executor's
                // thread.
                executorService.shutdown();
                Log.d("sen","de");
            }catch (Exception e){
                Log.d("sen",e.toString());
            }
            // The activity closes right after the work is handed to the executor. It does not wait
            // for the request; a failure while building the body is shown as a toast.
            ((All) getApplication()).releaseExtIntent();
            finish();
        } else {
            // video_file is empty before any conversion finishes and after a conversion error, so
            // sending is refused.
            Toast.makeText(this,"Aucun Fichier",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the system picker for videos, not images; the choice returns through onActivityResult
     * under PICK_IMAGE_REQUEST.
     */
    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and results without data are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            apply_video(imageUri);
        }
    }

    // Encode la vidéo choisie (ou la copie si elle est assez petite), puis en extrait une image de couverture
    private void apply_video(Uri uri){
        // A null URI only logs an error; nothing is converted and the current state is kept.
        if (uri != null) {
            encodesession.setVisibility(View.VISIBLE);
            // Snapshot of the new generation that every callback below compares against pickGen.
            final int gen = ++pickGen;
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                // Clearing both paths makes save_data refuse to send until this pick produces a
                // video.
                video_file = "";
                image_file = "";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        encpc.setText("0%");
                        encpc.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    VideoConverterMediaCodec reencen = new VideoConverterMediaCodec();
                    // jsn is replaced with the new video's width, height and duration; callbacks
                    // from older picks stop writing to it once pickGen has moved on.
                    jsn = reencen.getVideoInfor(getApplicationContext(),uri);
                    int i = jsn.getInt("width");
                    int i2 = jsn.getInt("height");
                    Long dur = jsn.getLong("duration");

                    // When the video is not wider than tall, width and height are capped
                    // separately: 1440x2560 becomes 1080x1920, while 1200x1800 becomes 1080x1800,
                    // so the aspect ratio is not kept.
                    if (i>i2) {

                    } else {
                        if (i>1080) {
                            jsn.put("width",1080);
                            i=1080;
                        }
                        if (i2>1920) {
                            jsn.put("height",1920);
                            i2=1920;
                        }
                    }
                    // The width after capping chooses the route. For example, 480x854 goes through
                    // gopath, while 720x1280 goes through reencodeVideoFromUri with the capped
                    // size and the duration. A landscape 1920x1080 also goes through
                    // reencodeVideoFromUri, unchanged.
                    if (i<=576) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bar.setVisibility(View.VISIBLE);
                                enctext.setText("Encodage En cours");
                                encpc.setVisibility(View.VISIBLE);
                                encpc.setText("");
                            }
                        });

                        // gopath reports the output path through onfinish, the byte size through
                        // onsize, and failure through onerror.
                        reencen.gopath(getApplicationContext(),uri,new VideoConverterMediaCodec.loadfile(){

                            @Override
                            public void onfinish(String filef){
                                Log.d("nwef",filef);
                                // The output file is read into base64 on the callback thread; only
                                // the assignment moves to the UI thread, and only if this pick is
                                // still current.
                                String b64 = ImageUtils.convertImageToBase64(filef);
                                runOnUiThread(() -> {
                                    if (gen != pickGen) return;
                                    video_file = filef;
                                    vidbase64 = b64;
                                });
                                // The cover always goes to the same cache path, so each pick
                                // overwrites the previous cover file.
                                String outpu = getCacheDir().getAbsolutePath() + "/temp_video/cover.jpg";

                                reencen.extractImageFromVideo(filef,outpu,new VideoConverterMediaCodec.loadfile(){
                                    @Override
                                    public void onfinish(String filef2) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gen != pickGen) return;
                                                image_file = filef2;
                                                imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                bar.setVisibility(View.GONE);
                                                enctext.setText("Encodage Terminer");
                                                encpc.setVisibility(View.GONE);
                                                Log.d("nwefr",filef2);
                                                Bitmap bitmap = BitmapFactory.decodeFile(image_file);
                                                // Any failure while decoding the cover or starting
                                                // the palette is swallowed, and jsn is left without
                                                // "color".
                                                try{
                                                    // The dominant color is computed asynchronously and
                                                    // stored in jsn as eight-digit ARGB hex. For
                                                    // example, 0xFF336699 becomes "#FF336699", and the
                                                    // fallback 0xFFFFFF, used when no dominant swatch
                                                    // exists, becomes "#00FFFFFF".
                                                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                                        @Override
                                                        public void onGenerated(Palette palette) {
                                                            int dominantColorValue = palette.getDominantColor(0xFFFFFF);
                                                            Log.d("defs",String.valueOf(dominantColorValue));
                                                            try {
                                                                String hexColor = String.format("#%08X", dominantColorValue);
                                                                if (gen == pickGen) {
                                                                    synchronized (AddVideo.this) {
                                                                        jsn.put("color",hexColor);
                                                                    }
                                                                }
                                                            }catch (JSONException ignored){}
                                                        }
                                                    });
                                                }catch (Exception ignored){}
                                            }
                                        });
                                    }
                                    // A failed cover extraction keeps the converted video;
                                    // save_data can still send, with an empty image name.
                                    @Override
                                    public void onerror() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gen != pickGen) return;
                                                image_file = "";
                                                bar.setVisibility(View.GONE);
                                                enctext.setText("Encodage Terminer");
                                                encpc.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onsize(long size){}

                                });
                            }

                            @Override
                            public void onsize(long size){
                                try {
                                    if (gen != pickGen) return;
                                    synchronized (AddVideo.this) {
                                        jsn.put("size",size);
                                    }
                                } catch (Exception er){}
                            }
                            @Override
                            public void onerror(){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gen != pickGen) return;
                                        video_file = "";
                                        image_file = "";
                                        enctext.setText("Empossible d'encoder cette video");
                                        bar.setVisibility(View.GONE);
                                        encpc.setVisibility(View.GONE);
                                    }
                                });
                            }

                        });







                    } else {
                        // The same steps as the gopath route, but with progress reporting: onstart
                        // shows the encoding panel, onProgressUpdate shows the percentage, and
                        // size stores the byte count in jsn.
                        reencen.reencodeVideoFromUri(getApplicationContext(), uri, i, i2, dur, new VideoConverterMediaCodec.ProgressListener() {
                            @Override
                            public void onProgress(int i) {
                            }
                            @Override
                            public void onstart() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        encpc.setVisibility(View.VISIBLE);
                                        enctext.setText("En cours d'encodage...");
                                        bar.setVisibility(View.VISIBLE);
                                        encodesession.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            @Override
                            public void size(long size) {
                                try {
                                    if (gen != pickGen) return;
                                    synchronized (AddVideo.this) {
                                        jsn.put("size",size);
                                    }
                                } catch (Exception er){}
                            }
                            @Override
                            public void onProgressUpdate(int progress, int percent) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress updates are not checked against pickGen, so a
                                        // conversion still running from an earlier pick can update
                                        // this label.
                                        encpc.setText(percent + "%");
                                    }
                                });
                                Log.d("progress", String.valueOf(percent));
                            }

                            @Override
                            public void onfinish(String outputFilePath) {
                                // As in the gopath route, the output is read into base64 off the
                                // UI thread and assigned only while this pick is current.
                                String b64 = ImageUtils.convertImageToBase64(outputFilePath);
                                runOnUiThread(() -> {
                                    if (gen != pickGen) return;
                                    video_file = outputFilePath;
                                    vidbase64 = b64;
                                });

                                String outpu = getCacheDir().getAbsolutePath() + "/temp_video/cover.jpg";
                                reencen.extractImageFromVideo(outputFilePath,outpu,new VideoConverterMediaCodec.loadfile(){
                                    @Override
                                    public void onfinish(String filef2) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gen != pickGen) return;
                                                image_file = filef2;
                                                imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                bar.setVisibility(View.GONE);
                                                enctext.setText("Encodage Terminer");
                                                encpc.setVisibility(View.GONE);
                                                Log.d("nwefr",outputFilePath);
                                                Bitmap bitmap = BitmapFactory.decodeFile(image_file);
                                                try{
                                                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                                        @Override
                                                        public void onGenerated(Palette palette) {
                                                            int dominantColorValue = palette.getDominantColor(0xFFFFFF);
                                                            Log.d("defs",String.valueOf(dominantColorValue));
                                                            try {
                                                                String hexColor = String.format("#%08X", dominantColorValue);
                                                                if (gen == pickGen) {
                                                                    synchronized (AddVideo.this) {
                                                                        jsn.put("color",hexColor);
                                                                    }
                                                                }
                                                            }catch (JSONException ignored){}
                                                        }
                                                    });
                                                }catch (Exception ignored){}
                                            }
                                        });
                                    }
                                    @Override
                                    public void onerror() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gen != pickGen) return;
                                                image_file = "";
                                                bar.setVisibility(View.GONE);
                                                enctext.setText("Encodage Terminer");
                                                encpc.setVisibility(View.GONE);
                                                Log.d("nwefr",outputFilePath);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onsize(long size){}
                                });
                            }
                            @Override
                            public void onerror(IOException errormmm) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gen != pickGen) return;
                                        video_file = "";
                                        image_file = "";
                                        enctext.setText("Empossible d'encoder cette video");
                                        bar.setVisibility(View.GONE);
                                        encodesession.setVisibility(View.VISIBLE);
                                        encpc.setVisibility(View.GONE);
                                    }
                                });
                            }
                            @Override
                            public void onabout(){
                                // The abort callback clears the paths directly on the calling
                                // thread, without switching to the UI thread.
                                if (gen != pickGen) return;
                                video_file = "";
                                image_file = "";
                            }
                        },"bit_vid");
                    }
                } catch (Exception io) {
                    // Failures before a converter callback takes over, such as getVideoInfor
                    // throwing or a missing width, height or duration key, are only logged; the
                    // panel stays visible.
                    Log.d("vide",io.toString());
                }
            });
            // The single task keeps running after shutdown; the converter callbacks then report
            // back through runOnUiThread.
            executorService.shutdown();

        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }

    @Override
    public void onBackPressed() {
        if (curs==1) {
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs=0;
        } else {
            ((All) getApplication()).releaseExtIntent();
            super.onBackPressed();
        }
    }
}
