/*
 * Settings screen where the user edits their country, city, prefecture, zone and language, sees a
 * map of their stored position, and turns location sharing on or off. onCreate wires the views and
 * fills them from the application's stored config JSON through init_value, then restores the
 * location switch. save_data reads the same views back into a JSON body and sends it, closing the
 * progress dialog in every callback. The switch listener, checkLocationPermission and
 * onRequestPermissionsResult keep the "location" auth flag, the switch and the granted permission
 * in step. The map's lifecycle is forwarded from onResume and onPause.
 */
package com.telrator.idspace.act.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.hbb20.CountryCodePicker;
import com.telrator.idspace.All;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Zone extends AppCompatActivity {

    DataConfig dataCongig;
    DatabaseManager db;
    CountryCodePicker ccp;
    /**
     * Holds this activity so the anonymous request callbacks in save_data can use it as the
     * context for their toasts.
     */
    Zone zone;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkLocationPermission's request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    EditText in_zone;
    EditText in_prefet;
    EditText in_ville;

    ProgressTacheDialog dialog;

    Spinner langSpinner ;
    private MapView map;

    Switch sw;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_zone);

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);
        zone = this;
        db = ((All) this.getApplication()).getDb();
        dataCongig = ((All) this.getApplication()).dc;
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        sw = (Switch) findViewById(R.id.switch3);

        // Preselects the device locale's country; init_value may later replace it with the stored
        // dialling code.
        String countryCode = Locale.getDefault().getCountry(); // Obtenir le code pays
        ccp.setDefaultCountryUsingNameCode(countryCode); // Définir le pays par défaut
        ccp.resetToDefaultCountry(); // Réinitialiser pour appliquer le pays par défaut


        in_zone = (EditText) findViewById(R.id.ef_zone);
        in_prefet = (EditText) findViewById(R.id.ef_prefet);
        in_ville = (EditText) findViewById(R.id.ef_ville);

        // Loads osmdroid's settings from this activity's private preferences before the map's tile
        // source and controls are set.
        Configuration.getInstance().load(this, getPreferences(MODE_PRIVATE));

        map = (MapView) findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        dialog = new ProgressTacheDialog(this);
        // Fallback view at zoom 12; init_value recentres at zoom 15 when the config holds a
        // nonzero position.
        GeoPoint startPoint = new GeoPoint(48.8566, 2.3522); // Paris
        map.getController().setZoom(12.0);
        map.getController().setCenter(startPoint);

        // int_lang must run before init_value, because init_value calls setSelection on the
        // spinner that int_lang looks up and fills.
        int_lang();
        initclick();
        init_value(dataCongig.getConfig());

        init_switch();
    }

    /**
     * Restores the switch from the stored "location" flag before the listener is attached, so this
     * first setChecked writes nothing back; any stored value other than "false" counts as on.
     */
    private void init_switch() {
        if (((All) getApplication()).getConfig().getAuth("location", "false").equals("false")) {
            sw.setChecked(false);
        } else {
            sw.setChecked(true);
        }

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Vérifiez si le Switch est activé
                if (isChecked) {
                    ((All) getApplication()).getConfig().setAuth("location", "true");

                    // Enabling stores "true" first; if the permission is still missing,
                    // checkLocationPermission unchecks the switch, which runs this listener again
                    // and stores "false".
                    checkLocationPermission();
                } else {
                    ((All) getApplication()).getConfig().setAuth("location", "false");
                }
                Log.d("loca", ((All) getApplication()).getConfig().getAuth("location", "false") );

            }
        });

        // With the flag already on, the permission is checked again each time the screen opens, so
        // a permission that is no longer held turns both the switch and the flag off until the
        // user grants it.
        if (sw.isChecked()) {
            checkLocationPermission();

        }
    }

    @Override
    public void finish() {
        super.finish();
        // Gives every exit the slide animation, whether it comes from the back controls or from
        // setLocale.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * When the permission is held, asks the config to record the location with this activity;
     * otherwise requests it and leaves the final state to onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Demander les permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            // Le Switch doit être désactivé jusqu'à ce que la permission soit accordée
            sw.setChecked(false);
        } else {
            ((All) getApplication()).getConfig().setLocation(this);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array counts as a denial. On a grant, checking the switch runs its
            // listener, which stores "true" and calls checkLocationPermission; with the permission
            // now held, that path also reaches setLocation.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission accordée, activer le Switch
                sw.setChecked(true);
                ((All) getApplication()).getConfig().setLocation(this);

            } else {
                // Permission refusée, désactiver le Switch
                sw.setChecked(false);
            }
        }
    }


    /**
     * Fills the views from the stored config, skipping keys that are absent, empty or the text
     * "null". All steps share one try, so the first failure, such as a non-numeric "pays_code" or
     * a missing "location_long", leaves every later field unfilled without notice.
     */
    private void init_value(JSONObject object) {
        try {
            if (object.has("pays_code")) {
                if (!object.getString("pays_code").equals("null")) {
                    if (!object.getString("pays_code").isEmpty()) {
                        // Selects the country by dialling code: a stored "33" is parsed to 33,
                        // then resetToDefaultCountry applies it.
                        ccp.setDefaultCountryUsingPhoneCode(Integer.parseInt(object.getString("pays_code")));
                        ccp.resetToDefaultCountry();
                    }
                }
            }


            // A personal position takes priority over the zone position, and "0" marks an unset
            // latitude; for example, location_lat "0" with zone_lat "45.76" centres the map on the
            // zone.
            if (object.has("location_lat") && !object.getString("location_lat").equals("0")) {
                GeoPoint newPosition = new GeoPoint(Double.parseDouble(object.getString("location_lat")), Double.parseDouble(object.getString("location_long")));

                map.getController().setZoom(15.0);
                map.getController().setCenter(newPosition);
            } else if (object.has("zone_lat")) {
                if (!object.getString("zone_lat").equals("0")) {
                    GeoPoint newPosition = new GeoPoint(Double.parseDouble(object.getString("zone_lat")), Double.parseDouble(object.getString("zone_long")));
                    map.getController().setZoom(15.0);
                    map.getController().setCenter(newPosition);
                }
            }

            if (object.has("ville")) {
                if (!object.getString("ville").equals("null")) {
                    if (!object.getString("ville").isEmpty()) {
                        in_ville.setText(object.getString("ville"));
                    }
                }
            }

            if (object.has("zone")) {
                if (!object.getString("zone").equals("null")) {
                    if (!object.getString("zone").isEmpty()) {
                        in_zone.setText(object.getString("zone"));
                    }
                }
            }

            if (object.has("prefecture")) {
                if (!object.getString("prefecture").equals("null")) {
                    if (!object.getString("prefecture").isEmpty()) {
                        in_prefet.setText(object.getString("prefecture"));
                    }
                }
            }


            // The language is chosen by position: index 0, unless "lang_code" contains "en" in any
            // case (for example "EN-us"), which selects index 1. The order of the language arrays
            // must therefore match these indexes.
            if (object.has("lang")) {
                if (!object.getString("lang").equals("null")) {
                    if (!object.getString("lang").isEmpty()) {
                        langSpinner.setSelection(0);
                        if (object.getString("lang_code").toLowerCase().contains("en")) {
                            langSpinner.setSelection(1);
                        }
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both save controls share save_data, and both back controls go through the overridden finish.
     */
    private void initclick() {
        findViewById(R.id.back_finish).setOnClickListener(v -> finish());

        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> save_data());

        findViewById(R.id.sub_back_btn).setOnClickListener(v ->
                finish());


    }

    /**
     * Fills the language spinner from language_names. save_data reads language_codes at the same
     * position, so the two arrays must keep the same order and length.
     */
    private void int_lang() {
        langSpinner = findViewById(R.id.lang_spinner);

        // Créer un adaptateur pour le Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.language_names, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attacher l'adaptateur au Spinner
        langSpinner.setAdapter(adapter);

        // Ajouter un listener sur la sélection de langue
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Récupérer le code de la langue sélectionnée
                String[] languageCodes = getResources().getStringArray(R.array.language_codes);
                String selectedLanguageCode = languageCodes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ne rien faire ici
            }
        });
    }


    /**
     * Applies a language, stores it under "app_language" in the default shared preferences and
     * restarts MainActivity so the new resources load. It returns early when the current
     * configuration already has that language, for example "en" while English is active.
     */
    public void setLocale(@NonNull String languageTag) {
        // Vérifier si la langue est déjà appliquée
        if (getResources().getConfiguration().locale.getLanguage().equals(languageTag)) {
            return;
        }

        // Changer la langue via Locale.forLanguageTag
        Locale locale = Locale.forLanguageTag(languageTag);
        Locale.setDefault(locale);

        Resources resources = this.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);

        createConfigurationContext(configuration);
        // Appliquer les modifications de la configuration
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Sauvegarder la préférence de langue
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("app_language", languageTag)
                .apply();

        // Relancer l'activité principale pour appliquer les changements
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK removes activities above an existing MainActivity so the screens
        // are rebuilt with the new locale; this screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }


    //
    //
    // Sending data
    //
    //

    private void save_data() {

        // Each of the three callbacks below cancels this dialog, so it closes whatever the
        // outcome.
        dialog.show();
        Toast.makeText(this, getString(R.string.sender), Toast.LENGTH_SHORT).show();

        JSONObject param = new JSONObject();
        try {
            // The country is sent both as a name and as a dialling code, both taken from the
            // picker's current selection.
            param.put("pays", ccp.getSelectedCountryName());
            param.put("pays_code", ccp.getSelectedCountryCode());

            int selectedPosition = langSpinner.getSelectedItemPosition();
            String[] languageCodes = getResources().getStringArray(R.array.language_codes);
            String[] languag = getResources().getStringArray(R.array.language_names);
            // The name and the code come from the same spinner position in two parallel arrays.
            String selectedLanguageCode = languageCodes[selectedPosition];
            param.put("langue", languag[selectedPosition]);
            param.put("langue_code", selectedLanguageCode);
            param.put("ville", in_ville.getText().toString());
            param.put("prefet", in_prefet.getText().toString());
            param.put("zone", in_zone.getText().toString());

        } catch (JSONException e) {
        }

        // The body holds whatever fields were put before any JSON error, and it is sent together
        // with the database config.
        sReq.param_zone(this, db.getConfig(), param,  new sReq.xhr() {
            @Override
            public void onresponse(String result) {
                // On success the dialog closes and update_config runs on the application's config
                // before the success toast.
                dialog.cancel();
                ((All) getApplication()).getConfig().update_config();
                Log.d("cc", result);
                Toast.makeText(zone, zone.getString(R.string.succes), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onerror(VolleyError error) {
                dialog.cancel();
                Toast.makeText(zone, zone.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                // out is handled like an error: the dialog closes and the error toast shows.
                dialog.cancel();
                Toast.makeText(zone, zone.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the map, as osmdroid's MapView expects.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }


}
