/*
 * Builds a carousel post from images picked in the gallery and sends it as one JSON request. Each
 * picked image becomes an inflated cell in car_cel. The cell's ImageView tag holds a JSONObject of
 * image details: the compressed file path under "nom" and, later, a dominant "color". save_data
 * reads these tags back into cel_data, and save_data_final adds the comment, link metadata,
 * spinner and switch settings and session values from the database config before sending through
 * the application's shared PostImg. Typing in the comment fetches metadata for the first URL found
 * and fills a preview frame, keeping the result in meta.
 */
package com.telrator.idspace.add_post;

import android.app.Activity;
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
import android.view.LayoutInflater;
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
import androidx.cardview.widget.CardView;
import androidx.palette.graphics.Palette;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCaroussel extends AppCompatActivity {
    EditText post_comment, post_title;
    public LinearLayout car_cel,ep_post,ep_setting;
    Switch auth_comment, auth_repost;
    Spinner ext_post, ext_zone;
    DatabaseManager db;
    PostImg xhr;
    ProgressBar bar;
    /**
     * Link preview metadata for the first URL in the comment, sent as its string form. It is reset
     * to an empty object when the preview is removed, when the comment is emptied, or when a fetch
     * yields no usable cover, title or subtitle.
     */
    JSONObject meta = new JSONObject();
    JSONObject setting;
    JSONObject img_detail;

/**
 * Target of an edit pick. When null, the next picker result adds a new cell; otherwise it replaces
 * this view's image.
 */
ImageView eddit_cover;
    ProgressTacheDialog prg;


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_add_caroussel);
 LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
    LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);
    prg = new ProgressTacheDialog(this);
    ep_post = findViewById(R.id.sof_post);
    ep_setting = findViewById(R.id.sof_shetting);
    setting_btn=findViewById(R.id.go_setting_post);
// Opens the settings panel and sets curs to 1, so the back button and the back key return to the
// post panel instead of closing the activity.
setting_btn.setOnClickListener(x->{
    curs=1;
    ep_post.setVisibility(View.GONE);
    ep_setting.setVisibility(View.VISIBLE);
});
    findViewById(R.id.back_finish).setOnClickListener(x->{
    if (curs==1){
        ep_post.setVisibility(View.VISIBLE);
        ep_setting.setVisibility(View.GONE);
    curs=0;
    }else {
        finish();
    }

    });

    findViewById(R.id.sub_back_btn).setOnClickListener(x->{
      finish();

    });



init();
init_setting();
     // Opens the gallery picker as soon as the screen is built; eddit_cover is null at this point,
     // so the chosen image becomes the first cell.
     selectImage();

    }
ImageButton setting_btn;

    /**
     * Only the selected index of each spinner (0 to 2) is sent, as ext and zone, so reordering
     * these label arrays changes what the server receives.
     */
    public void init_setting(){
        // Récupérer le Spinner
        ext_post = findViewById(R.id.ext_post);


// Créer un ArrayAdapter
        String[] spinnerItems = {"Public", "Vos Connectés", "Moi Uniquement"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Associer l'adaptateur au Spinner
        ext_post.setAdapter(adapter);


        ext_zone = findViewById(R.id.ext_zone);


// Créer un ArrayAdapter

        String[] spinnerItems2 = {"Public", "Vos Connectés", "Moi Uniquement"};

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Associer l'adaptateur au Spinner
        ext_zone.setAdapter(adapter2);

auth_comment = findViewById(R.id.switch1);
auth_repost = findViewById(R.id.switch2);
// Both switches start checked, which save_data_final turns into 0 for auth_repost and
// auth_comment.
auth_repost.setChecked(true);
auth_comment.setChecked(true);

}
    public void init() {
    // db and xhr must be assigned here before any save, because save_data_final reads the config
    // from db and fills xhr's body.
    db = ((All) getApplication()).getDb();
        findViewById(R.id.file_up_image).setOnClickListener(view -> {
        selectImage();
    });
findViewById(R.id.select_image).setOnClickListener(view -> {
    selectImage();
});
        img_p = findViewById(R.id.file_up_image);
        post_comment = findViewById(R.id.post_comment);
car_cel = findViewById(R.id.car_cel);

                // The PostImg comes from the Application object, so its URL and jsonBody are
                // shared state; this activity sets the URL it posts to.
                xhr = ((All) getApplication()).postimg;
xhr.setURL("https://posts.example/data/actu/api/post/type.carousel.simple.php");

        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> {
            // Traiter l'envoi
            save_data();
        });
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> {
            // Traiter l'envoi
            save_data();
        });
        // Runs after post_comment is assigned above, since it attaches a watcher to that field.
        init_scrap_url();
    }
    public void init_scrap_url(){
        TextView action_text = findViewById(R.id.action_text);
        ImageView action_icon = findViewById(R.id.action_icon);
        action_text.setText(getString(R.string.supprimer));
        action_icon.setImageDrawable(getDrawable(R.drawable.x));
        // Removing the preview only hides the frame and empties meta; first_url is kept, so
        // leaving the same link in the comment does not fetch it again.
        findViewById(R.id.action_btn).setOnClickListener(x-> {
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
            public void afterTextChanged(Editable s) {

                // Runs on every edit; lancer_req itself skips the network call while the first URL
                // stays the same.
                lancer_req();
            }
        });
    }
  /**
   * Tracks the first URL of the comment in first_url: a fetch starts only when findFirstUrl
   * returns a non-empty value that differs from it, after the previous queue is cancelled and
   * stopped. If added words leave the found URL unchanged, nothing new is sent.
   */
  private void lancer_req(){
      if (!post_comment.getText().toString().isEmpty()){
          String fl = LinkUtils.findFirstUrl(post_comment.getText().toString());
          // equals(null) is false, so a comment without a URL passes this test and is then stopped
          // by the null check below.
          if (!first_url.equals(fl)){
              if (fl!=null) {
                  if (!fl.isEmpty()) {


                      // On the first fetch que is still null, so the calls throw and the empty
                      // catch lets a fresh queue be created anyway.
                      try {
                       que.cancelAll(request -> true);
                       que.stop();
                       que=null;
                      }catch (Exception ex){

                      }
                      // first_url is set before the response arrives, so further edits with the
                      // same link start no duplicate request while this one is pending.
                      first_url=fl;

                      que = Volley.newRequestQueue(this);
                      LinkUtils.getUrlMeta(que, fl, new xHttp.xhr() {
                          @Override
                          public void out() {

                          }

                          @Override
                          public void onresponse(String s) {
                              // meta becomes the parsed response plus the source url; cover, title
                              // and subtitle each decide part of the preview, and set records
                              // whether any of them was usable.
                              meta = LinkUtils.onurlreponse(s);
                              try {
                                  meta.put("url",fl);
                              } catch (JSONException e) {

                              }
                              Log.d("meta_conte",meta.toString());
                              try {
                                  boolean set = false;

                                  // A cover is shown only when it is a non-empty string starting
                                  // with http; ImageGen loads it into link_cover.
                                  if (meta.has("cover") && !meta.getString("cover").isEmpty() && meta.getString("cover").startsWith("http")) {
                                      set=true;
                                      findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                      ImageGen im = new ImageGen(post_comment.getContext(), findViewById(R.id.link_cover), meta.getString("cover"), db);
                                  } else {
                                      findViewById(R.id.link_cover_card).setVisibility(View.GONE);
                                  }
                                  if (meta.has("title") && !meta.getString("title").isEmpty()) {
                                      set=true;
                                      TextView set_view = findViewById(R.id.link_top);
                                      set_view.setText(meta.getString("title"));
                                  } else {
                                      ((TextView) findViewById(R.id.link_top)).setText("");
                                  }
                                  if (meta.has("subtitle") && !meta.getString("subtitle").isEmpty()) {
                                      set=true;
                                      TextView set_view = findViewById(R.id.link_bottom);
                                      // The bottom line shows the full domain of the link, not the
                                      // subtitle text; a subtitle only makes the frame eligible to
                                      // appear.
                                      set_view.setText(LinkUtils.getFullDomain(fl));
                                  }
                                  // With nothing usable, meta and first_url are reset, so the same
                                  // URL is fetched again on the next edit.
                                  if (!set){
                                      meta = new JSONObject();
                                      first_url="";
                                      findViewById(R.id.link_frame).setVisibility(View.GONE);
                                  } else {
                                      findViewById(R.id.link_frame).setVisibility(View.VISIBLE);}


                              } catch (JSONException e) {
                                  throw new RuntimeException(e);
                              }
                          }

                          @Override
                          public void onerror(VolleyError error) {
                              // Clearing first_url lets the next edit retry the same link.
                              first_url="";
                          }
                      });
                  }
              }
          }
      } else {
          // An empty comment cancels pending fetches and clears first_url; meta is emptied only if
          // the preview was showing.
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
    RequestQueue que;

    ImageView img_p;
/**
 * 0 while the post panel is shown, 1 while the settings panel is shown.
 */
int curs = 0;
    int bug = 0;

    String imgbase64 = "";
    String file_name = "";
    /**
     * Rebuilt by save_data on each send, with one object per cell carrying title, url and cover,
     * plus base and name when the tag is a JSONObject.
     */
    JSONArray cel_data = new JSONArray();
    String first_url="";
    String last_url="";

    /**
     * Walks the cells in on-screen order. cover is the tag's string form, that is the whole
     * details JSON. A cell whose tag was never set throws at getTag().toString() and is left out
     * by the outer catch. A failure in the inner block still keeps the cell, only without base and
     * name.
     */
    public void save_data(){

prg.show();
        Log.d("der","cool");
        // Repartir d'une liste vide à chaque envoi
        cel_data = new JSONArray();
        int childCount = car_cel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View cel = car_cel.getChildAt(i);
            try {

            ImageView car_img = cel.findViewById(R.id.cel_cover);
            EditText car_title = cel.findViewById(R.id.car_title);
            EditText car_url = cel.findViewById(R.id.car_url);
            JSONObject cel_set = new JSONObject();
            cel_set.put("title",car_title.getText().toString());
            cel_set.put("url",car_url.getText().toString());
            cel_set.put("cover",car_img.getTag().toString());



            try {
                JSONObject tag = (JSONObject) car_img.getTag();
                // base holds the Base64 of the compressed file named by nom, so each cell carries
                // its image data inline.
                cel_set.put("base", ImageUtils.convertImageToBase64(tag.getString("nom")));
                cel_set.put("name", tag.getString("nom"));

                Log.d("er",tag.toString());
            } catch (Exception d){
                Log.d("eror",d.toString());
            }
            cel_data.put(cel_set);
            } catch (Exception ee) {

                Log.d("der","cool"+ee.toString());
            }
        }
    // The progress dialog closes before the send, and the cell count check runs afterwards in
    // save_data_final.
    prg.cancel();
 save_data_final();

    }
    public void save_data_final(){

            // At least two collected cells and a non-empty comment are required; otherwise a toast
            // says which is missing and nothing is sent.
            if (cel_data.length()>=2){
                if (!post_comment.getText().toString().isEmpty()){
                            Toast.makeText(this,"En cours...",Toast.LENGTH_SHORT).show();

                    imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
JSONObject setting = db.getConfig();
JSONObject global_sett = new JSONObject();

try {
    // The flags are inverted from the switches: checked sends 0 and unchecked sends 1. With the
    // defaults both switches are on, so both fields are 0.
    int repost_b = 0;
    int com_b = 0;
    if (!auth_repost.isChecked()) {

        repost_b = 1;
    } else {

        repost_b = 0;
    }
    if (!auth_comment.isChecked()) {

        com_b = 1;
    } else {

        com_b = 0;
    }
    global_sett.put("ext",ext_post.getSelectedItemPosition());
    global_sett.put("auth_repost",repost_b);

    global_sett.put("zone",ext_zone.getSelectedItemPosition());
    global_sett.put("auth_comment",com_b);
    // Session values come from the database config. A missing key throws JSONException before
    // send, and the catch below logs it, leaving the activity open with nothing sent.
    xhr.jsonBody.put("key",setting.getString("session_serie"));
    xhr.jsonBody.put("session",setting.getString("session_timbre"));
    xhr.jsonBody.put("serie",setting.getString("serie"));
    xhr.jsonBody.put("directive",setting.getString("directive"));
    xhr.jsonBody.put("timbre",setting.getString("timbre"));
    // cars and setting travel as JSON strings inside the body, while nbr is the numeric cell
    // count, for example 3 for three cells.
    xhr.jsonBody.put("cars",cel_data.toString());
    xhr.jsonBody.put("nbr",cel_data.length());
    xhr.jsonBody.put("cmt",post_comment.getText().toString());
    xhr.jsonBody.put("setting",global_sett.toString());
xhr.jsonBody.put("meta",meta.toString());
    xhr.send();


    Log.d("sen","de"+cel_data.length());
    // The activity closes after the send call. If building the body threw, it stays open.
    finish();
} catch (Exception r){
    Log.d("sen",r.toString());
}
                } else {
                Toast.makeText(this," commentaire vide",Toast.LENGTH_SHORT).show();
            }} else {
            Toast.makeText(this,"deux cellule requis",Toast.LENGTH_SHORT).show();

        }

    }
    /**
     * Both pickers use this single request code; eddit_cover, not the code, tells onActivityResult
     * whether to add a cell or replace an image.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    String compressedImagePath;

    private void selectImage() {
            eddit_cover = null;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }


    /**
     * Used only by struct_image. Without a cursor it falls back to the Uri's own path; otherwise
     * it reads the DATA column of the first row and closes the cursor in every case.
     */
    private String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                return path;
            } finally {
                cursor.close();
            }
        }
    }

/**
 * The cell is added to car_cel before its image is processed, so if copying fails the empty cell
 * stays visible and, having no tag, is skipped by save_data. Tapping the image or the card aims
 * the picker at this cell's ImageView, and remove deletes only this view.
 */
public void struct_view(Uri imageUri){
    LayoutInflater inflater = LayoutInflater.from(this);
    View itemView = inflater.inflate(R.layout.add_carousel_item, car_cel, false);
    car_cel.addView(itemView);
    ImageView car_img = itemView.findViewById(R.id.cel_cover);

    CardView card = itemView.findViewById(R.id.cel_card);
    car_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    car_img.setOnClickListener(v -> {

        selectImage_eddit(car_img);
    });


    card.setOnClickListener(v -> {

        selectImage_eddit(car_img);

    });
    itemView.findViewById(R.id.remove).setOnClickListener(v -> {

        car_cel.removeView(itemView);

    });


    // Utiliser l'Uri pour obtenir un fichier temporaire
    file_name = ImageUtils.copyUriToTempFile(imageUri, this, new ImageUtils.Event() {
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

    if (file_name!=null) {

prg.show();
  // The compressed copy, not the picked file, is what the cell shows and what nom points to;
  // compressedImagePath is overwritten by every new pick.
  compressedImagePath = ImageUtils.reduceImageQuality(file_name,30,1000, 1000);
        JSONObject details = ImageUtils.getImageDetails(compressedImagePath);
        try {
            details.put("nom",compressedImagePath);
        } catch (JSONException e) {

        }
        Log.d("Image Details", details.toString());
        // Afficher l'image compressée dans l'ImageView
        car_img.setImageURI(Uri.fromFile(new File(compressedImagePath)));
        Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
// The tag is set before the palette finishes, so a save made in between sends details without
// color.
car_img.setTag(details);
        try {
            // generate works asynchronously; its callback adds color to the same details object
            // and sets the tag again.
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette p) {
                    // Récupérer la couleur dominante et l'appliquer à la carte
                    int dominantColor = p.getDominantColor(0xFFFFFF);
                    Log.d("defs",String.valueOf(dominantColor));
                    try {
                        // Formats eight hex digits with alpha first, so 0xFF3366CC becomes
                        // #FF3366CC and the fallback 0xFFFFFF becomes #00FFFFFF.
                        String hexColor = String.format("#%08X", dominantColor);
                        details.put("color",hexColor);
                        car_img.setTag(details);
                    } catch (JSONException e) {

                    }

                    card.setBackgroundColor(dominantColor);
                }
            });
        } catch (Exception ee){ }
prg.cancel();
    } else {
        Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
    }
}
/**
 * Setting eddit_cover makes the next picker result replace this view's image instead of adding a
 * cell; selectImage clears it again.
 */
private void selectImage_eddit(ImageView view) {
    eddit_cover = view;
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, PICK_IMAGE_REQUEST);
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result Intent changes nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
if (eddit_cover == null) {
    struct_view(imageUri);
} else {
    struct_image(imageUri);
}
        }
    }

/**
 * Unlike struct_view, it resolves a file path through getRealPathFromURI instead of copying to a
 * temp file. The dominant colour goes to the ImageView's own background rather than the card. Any
 * exception closes the progress dialog and is logged.
 */
private void struct_image(Uri imageUri){

    try {
prg.show();

        file_name = getRealPathFromURI(imageUri);

        if (file_name!=null) {
              compressedImagePath = ImageUtils.reduceImageQuality(file_name,30,1000, 1000);
            JSONObject details = ImageUtils.getImageDetails(compressedImagePath);
            try {
                details.put("nom",compressedImagePath);
            } catch (JSONException e) {

            }
            Log.d("Image Details", details.toString());
            // Afficher l'image compressée dans l'ImageView
            eddit_cover.setTag(details);
            eddit_cover.setImageURI(Uri.fromFile(new File(compressedImagePath)));
            Bitmap bitmap = BitmapFactory.decodeFile(compressedImagePath);
            try {
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette p) {
                        // Récupérer la couleur dominante et l'appliquer à l'image éditée
                        int dominantColor = p.getDominantColor(0xFFFFFF);
                        Log.d("defs",String.valueOf(dominantColor));
                        try {
                            String hexColor = String.format("#%08X", dominantColor);
                            details.put("color",hexColor);
                            eddit_cover.setTag(details);
                        } catch (JSONException e) {

                        }

                        eddit_cover.setBackgroundColor(dominantColor);
                    }
                });
            } catch (Exception ee){ }
            prg.cancel();
        } else {
            prg.cancel();
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    } catch (Exception eee){
        prg.cancel();
        Log.e("ImageUtils", eee.toString());
    }

}



    @Override
    protected void onDestroy() {
        // Cancels and stops the metadata queue so no response callback reaches this activity's
        // views after it is destroyed.
        if (que != null) {
            que.cancelAll(request -> true);
            que.stop();
            que = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back_finish button: from the settings panel it returns to the post panel;
        // otherwise it closes the activity.
        if (curs==1){

            ep_post.setVisibility(View.VISIBLE);
            ep_setting.setVisibility(View.GONE);
            curs=0;

        } else {
            super.onBackPressed();
        }
    }

}
