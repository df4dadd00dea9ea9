/*
 * Runs a screen for composing an event post, or an article when the "type" extra is "article",
 * with one cover image or video, a carousel of image cards, audience settings, an optional
 * position and a link preview. onCreate reads the intent extras and calls init, init_setting and
 * init_eddit in that order. Picked media goes through onActivityResult to prinip_image,
 * prinip_video, struct_view or struct_image, which fill shared fields such as type_file,
 * imgbase64, vidbase64, jsn, img_detail and the card view tags. The send button runs save_data,
 * which rebuilds the carousel array and hands off to save_data_final to fill xhr.jsonBody, send it
 * and close the screen. In edit mode init_eddit pre-fills the form and points the button and
 * endpoint at update_data_final instead.
 */
package com.telrator.idspace.add_post.post_plus;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.palette.graphics.Palette;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.add_post.DatePicker;
import com.telrator.idspace.add_post.moteur.VideoConverterMediaCodec;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every widget and every value the pickers, the background video task and the send methods
 * share, so all state lives in fields rather than being passed between calls.
 */
public class AddEvent extends AppCompatActivity{
    /**
     * ep_post is the compose panel and ep_setting the settings panel; only one is visible at a
     * time, and curs records which.
     */
    public LinearLayout ep_setting, ep_post;
    EditText post_title,post_comment, post_url, date_exp, heure,url_maplocation,titre_maplocation, post_tel,post_btn_action_text;
    ImageButton setting_btn;
    DatabaseManager db;
    JSONObject setting;
    Spinner ext_post, ext_zone;
    Switch auth_comment, auth_repost, MyPos, me_position;
    ImageView img_cover, img_p;
    /**
     * When this is null, the next PICK_IMAGE_REQUEST result creates a new carousel card; when set,
     * that card's image is replaced instead.
     */
    ImageView eddit_cover;// Contient la source de l'image en cours d'edition
    /**
     * Set by prinip_image to the compressed cover's details, and sent as "details" only when
     * type_file is "img".
     */
    JSONObject img_detail;
    RequestQueue que;
    /**
     * Used both for adding a card and for changing a card's image; onActivityResult tells the two
     * apart by eddit_cover.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    PostImg xhr;
    /**
     * curs is 1 while the settings panel is shown and 0 otherwise; the back arrow and
     * onBackPressed read it to decide between closing the panel and leaving the screen.
     */
    int curs = 0, bug = 0;
    /**
     * imgbase64 holds the cover sent with the post: for an image it is computed at send time from
     * compressedImagePath, for a video it is the extracted frame.
     */
    String imgbase64 = "", file_name = "", compressedImagePath;
    /**
     * Replaced with a new array on each save_data call, so removed cards never linger in it.
     */
    JSONArray cel_data = new JSONArray();
    /**
     * first_url is the URL the current preview was requested for; lancer_req refetches only when
     * the first URL in the comment differs from it.
     */
    String first_url = "", last_url="";
    public  LinearLayout car_cel;
    /**
     * meta holds the link preview sent as "meta" and is an empty object when there is none; jsn
     * holds the video details sent as "details" for a video.
     */
    JSONObject meta = new JSONObject(), jsn;
    PlayerView playerView;
    FrameLayout videoView;
    RelativeLayout video_frame;
    /**
     * type_file is "img", "vid" or empty; verifiy_Art refuses to send while it is empty.
     */
    String video_file = "", image_file = "", vidbase64 = "", type_file="";
    ProgressTacheDialog prg ;
    DatePicker dtp;
    ExecutorService executor;
    Future<?> future;
    CircularProgressIndicator bar;
    /**
     * Both stay 0 when no position is wanted or known, and they are sent as they are.
     */
    double  latitude = 0, longitude = 0;
    /**
     * 1 while the action checkbox is checked, 0 otherwise; sent as "action_stat".
     */
    int action_stat = 0;
    /**
     * Taken from the intent in onCreate and may be null; "article" hides the event section, skips
     * the date and time checks and sends "typo" as "article".
     */
    String type = "";
    /**
     * Only the value "eddit" turns on edit mode in init_eddit.
     */
    String rtype = "";
    /**
     * In edit mode, the JSON text of the post to edit.
     */
    String data = "";
    /**
     * Replaced by the "key" of the post in edit mode; only update_data_final sends it, as "ckey".
     */
    String ckey = "000-000-0000-00000-0000-00000000-0";
    TextView frame_title;
    CheckBox action_statut;
    ExoPlayer exoPlayer;
    /**
     * Must differ from PICK_IMAGE_REQUEST so onActivityResult can route the two kinds of pick.
     */
    private static final int PICK_FILE_REQUEST = 1212; // Code arbitraire pour identifier la requête
    VideoConverterMediaCodec reencodedVideo;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the location request.
     */
    private static final int LOCATION_REQUEST_CODE = 100;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Builds the screen and wires the panels and buttons, then runs the three init methods whose
     * order matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the parent first, as Android requires for onCreate.
        super.onCreate(savedInstanceState);

        // ⚡ Active le mode édge-to-edge
        EdgeToEdge.enable(this);

        // ⚡ Associe le layout XML à cette activité (très important)
        setContentView(R.layout.activity_add_event);

        // These calls need the layout inflated above, since findViewById returns null before
        // setContentView.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);


        // Created before init so the position switch can use it as soon as it is wired.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
         prg = new ProgressTacheDialog(this);
        // Each extra is null when the caller did not supply it, which is why later checks test for
        // null before calling equals.
        type = getIntent().getStringExtra("type");
        rtype = getIntent().getStringExtra("rtype");
        data = getIntent().getStringExtra("data");
         action_statut = findViewById(R.id.checkBox);


        // setting
        ep_post = findViewById(R.id.sof_post);
        // The settings panel starts hidden behind the compose panel until the gear button is
        // pressed.
        ep_setting = findViewById(R.id.sof_shetting);
        setting_btn = findViewById(R.id.go_setting_post);
        // Opening settings sets curs to 1 so back returns to the compose panel instead of closing
        // the screen.
        setting_btn.setOnClickListener(view -> {
            curs = 1;
            ep_post.setVisibility(View.GONE);
            ep_setting.setVisibility(View.VISIBLE);
        });
        // Same two-step back as onBackPressed: close the settings panel if open, otherwise finish.
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            if(curs == 1){
                ep_post.setVisibility(View.VISIBLE);
                ep_setting.setVisibility(View.GONE);
                curs= 0;
            }else {
                finish();
            }
        });
         findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
             finish();
         });

        // init must run first because init_eddit reads widgets and xhr set there, and init_eddit
        // must run last so its edit endpoint and update listener replace the ones init installs.
        init();
        init_setting();
        init_eddit();
    }
    /**
     * Either reads the position at once or asks for the permission, in which case
     * onRequestPermissionsResult calls getLocation on a grant.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Reads the last known position asynchronously; the fields change later, when the success
     * listener fires.
     */
    private void getLocation() {
        // getLastLocation needs the permission, so without it nothing is read and latitude and
        // longitude keep their values.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // A null location, for instance when none is cached yet, leaves the previous
                    // values in place, which are 0 unless set earlier.
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                });
    }
    /**
     * Handles only the location request; any other code falls through to the parent alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Only one permission is requested, so the first grant result decides; an empty array
            // counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            } else {
                Toast.makeText(this,R.string.permission_localisation_refus_e, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills both audience spinners with the same three labels and turns both permission switches
     * on by default.
     */
    public void init_setting(){

        // The selected position, 0 to 2, is sent as "ext" in the settings JSON.
        ext_post = findViewById(R.id.ext_post);

// Créer un tableau d'options
        String[] options = { "Public", "Vos Connectés", "Moi Uniquement" };

// Créer un adapter pour le Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);

// Définir la mise en page déroulante (comme vue)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Appliquer l'adapter au Spinner
        ext_post.setAdapter(adapter);

        // The selected position, 0 to 2, is sent as "zone" in the settings JSON.
        ext_zone = findViewById(R.id.ext_zone);

// Créer un tableau d'options
        String[] optionse = { "Public", "Vos Connectés", "Moi Uniquement" };

// Créer un adapter pour le Spinner
        ArrayAdapter<String> adaptere = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, optionse);

// Définir la mise en page déroulante (comme vue)
        adaptere.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Appliquer l'adapter au Spinner
        ext_zone.setAdapter(adaptere);


        // A checked switch means allowed; the send methods invert them into off flags, so checked
        // sends 0 and unchecked sends 1.
        auth_comment = findViewById(R.id.switch1);
        auth_repost = findViewById(R.id.switch2);
        auth_repost.setChecked(true);
        auth_comment.setChecked(true);

    }

    /**
     * Looks up the form widgets, builds the video player, sets the creation endpoint and wires the
     * pickers, the send button, the link preview, the position switch and the action checkbox.
     */
    public void init(){

        // The database gives getConfig, whose session keys every send puts into the body.
        db = ((All)this.getApplication()).getDb();
        // The add-image button always makes a new card because selectImage clears eddit_cover;
        // select_file picks the main cover image or video.
        findViewById(R.id.file_add_image).setOnClickListener(v -> selectImage());
        findViewById(R.id.select_file).setOnClickListener(v -> selectFileCover());

        post_btn_action_text = findViewById(R.id.post_btn_action_text);
        url_maplocation = findViewById(R.id.url_maplocation);
        titre_maplocation = findViewById(R.id.post_titrelocation);
        // frame_title is the screen heading, replaced in article mode further down.
        frame_title =findViewById(R.id.editTextTextMultiLine);
        me_position = findViewById(R.id.me_position);

        playerView =findViewById(R.id.playerView);
        post_tel = findViewById(R.id.post_tel);
        video_frame = findViewById(R.id.video_frame);
        img_cover = findViewById(R.id.img_cover);
        post_url  = findViewById(R.id.post_url);
        date_exp = findViewById(R.id.exp_date);
        heure = findViewById(R.id.heure);
        img_p = findViewById(R.id.file_up_image);
        videoView = findViewById(R.id.videoView);
        post_comment = findViewById(R.id.post_comment);
        bar = findViewById(R.id.progressBar2);
        post_title = findViewById(R.id.post_title);
        // MyPos and me_position both point at the same switch view; the listener is attached
        // through MyPos.
        MyPos = findViewById(R.id.me_position);
        car_cel = findViewById(R.id.car_cel);
        dtp = new DatePicker(date_exp, AddEvent.this);

         // One player lives for the whole screen; finish and onDestroy release it and null the
         // field so it is released once.
         exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this))
                .build();
        exoPlayer.setShuffleModeEnabled(false); // Pas de lecture aléatoire
        // REPEAT_MODE_ONE loops the picked video in the preview.
        exoPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ONE); // Active la lecture continue
        exoPlayer.stop();
        playerView.setPlayer(exoPlayer);
        // Only the time field gets a picker here; the date field is handed to DatePicker above.
        init_time(heure);
        // The request object comes from the application; the send methods fill its jsonBody and
        // call send. This URL is the creation endpoint, which init_eddit replaces in edit mode.
        xhr = ((All)this.getApplication()).postimg;
        xhr.setURL("https://api.example/data/actu/api/post/type.event.simple.php");
        // This binding is the default; prinip_video swaps in an empty listener while a video is
        // processed and restores save_data afterwards.
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {
            save_data();
        });

        // Must run after post_comment is found above, since it attaches a text watcher to it.
        init_scrap_url();

        // Turning the switch on fetches a position, possibly after a permission prompt; turning it
        // off resets both coordinates to 0 so no position is sent.
        MyPos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Vérifier la permission
                checkLocationPermission();
            } else {
                // Logique pour désactiver

                longitude = 0;
                latitude = 0;
            }
        });
        // When checked, the action text and URL fields are disabled, though their text is still
        // read and sent.
        action_statut.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Logique lorsque la CheckBox est cochée ou décochée
            if (isChecked) {
               action_stat = 1;
                post_btn_action_text.setEnabled(false); // Désactiver le champ
                post_url.setEnabled(false); // Désactiver le champ URL
            } else {
                post_btn_action_text.setEnabled(true); // Activer le champ
                post_url.setEnabled(true); // Activer le champ URL
                action_stat = 0;
            }
        });

        // Article mode hides the event section and changes the heading; the date and time checks
        // in verifiy_Art are skipped for it too.
        if(type != null && type.equals("article")){
            findViewById(R.id.session_event).setVisibility(View.GONE);
            frame_title.setText(R.string.add_vibro_arcticle);
        }
    }

    /**
     * Pre-fills the form from the data extra when rtype is "eddit"; otherwise it does nothing.
     */
    private void init_eddit(){

        if(rtype != null && rtype.equals("eddit")){

            // In edit mode the cover is only shown, and the cover picker, carousel and add-image
            // button are hidden, so update_data_final sends neither file nor cards.
            img_cover.setVisibility(View.VISIBLE);
            video_frame.setVisibility(View.GONE);
            findViewById(R.id.select_file).setVisibility(View.GONE);
            findViewById(R.id.cel_block).setVisibility(View.GONE);
            findViewById(R.id.file_add_image).setVisibility(View.GONE);

            // Without data the screen stays in edit layout with empty fields, and the send button
            // keeps calling save_data against the creation endpoint.
            if(data != null && !data.isEmpty()){
                try {


                    // A malformed string throws JSONException here, caught at the end, leaving the
                    // fields and the create endpoint untouched.
                    JSONObject object = new JSONObject(data);
                    // optString returns an empty string for a missing key, so ckey becomes empty
                    // rather than keeping its initial value.
                    ckey = object.optString("key");

                    post_title.setText(object.optString("title"));
                    post_comment.setText(object.optString("commentaire"));

                   // The cover URL and the target view are handed to ImageGen; the object is not
                   // kept.
                   ImageGen gen = new ImageGen(this,img_cover,object.optString("cover"),db);

                   date_exp.setText(object.optString("event_date"));
                   heure.setText( object.optString("event_heure"));
                   post_tel.setText( object.optString("event_tel"));
                   titre_maplocation.setText(object.optString("event_zone"));

                    // setChecked fires the listener from init when the state changes, so
                    // action_stat and the enabled state of the two fields follow the stored value.
                    if(object.optInt("btn_visible") == 1){
                        action_statut.setChecked(true);
                    }else {
                        action_statut.setChecked(false);

                    }

                    post_btn_action_text.setText( object.optString("btn_text"));

                   post_url.setText(object.optString("event_url"));


                    // A missing or non-numeric key falls back to 0, the value used elsewhere for
                    // "no position".
                    latitude = object.optDouble("event_lieu_lat", 0);
                    longitude = object.optDouble("event_lieu_long", 0);


                    // From here on, sending updates the existing post through this endpoint and
                    // update_data_final.
                    xhr.setURL("https://api.example/data/actu/api/post/up.event.simple.php");
// final sub btn
                    findViewById(R.id.sub_follow_btn).setOnClickListener(view -> update_data_final());

                    // getString throws when a key is missing, so a gap stops the rest of this
                    // block; for example without "set_comment" the spinners stay at position 0.
                    try {

                        // A stored "1" means disabled, the same off-flag value update_data_final
                        // sends, so the matching switch is unchecked.
                        if(object.getString("set_share").equals("1")){
                            auth_repost.setChecked(false);
                        }
                        if(object.getString("set_comment").equals("1")){
                            auth_comment.setChecked(false);
                        }
                        // The stored values are spinner positions; a non-numeric string throws
                        // NumberFormatException, caught below.
                        ext_post.setSelection(Integer.parseInt(object.getString("set_satut")));
                        ext_zone.setSelection(Integer.parseInt(object.getString("set_zone")));
                    }catch (Exception ere ){
                        Log.d("update-event" ,ere.toString());
                    }
                }catch (JSONException perse){
                    Log.d("update-event" ,perse.toString());
                }
            }

        }
    }

    /**
     * permet la mise à jour des information du post
     */
    public void update_data_final(){
        // No validation runs here, so an update is sent even with empty date and time.
        Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();
        // getConfig supplies the session values below; if any key is missing getString throws,
        // nothing is sent, and the screen still closes.
        JSONObject d = db.getConfig();

        JSONObject setting = new JSONObject();
        try {
            // Each flag is 1 when its switch is off; for example repost on and comments off sends
            // auth_repost 0 and auth_comment 1.
            int off_repost = 0, off_comment =0;
            if(!auth_repost.isChecked()){
                off_repost = 1;
            }
            if(!auth_comment.isChecked()){
                off_comment = 1;
            }

            // The settings travel as one JSON string in the "setting" field, not as nested JSON.
            setting.put("ext", ext_post.getSelectedItemPosition());
            setting.put("auth_repost", off_repost);
            setting.put("zone", ext_zone.getSelectedItemPosition());
            setting.put("auth_comment", off_comment);

            xhr.jsonBody.put("key", d.getString("session_serie"));
            xhr.jsonBody.put("session", d.getString("session_timbre"));
            xhr.jsonBody.put("serie", d.getString("serie"));
            xhr.jsonBody.put("directive", d.getString("directive"));
            xhr.jsonBody.put("timbre",d.getString("timbre"));
            xhr.jsonBody.put("cmt", post_comment.getText().toString());
            xhr.jsonBody.put("title", post_title.getText().toString());
            xhr.jsonBody.put("setting", setting.toString());
            xhr.jsonBody.put("date", date_exp.getText().toString());
            xhr.jsonBody.put("heure", heure.getText().toString());
            xhr.jsonBody.put("tel", post_tel.getText().toString());
            xhr.jsonBody.put("url", post_url.getText().toString());
            // meta is the current link preview, or an empty object after removal or when none was
            // found.
            xhr.jsonBody.put("meta", meta.toString());

            xhr.jsonBody.put("action_btn_txt", post_btn_action_text.getText().toString());
            xhr.jsonBody.put("action_stat", action_stat);
            xhr.jsonBody.put("ckey", ckey);

            // Both are 0 when no position was read or the switch was turned off.
            xhr.jsonBody.put("zone_lat", latitude);
            xhr.jsonBody.put("zone_long", longitude);




            xhr.jsonBody.put("zone", titre_maplocation.getText().toString());

           // What the request does with its answer is handled inside the request object; this
           // method never waits for it.
           xhr.send();
            Log.d("sen", "de"+cel_data.length());


        }catch (Exception er){
            Log.d("sen", er.toString());
        }

        // The screen closes right after sending, whether the body was built and sent or an
        // exception was logged.
        finish();
    }


    /**
     * Opens a 24-hour time picker preset to the current time whenever the field is tapped.
     */
    private void init_time( EditText edit){
        edit.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            TimePickerDialog tpd = new TimePickerDialog(this,
                    (view, hourOfDay, minutes ) -> edit.setText(String.format("%02d:%02d", hourOfDay, minutes)), hour, minute, true);
            tpd.show();
        });
    }

    /**
     * Wires the remove button of the link preview and runs lancer_req after every change to the
     * comment text.
     */
    public void init_scrap_url(){
        TextView link_action_txt  = findViewById(R.id.action_text);
        ImageView link_action_ico = findViewById(R.id.action_icon);
        link_action_txt.setText(getString(R.string.supprimer));
        link_action_ico.setImageDrawable(getDrawable(R.drawable.x));
        View view = findViewById(R.id.action_btn);
        // Removing hides the preview and empties meta but keeps first_url, so the same first URL
        // is not fetched again while it stays in the text.
        view.setOnClickListener(v -> {
            findViewById(R.id.link_frame).setVisibility(View.GONE);
            meta = new JSONObject();
        });
        post_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int cn, int af) {
                // Pas d'action nécessaire ici
            }
            @Override
            public void onTextChanged(CharSequence s, int st, int bf, int cn) {
                // Pas d'action nécessaire ici
            }
            // Runs after every edit, so lancer_req must stay cheap when the first URL has not
            // changed.
            @Override
            public void afterTextChanged(Editable s) {
                lancer_req();
            }
        });
    }

    /**
     * Fetches and shows a preview for the first URL in the comment, skipping the request when that
     * URL equals first_url.
     */
    private void lancer_req(){


        if(!post_comment.getText().toString().isEmpty()){
            String fl = LinkUtils.findFirstUrl(post_comment.getText().toString());
            // A request is made only for a new, non-empty URL; typing more text after the same
            // link does not refetch.
            if(!first_url.equals(fl) && fl != null && !fl.isEmpty()){
                // The previous queue is cancelled and stopped so a late answer for an old URL
                // cannot overwrite meta; the first time que is null, and the exception is ignored.
                try {
                    que.cancelAll(m -> true);
                    que.stop();
                    que = null;
                }catch (Exception s){
                }
                // Recorded before the answer arrives, so further edits with the same link do not
                // start a second request.
                first_url = fl;
                que = Volley.newRequestQueue(this);
                LinkUtils.getUrlMeta(que, fl, new xHttp.xhr() {
                    @Override
                    public void onresponse(String response) {
                        // The answer is parsed into meta and the source URL is added, so the body
                        // carries the link even if the page gave none.
                        meta = LinkUtils.onurlreponse(response);
                        try {
                            meta.put("url", fl);
                        } catch (JSONException e) {
                        }
                        Log.d("meta_conte", meta.toString());
                        try {
                            boolean y = false;
                            // The preview counts as found if at least one of a cover starting with
                            // "http", a title or a subtitle is present; y tracks this.
                            if(meta.has("cover") && !meta.getString("cover").isEmpty()){
                                if(meta.getString("cover").startsWith("http")){
                                    y = true;
                                    findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                   ImageGen ig = new ImageGen(post_comment.getContext(), findViewById(R.id.link_cover), meta.getString("cover"),db);
                                }

                            }
                            if(meta.has("title") && !meta.getString("title").isEmpty()){
                                y = true;
                                TextView link_title  = findViewById(R.id.link_top);
                                link_title.setText(meta.getString("title"));
                            }
                            if(meta.has("subtitle") && !meta.getString("subtitle").isEmpty()){
                                y = true;
                                TextView link_sub_title  = findViewById(R.id.link_bottom);
                                // When a subtitle exists, the domain of the link is shown rather
                                // than the subtitle text.
                                link_sub_title.setText(LinkUtils.getFullDomain(fl));

                            }
                            // With nothing usable, meta and first_url are reset so the same link
                            // is tried again on the next edit.
                            if(!y){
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
                    }
                    @Override
                    public void out() {
                    }
                });
            }else {
                findViewById(R.id.link_frame).getVisibility();
            }
        }else {
            // An emptied comment removes any shown preview and resets meta and first_url.
            if(findViewById(R.id.link_frame).getVisibility() == View.VISIBLE){
                findViewById(R.id.link_frame).setVisibility(View.GONE);
                meta = new JSONObject();
                first_url = "";
            }
        }
    }

    /**
     * Turns the carousel cards into cel_data in their on-screen order, then calls save_data_final.
     */
    public void save_data(){
        prg.show();
        Log.d("der","cool");
        // Reconstruit la liste du carrousel à chaque envoi
        cel_data = new JSONArray();
        int childCount = car_cel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View item = car_cel.getChildAt(i);
            try{
                // Each child is an add_carousel_item view from struct_view, so these ids exist in
                // every card.
                ImageView image_car = item.findViewById(R.id.cel_cover);
                EditText title_card = item.findViewById(R.id.car_title);
                EditText url_card = item.findViewById(R.id.car_url);

                JSONObject obj = new JSONObject();
                obj.put("title", title_card.getText().toString());
                obj.put("url", url_card.getText().toString());
                // "cover" is the text of the whole tag JSON; a card whose image was never set has
                // a null tag, so toString throws and the outer catch skips that card.
                obj.put("cover", image_car.getTag().toString());

                try {
                    // The tag is the details object set by struct_view or struct_image, whose
                    // "nom" is the reduced image file read here as base64.
                    JSONObject ij = (JSONObject) image_car.getTag();
                    obj.put("base", ImageUtils.convertImageToBase64(ij.getString("nom")));
                    obj.put("name", ij.getString("nom"));
                    Log.d("er", ij.toString());
                }catch (Exception ed){
                    Log.d("eror", ed.toString());
                }
                cel_data.put(obj);

            }catch (Exception er){
                Log.d("der","cool"+er.toString());
            }
        }
        // The conversions above run on the UI thread, so the dialog closes before the slower send
        // method begins.
        prg.cancel();

        save_data_final();


    }

    /**
     * Validates through verifiy_Art, builds the full creation body and sends it; when validation
     * fails the screen stays open with a toast.
     */
    public void save_data_final(){

        if(verifiy_Art()){
        Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();


            // For an image the cover is turned into base64 only at send time, from the path
            // prinip_image left.
            if(type_file.equals("img")){

                imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);

            }

        JSONObject d = db.getConfig();

        JSONObject setting = new JSONObject();
        try {
            int off_repost = 0, off_comment =0;
            if(!auth_repost.isChecked()){
                off_repost = 1;
            }
            if(!auth_comment.isChecked()){
                off_comment = 1;
            }

            setting.put("ext", ext_post.getSelectedItemPosition());
            setting.put("auth_repost", off_repost);
            setting.put("zone", ext_zone.getSelectedItemPosition());
            setting.put("auth_comment", off_comment);

            // Session values come from the local config; a missing key throws, is logged, and
            // nothing is sent, but the screen still closes.
            xhr.jsonBody.put("key", d.getString("session_serie"));
            xhr.jsonBody.put("session", d.getString("session_timbre"));
            xhr.jsonBody.put("serie", d.getString("serie"));
            xhr.jsonBody.put("directive", d.getString("directive"));
            xhr.jsonBody.put("timbre",d.getString("timbre"));
            // The cards go as one JSON string, with their count in "nbr".
            xhr.jsonBody.put("cars", cel_data.toString());
            xhr.jsonBody.put("nbr", cel_data.length());
            xhr.jsonBody.put("cmt", post_comment.getText().toString());
            xhr.jsonBody.put("title", post_title.getText().toString());
            xhr.jsonBody.put("setting", setting.toString());
            xhr.jsonBody.put("date", date_exp.getText().toString());
            xhr.jsonBody.put("heure", heure.getText().toString());
            xhr.jsonBody.put("tel", post_tel.getText().toString());
            xhr.jsonBody.put("url", post_url.getText().toString());
            xhr.jsonBody.put("meta", meta.toString());
            xhr.jsonBody.put("type", type_file);
            xhr.jsonBody.put("action_btn_txt", post_btn_action_text.getText().toString());
            xhr.jsonBody.put("action_stat", action_stat);

            xhr.jsonBody.put("zone_lat", latitude);
            xhr.jsonBody.put("zone_long", longitude);




            xhr.jsonBody.put("zone", titre_maplocation.getText().toString());


            // type_file is "img" only when file_name is non-null, the same case in which
            // prinip_image set img_detail.
            if(type_file.equals("img")){
                xhr.jsonBody.put("file", imgbase64);
                xhr.jsonBody.put("details", img_detail.toString());
            }else {
                xhr.jsonBody.put("file", vidbase64);
                xhr.jsonBody.put("cover", imgbase64);
                xhr.jsonBody.put("details", jsn.toString());

            }

            // A null or other type counts as an event.
            if(type != null && type.equals("article")){
                xhr.jsonBody.put("typo", "article");

            }else {
                xhr.jsonBody.put("typo", "event");
            }
            xhr.send();
            Log.d("sen", "de"+cel_data.length());


        }catch (Exception er){
            Log.d("sen", er.toString());
        }

        // Closes only after a send attempt; a failed validation returns without closing.
        finish();

        }

    }

    /**
     * Returns true when the post may be sent: a picked file is always required, and for events a
     * date and a time as well, each failure showing its own toast.
     */
    private boolean verifiy_Art() {

        JSONObject jsonObject = new JSONObject();
        try {

            // Checked before the article test, so an article with no file is refused too.
            if(type_file.isEmpty()){

                jsonObject.put("error", true);
                jsonObject.put("msg", R.string.none_file_select);
                Toast.makeText(this,getString(R.string.none_file_select) , Toast.LENGTH_SHORT).show();
                return false; // Arrêter ici si mauvaise valeur

            }

            // Articles skip the date and time checks; an article with an image and an empty date
            // passes.
            if(type != null && type.equals("article")){
                return true;
            }

            // An event with a file and an empty date fails here, before the time is looked at.
            if(date_exp.getText().toString().isEmpty()){

                Toast.makeText(this,getString(R.string.none_date_02) , Toast.LENGTH_SHORT).show();
                return false; // Arrêter ici si mauvaise valeur


            }
            if(heure.getText().toString().isEmpty()){

                Toast.makeText(this,getString(R.string.none_heure_02) , Toast.LENGTH_SHORT).show();
                return false; // Arrêter ici si mauvaise valeur


            }
        }catch (JSONException er){
            // The JSONException can come only from the put calls in the first check.
            return true;
        }

        return true;
    }

    /**
     * Clearing eddit_cover makes onActivityResult add a new card with the chosen image.
     */
    private void selectImage() {
        eddit_cover = null;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Maps a content URI to a file path through its DATA column: a null cursor gives the URI's own
     * path, and no row or no column gives null.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            String path = null;
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    path = cursor.getString(column_index);
                }
            }
            // The cursor is closed on every non-null path before returning.
            cursor.close();
            return path;
        }
    }
    /**
     * Adds one carousel card for the picked image: it copies and reduces the file, shows it,
     * stores its details as the view tag and colours the card.
     */
    public void struct_view(Uri file){
        // Inflated with attachToRoot false and then added, so the card gets car_cel's layout
        // parameters and save_data finds it among the children.
        View view = LayoutInflater.from(this).inflate(R.layout.add_carousel_item, car_cel, false);
        car_cel.addView(view);
        ImageView view_image = view.findViewById(R.id.cel_cover);
        CardView view_card = view.findViewById(R.id.cel_card);
        view_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Tapping the image or the card lets the user replace this card's image through
        // struct_image.
        view_image.setOnClickListener(v ->{
            selectImage_eddit(view_image);
        });
        view_card.setOnClickListener(v ->{
            selectImage_eddit(view_image);
        });
        // Removing the view is enough, since save_data rebuilds the list from the remaining
        // children.
        view.findViewById(R.id.remove).setOnClickListener(v ->{
            car_cel.removeView(view);
        });
        // The picked image is copied to a temporary file first, and the progress dialog follows
        // the copy callbacks.
        String fi = ImageUtils.copyUriToTempFile(file,this, new ImageUtils.Event(){

            @Override
            public void onstart() {
                prg.show();
            }

            @Override
            public void onfinish() {
                prg.cancel();
            }

            @Override
            public void onerror(Exception e) {
                prg.cancel();
            }
        });
        if (fi != null) {
            prg.show();
            // Called with the same three arguments as struct_image; the reduced path replaces fi
            // and is what gets stored and sent.
            fi = ImageUtils.reduceImageQuality(fi, 30, 1000, 1000);
            // Obtenir les informations de l'image
            JSONObject imageDetails = ImageUtils.getImageDetails(fi);
            try {
                // "nom" is the path save_data later reads and converts to base64.
                imageDetails.put("nom",fi);
            } catch (JSONException e) {
            }
            Log.d("Image Details", imageDetails.toString());
            view_image.setImageURI(Uri.fromFile(new File(fi)));
            Bitmap bitmap = BitmapFactory.decodeFile(fi);
            // The tag is set before the palette answers, so a card sent early has details without
            // "color".
            view_image.setTag(imageDetails);
            // COlorer la page
            try {

                // A bitmap that failed to decode makes Palette throw; the catch leaves the card
                // uncoloured and the tag without "color".
                Palette.from(bitmap).generate(
                        new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(@NonNull Palette palette) {
                                // When no dominant colour is found the fallback 0x00FFFFFF is
                                // used, which the format below writes as "#00FFFFFF".
                                int dominantColor = palette.getDominantColor(0x00FFFFFF); // Blanc transparent par défaut
                                Log.d("defs", String.valueOf(dominantColor));
                                try {
                                    imageDetails.put("color", String.format("#%08X", dominantColor));
                                    view_image.setTag(imageDetails);
                                } catch (JSONException e) {
                                }
                                view_card.setBackgroundColor(dominantColor);
                            }
                        }
                );
            }catch (Exception eer){
            }

            prg.cancel();
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }


    }

    /**
     * Remembers the card image so the result goes to struct_image instead of creating a new card.
     */
    private void selectImage_eddit(ImageView view) {
        this.eddit_cover = view;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }
    /**
     * Opens a chooser for one image or video, the main cover of the post.
     */
    private void selectFileCover() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*"); // Type MIME pour tous les fichiers
        String[] mimeTypes = {"image/*", "video/*"}; // Images et vidéos
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Pausing keeps a previously picked video from playing behind the chooser.
        exoPlayer.pause();
        startActivityForResult(Intent.createChooser(intent, getString(R.string.seletct_image_et_video)), PICK_FILE_REQUEST);
    }
    /**
     * Routes picker results by request code; cancelled picks and null data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            // The same request code serves both card actions, so eddit_cover decides between a new
            // card and replacing one.
            if(eddit_cover == null){
                struct_view(imageUri);

            }else {
                struct_image(imageUri);
            }
        }
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri fileUri = data.getData();
            // Déterminer le type MIME du fichier
            String mimeType = getContentResolver().getType(fileUri);
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    img_cover.setVisibility(View.VISIBLE);
                    video_frame.setVisibility(View.GONE);
                    prinip_image(fileUri);
                    // Set after prinip_image, which makes file_name null when copying failed, so a
                    // failed image leaves type_file empty and verifiy_Art blocks sending.
                    type_file = file_name != null ? "img" : "";

                } else if (mimeType.startsWith("video/")) {
                   // Marked as a video at once; the error callbacks in prinip_video set it back to
                   // empty if processing fails.
                   type_file = "vid";
                    img_cover.setVisibility(View.GONE);
                    video_frame.setVisibility(View.VISIBLE);
                    prinip_video(fileUri);
                    // The previous item is removed first, so the preview holds only the last
                    // picked video.
                    exoPlayer.clearMediaItems();
                    MediaItem mediaItem = MediaItem.fromUri(fileUri);
                    exoPlayer.addMediaItem(mediaItem);
                    // Préparer et lancer la lecture
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.play();

                }
            }
        }
    }

    /**
     * Copies the cover image to a temporary file, reduces it, shows it, and keeps its details in
     * img_detail for save_data_final.
     */
    private void prinip_image(Uri file){
        String fi = ImageUtils.copyUriToTempFile(file,this, new ImageUtils.Event(){

            @Override
            public void onstart() {

            }

            @Override
            public void onfinish() {

            }

            @Override
            public void onerror(Exception e) {

            }
        });
        // file_name is null when the copy failed; onActivityResult reads it to decide type_file.
        file_name = fi;
        if (fi != null) {
            // The reduced copy is what save_data_final later converts to base64.
            compressedImagePath = ImageUtils.reduceImageQuality(fi, 20);
            // Obtenir les informations de l'image
            JSONObject imageDetails = ImageUtils.getImageDetails(compressedImagePath);
            Log.d("Image Details", imageDetails.toString());
            img_cover.setImageURI(Uri.fromFile(new File(compressedImagePath)));
            Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
            // COlorer la page
            try {

                Palette.from(bitmap).generate(
                        new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(@NonNull Palette palette) {
                                // The fallback 0x00FFFFFF is written as "#00FFFFFF" in the
                                // details.
                                int dominantColor = palette.getDominantColor(0x00FFFFFF); // Blanc transparent par défaut
                                Log.d("defs", String.valueOf(dominantColor));
                                try {

                                    img_cover.setBackgroundColor(dominantColor);

                                    // The palette may answer after img_detail is assigned below;
                                    // since both names refer to the same object, "color" appears
                                    // in img_detail once generated.
                                    imageDetails.put("color", String.format("#%08X", dominantColor));

                                } catch (JSONException e) {
                                }

                            }
                        }
                );
            }catch (Exception eer){
            }

            img_detail = imageDetails;

        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }

    }

    /**
     * Prepares a picked video on a single background thread: reads its details, then re-encodes it
     * or takes the other converter path, and fills vidbase64, imgbase64 and jsn for sending.
     */
    private void prinip_video(Uri file) {

        if (file != null) {
            bar.setProgress(10);


            // A previous task is interrupted with shutdownNow, so picking a second video does not
            // keep two conversions running.
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = Executors.newSingleThreadExecutor();
// Soumission de la tâche
            future = executor.submit(new Runnable() {
                @Override
                public void run() {

                    // Cleared first so a failed conversion does not keep the paths, data or
                    // details of a previous video.
                    video_file = "";
                    image_file = "";
                    vidbase64 = "";
                    imgbase64 = "";
                    jsn = new JSONObject();

                    // Views may only change on the UI thread, hence each visual update from the
                    // task is posted with runOnUiThread.
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.VISIBLE);
                        }
                    });

                    try {
                        reencodedVideo = new VideoConverterMediaCodec();
                        jsn = reencodedVideo.getVideoInfor(getApplicationContext(), file);
                        // Missing keys make getInt or getLong throw, caught at the end, which
                        // leaves the fields empty and the bar visible.
                        int width = jsn.getInt("width");
                        int height = jsn.getInt("height");
                        Long duration = jsn.getLong("duration");

                        // Limite les vidéos verticales à 1080x1920
                        if(width <= height){
                            if(width > 1080){
                                jsn.put("width",1080);
                                width = 1080;
                            }
                            if(height > 1920) {
                                jsn.put("height", 1920);
                                height = 1920;
                            }
                        }

                        // Videos wider than 576 after the cap are re-encoded at the capped size,
                        // for example 720x1280; narrower ones, for example 480x854, go through
                        // gopath.
                        if(width > 576){

                            // While re-encoding, the send button is given an empty listener, so
                            // taps do nothing until a callback restores save_data.
                            findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {

                            });
                            reencodedVideo.reencodeVideoFromUri(getApplicationContext(), file,
                                    (int) width, (int) height, (long) duration, new VideoConverterMediaCodec.ProgressListener() {
                                        @Override
                                        public void onProgress(int progress) {

                                        }

                                        @Override
                                        public void onProgressUpdate(int n, final int progress) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        bar.setProgress(progress);

                                                    } catch (Exception err) {
                                                    }

                                                }
                                            });
                                            Log.d("progress", String.valueOf(progress));


                                        }

                                        @Override
                                        public void onfinish(String file) {
                                            // The re-encoded file becomes the sent video, and a
                                            // frame from it is written to stcover.jpg in the cache
                                            // for the cover.
                                            video_file = file;
                                            vidbase64 = ImageUtils.convertImageToBase64(video_file);

                                            reencodedVideo.extractImageFromVideo(file, AddEvent.this.getCacheDir().getAbsolutePath() + "/temp_video/stcover.jpg", new VideoConverterMediaCodec.loadfile() {


                                                @Override
                                                public void onfinish(String absolutePath) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The cover path and its base64 are set on the UI
                                                            // thread once the frame is extracted.
                                                            image_file = absolutePath;
                                                            imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                            try {
                                                                bar.setVisibility(View.GONE);
                                                            } catch (Exception err) {
                                                            }
                                                            Log.d("nwefr", file);
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onerror() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Without a frame the cover stays as the empty value
                                                            // set at the start of the task, and the video is
                                                            // sent without one.
                                                            image_file = "";
                                                            try {
                                                                bar.setVisibility(View.GONE);
                                                            } catch (Exception err) {
                                                            }
                                                            Log.d("nwefr", file);
                                                        }
                                                    });

                                                }
                                                @Override
                                                public void onsize(long file) {
                                                }


                                            });
                                            // Sending is enabled again as soon as frame extraction
                                            // has been started.
                                            findViewById(R.id.sub_follow_btn).setOnClickListener(u -> {
                                                save_data();
                                            });


                                        }


                                        @Override
                                        public void onabout() {
                                            // Only the paths are cleared here; type_file,
                                            // vidbase64 and the button binding are left as they
                                            // are.
                                            video_file = "";
                                            image_file = "";

                                        }

                                        @Override
                                        public void size(long size) {
                                            // The size reported by the converter is stored in jsn
                                            // and sent within "details".
                                            try {
                                                jsn.put("size", size);
                                            } catch (Exception er) {
                                            }
                                        }

                                        @Override
                                        public void onerror(IOException file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    video_file = "";
                                                    image_file = "";
                                                    // Clearing type_file makes verifiy_Art refuse
                                                    // sending until another file is picked, while the
                                                    // button is rebound so that refusal can show.
                                                    type_file = "";
                                                    Toast.makeText(getApplicationContext(), "Impossible d'encoder cette video", Toast.LENGTH_SHORT).show();
                                                    bar.setVisibility(View.GONE);
                                                    findViewById(R.id.sub_follow_btn).setOnClickListener(u -> {
                                                        save_data();
                                                    });
                                                }
                                            });

                                        }

                                        @Override
                                        public void onstart() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bar.setVisibility(View.VISIBLE);
                                                    // Determinate mode lets the bar show the 0-to-100
                                                    // style values from onProgressUpdate instead of
                                                    // spinning.
                                                    bar.setIndeterminate(false); // Définir en mode déterminé
                                                }
                                            });

                                        }


                                    }, "statut_video");
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bar.setVisibility(View.VISIBLE);
                                    findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {

                                    });
                                }
                            });
                            // The send button does nothing while the video is processed. It is set
                            // to save_data again once processing ends.
                            reencodedVideo.gopath(getApplicationContext(), file, new VideoConverterMediaCodec.loadfile() {
                                @Override
                                public void onsize(long file) {
                                    try {
                                        jsn.put("size",file);
                                    }catch (Exception er){
                                    }

                                }

                                @Override
                                public void onerror() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same failure handling as the re-encode branch: paths
                                            // and type cleared, message shown, sending re-enabled.
                                            video_file = "";
                                            image_file = "";
                                            type_file = "";
                                            Toast.makeText(getApplicationContext(), "Impossible d'encoder cette video", Toast.LENGTH_SHORT).show();
                                            bar.setVisibility(View.GONE);
                                            findViewById(R.id.sub_follow_btn).setOnClickListener(u -> {
                                                save_data();
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onfinish(String file) {
                                    Log.d("nwef", file);
                                    // The file from gopath is sent as is, and its frame goes to
                                    // cover.jpg, a different name from the re-encode branch.
                                    video_file = file;
                                    vidbase64 = ImageUtils.convertImageToBase64(video_file);
                                    reencodedVideo.extractImageFromVideo(file, AddEvent.this.getCacheDir().getAbsolutePath() + "/temp_video/cover.jpg", new VideoConverterMediaCodec.loadfile() {


                                        @Override
                                        public void onfinish(String file) {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The cover and its base64 are set on the UI thread,
                                                    // and only then is the send button restored, so in
                                                    // this branch a successful send always has the
                                                    // cover.
                                                    image_file = file;
                                                   imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                    bar.setVisibility(View.GONE);
                                                    bar.setVisibility(View.GONE);
                                                    Log.d("nwefr", file);
                                                    findViewById(R.id.sub_follow_btn).setOnClickListener(u -> {
                                                        save_data();
                                                    });

                                                }
                                            });

                                        }

                                        @Override
                                        public void onerror() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On extraction failure the send button is still
                                                    // restored, and the video goes out with an empty
                                                    // cover.
                                                    image_file = "";
                                                    bar.setVisibility(View.GONE);
                                                    bar.setVisibility(View.GONE);
                                                    findViewById(R.id.sub_follow_btn).setOnClickListener(u -> {
                                                        save_data();
                                                    });
                                                }
                                            });

                                        }
                                        @Override
                                        public void onsize(long file) {
                                        }


                                    });

                                }
                            });
                        }

                    }catch (Exception errr){
                        // Any failure in reading details or starting conversion is only logged;
                        // the fields stay as cleared at the start.
                        Log.d("vide",errr.toString());
                    }


                }
            });

        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }

    }
    /**
     * Replaces the image of an existing card, the one in eddit_cover, and updates its tag and
     * background like struct_view does.
     */
    private void struct_image(Uri file){

        try {
            prg.show();
            // Unlike struct_view, the path comes from getRealPathFromURI rather than a temporary
            // copy, so a null path is possible for some providers.
            String fi = getRealPathFromURI(file);
            // This writes file_name and compressedImagePath, the same fields prinip_image sets and
            // save_data_final reads for an image cover.
            file_name = fi;
            if (fi != null) {
                compressedImagePath = ImageUtils.reduceImageQuality(fi, 30, 1000, 1000);
                // Obtenir les informations de l'image
                JSONObject imageDetails = ImageUtils.getImageDetails(compressedImagePath);

                try {
                    // "nom" is the reduced path that save_data turns into the card's base64.
                    imageDetails.put("nom", compressedImagePath);
                } catch (JSONException e) {
                }

                Log.d("Image Details", imageDetails.toString());
                eddit_cover.setTag(imageDetails);
                eddit_cover.setImageURI(Uri.fromFile(new File(compressedImagePath)));
                Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
                // Colorer la page
                try {

                    Palette.from(bitmap).generate(
                            new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(@NonNull Palette palette) {
                                    // The fallback 0x00FFFFFF is written as "#00FFFFFF" in the
                                    // tag.
                                    int dominantColor = palette.getDominantColor(0x00FFFFFF); // Blanc transparent par défaut
                                    Log.d("defs", String.valueOf(dominantColor));
                                    try {
                                        imageDetails.put("color", String.format("#%08X", dominantColor));
                                        eddit_cover.setTag(imageDetails);
                                    } catch (JSONException e) {
                                    }
                                    eddit_cover.setBackgroundColor(dominantColor);
                                }
                            }
                    );
                }catch (Exception eer){
                }

                prg.cancel();

            } else {
                // The dialog is closed on both branches so a path failure does not leave it
                // showing.
                prg.cancel();
                Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
            }

        }catch (Exception er){
        }


    }


    /**
     * The system back gesture behaves like the back arrow: it first closes the settings panel, and
     * only then leaves.
     */
    @Override
    public void onBackPressed() {
        // Vérifiez si la vue "ep" est visible
        if (curs == 1) {
            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs = 0;
        } else {
            super.onBackPressed(); // Appeler le comportement par défaut
        }
    }

    /**
     * Every exit through finish releases the player and plays the slide animation.
     */
    @Override
    public void finish(){
        super.finish();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.release();
            // Nulling the field after release lets onDestroy skip a second release.
            exoPlayer = null;
        }
        // Called after super.finish, which Android accepts for setting the exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * Covers destruction without finish: releases the player if still held and interrupts a
     * running video task.
     */
    @Override
    protected void onDestroy() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

}
