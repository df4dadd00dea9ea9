/*
 * Shows an editable professional profile: onCreate binds the form, fills it from the application's
 * cached configuration JSON and wires the buttons. Picking an image or a PDF runs through
 * onActivityResult, which stores each file as a Base64 string in img64 or doc64. save_data later
 * sends all form values and both strings in one request. Because those two fields start empty, a
 * save before any pick sends empty strings for "img" and "cv", and a successful save asks the
 * application configuration to update.
 */
package com.telrator.idspace.act.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class ProProfil extends AppCompatActivity {
    public DatabaseManager db;
    EditText nom,diplome,competence,statut,cv_entry;
    Spinner  etude;
    DataConfig dataCongig;
    ImageView pp;
    /**
     * The two request codes let onActivityResult tell the image picker's result from the document
     * picker's, so they must stay distinct.
     */
    private static final int PICK_IMAGE_REQUEST = 11;
    private static final int DOC_MAGE_REQUEST = 1;
    /**
     * Both stay empty until a pick succeeds and are sent unchanged by save_data; a later pick
     * overwrites the earlier value.
     */
    String doc64="",img64="";
    ProgressTacheDialog  dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pro_profil);
        // db and dataCongig come from the All application object; db.getConfig() goes with every
        // request, and dataCongig supplies the JSON that fills the form.
        db = ((All) ProProfil.this.getApplication()).getDb();
        dataCongig =((All) ProProfil.this.getApplication()).dc ;
        dialog=new ProgressTacheDialog(this);

        //application de la marge status
        View headBar = findViewById(R.id.head_bar);
        View bottombar = findViewById(R.id.bottom_bar);
        // EdgeToEdge lets content draw under the system bars, so the header and bottom spacers are
        // sized to the status and navigation bar heights.
        LinkUtils.setViewHeightToStatusBar(headBar, this);
        LinkUtils.setViewHeightToNavigationBar(bottombar, this);

        // The image and the document each have two tap targets that open the same picker.
        findViewById(R.id.up_file_img).setOnClickListener(view -> {
            selectImage();
        });  findViewById(R.id.up_file_img_card).setOnClickListener(view -> {
            selectImage();
        });
        findViewById(R.id.up_file_doc).setOnClickListener(view -> {
            selectDoc();
        });  findViewById(R.id.up_file_doc_entry).setOnClickListener(view -> {
            selectDoc();
        });
        cv_entry=findViewById(R.id.up_file_doc_entry);

        competence= (EditText) findViewById(R.id.competence);
        diplome= (EditText) findViewById(R.id.diplome);
        nom= (EditText) findViewById(R.id.nom);
        statut= (EditText) findViewById(R.id.statut);
        pp= (ImageView) findViewById(R.id.pp);
        etude =(Spinner) findViewById(R.id.etude);

        // The stored study level is a position in niveau_etude: save_data sends
        // getSelectedItemPosition and init_value restores it with setSelection, so reordering this
        // array changes what stored values mean.
        String[] cycles = getResources().getStringArray(R.array.niveau_etude);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cycles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       etude.setAdapter(adapter);
        // Must run after every view and the spinner adapter are bound, because init_value writes
        // text and selections into them.
        init_value(dataCongig.getConfig());
        findViewById(R.id.btn_action_btn_back).setOnClickListener(view -> {
            save_data();
        });
        findViewById(R.id.sub_follow_btn).setOnClickListener(view -> {
            save_data();
        });

        findViewById(R.id.sub_back_btn).setOnClickListener(view -> {
            finish();
        });
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Each key is applied only when present and its text is neither empty nor the literal "null";
     * "xnom" fills nom and "domaine" fills statut.
     */
    private void init_value(JSONObject jsonObject) {

        try {
            if (jsonObject.has("diplome") && !jsonObject.getString("diplome").equals("null") && !jsonObject.getString("diplome").isEmpty()) {
                diplome.setText(jsonObject.getString("diplome"));
            }
          if (jsonObject.has("xnom") && !jsonObject.getString("xnom").equals("null") && !jsonObject.getString("xnom").isEmpty()) {
              nom.setText(jsonObject.getString("xnom"));
            }
            if (jsonObject.has("competence") && !jsonObject.getString("competence").equals("null") && !jsonObject.getString("competence").isEmpty() ) {
                competence.setText(jsonObject.getString("competence"));
            }
            if (jsonObject.has("domaine") &&!jsonObject.getString("domaine").equals("null") && !jsonObject.getString("domaine").isEmpty()) {
                statut.setText(jsonObject.getString("domaine"));
            }
            if (jsonObject.has("etude")&& !jsonObject.getString("etude").equals("null") && !jsonObject.getString("etude").isEmpty()){
              // The stored text is parsed as a spinner position, e.g. "2" selects the third entry
              // of niveau_etude.
              etude.setSelection(Integer.parseInt(jsonObject.getString("etude")));
            }
            if (jsonObject.has("pp")&& !jsonObject.getString("pp").equals("null") && !jsonObject.getString("pp").isEmpty()){
               new ImageGen(ProProfil.this,pp,jsonObject.getString("pp"),db);
            }
            if (jsonObject.has("cv")&& !jsonObject.getString("cv").equals("null") && !jsonObject.getString("cv").isEmpty()){
                // With a stored CV the entry turns green and open_cv opens the stored value as a
                // URI through ACTION_VIEW; without one, open_cv gets no listener.
                cv_entry.setText(getString(R.string.cv_la));
                cv_entry.setTextColor(getColor(R.color.defaultforcegreenbtn));

                findViewById(R.id.open_cv).setOnClickListener(v->{
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jsonObject.getString("cv")));
                        startActivity(intent);
                    } catch (JSONException ignored) {
                    }
                });
            }
            } catch (JSONException ignored) {
          }
        // A separate try, so a JSONException while filling fields cannot skip the panel logic.
        // panel_act_03 is hidden only when "isapp" is "1" and "sous_type" is missing or "0"; if
        // "isapp" is not "1" and "type" is absent, getString throws and the exception is only
        // logged.
        try {
            if (jsonObject.has("isapp") && jsonObject.getString("isapp").equals("1")) {
                if (!jsonObject.has("sous_type")) {
                    findViewById(R.id.panel_act_03).setVisibility(View.GONE);
                } else if (jsonObject.getString("sous_type").equals("0")){
                    findViewById(R.id.panel_act_03).setVisibility(View.GONE);
                }else if (jsonObject.getString("sous_type").equals("2") || jsonObject.getString("sous_type").equals("3")){
                }else if (jsonObject.getString("sous_type").equals("4")){
                }
            } else if (jsonObject.getString("type").equals("personnel")) {
            }
        } catch (JSONException e) {
            Log.d("app-cs", e.toString());
        }
    }

    /**
     * Shows the progress dialog, builds the parameters and posts them; every one of the three
     * callbacks cancels the dialog.
     */
    private void save_data() {
        dialog.show();
        Toast.makeText(this, getString(R.string.sender), Toast.LENGTH_SHORT).show();
        JSONObject params = new JSONObject();
    try {
        params.put("nom",nom.getText().toString());
        params.put("diplome",diplome.getText().toString());
        params.put("competence",competence.getText().toString());
        params.put("statut",statut.getText().toString());
        // Sent as an integer index, matching what init_value later parses back into a selection.
        params.put("etude",etude.getSelectedItemPosition());
        params.put("img",img64);
        params.put("cv",doc64);
} catch (Exception e) {Log.d("entr",e.toString());}
        xHttp.getContent(this, "https://space.app.example/data/actu/api/set/set_profil_config.php", db.getConfig(), params, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                dialog.cancel();
                ((All) ProProfil.this.getApplication()).getConfig().update_config();
                Log.d("cc", response);
                Toast.makeText(getApplicationContext(),  getApplicationContext().getString(R.string.succes),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onerror(VolleyError error) {
                dialog.cancel();
                Toast.makeText(getApplicationContext(),  getApplicationContext().getString(R.string.error),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                dialog.cancel();
                Toast.makeText(getApplicationContext(),  getApplicationContext().getString(R.string.error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectDoc() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
        startActivityForResult(intent, DOC_MAGE_REQUEST);
    }

    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        // ACTION_PICK set in the constructor is replaced here, so the chooser is built around
        // ACTION_GET_CONTENT restricted to images.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.seletct_votre_pp)), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handled only on RESULT_OK with non-null data, so a cancelled picker leaves doc64 and
        // img64 as they were.
        if (requestCode == DOC_MAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri fileUri = data.getData();
            apply_doc(fileUri);
        }

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // The preview is shown from the URI at once; then the image is copied to a temp
                // file, reduced with 80, 1000, 1000 and Base64-encoded on the main thread before
                // img64 is set.
                pp.setImageURI(uri);
                img64 = ImageUtils.convertImageToBase64(
                        ImageUtils.reduceImageQuality(
                                ImageUtils.copyUriToTempFile(uri,this, new ImageUtils.Event() {
                                    @Override
                                    public void onstart() {}
                                    @Override
                                    public void onfinish() {}
                                    @Override
                                    public void onerror(Exception e) {}
                                })
                        ,80, 1000, 1000)
                );
            }

        }
    }

    /**
     * Stores the whole picked file as Base64 in doc64; the conversion runs synchronously between
     * the two setText calls.
     */
    private void apply_doc(Uri uri) {
        Log.d("imtu", "");
        if (uri != null) {
            cv_entry.setText(getString(R.string.en_cours));
            doc64 = ImageUtils.UriconvertImageToBase64(uri,this);
            cv_entry.setText(getString(R.string.cv_importer));
        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }
}
