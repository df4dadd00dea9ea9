/*
 * Settings screen for a business profile: two times of day (time_in, time_out), a creation date,
 * the siret and code_naf fields, a legal form and a sector. onCreate finds the views, and
 * init_course builds the sector selector and legal-form spinner, attaches the time and date
 * pickers and the buttons, then has init_value fill everything from the application's stored
 * config JSON. save_data reads the same views back into a JSON body and posts it, closing the
 * progress dialog in each callback. Legal form and sector travel as list positions, so the order
 * of the entreprise_juridique and entreprise_genre arrays fixes their meaning on both sides.
 */
package com.telrator.idspace.act.setting.profile_pro;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ProgressTacheDialog;
import com.telrator.idspace.act.tools.WoSelect;
import com.telrator.idspace.add_post.DatePicker;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProEntre extends AppCompatActivity {
    public DatabaseManager db;
    DataConfig dataCongig;
    ProgressTacheDialog dialog;

    /**
     * Sector selector added at runtime into the selector layout; its position is sent as
     * "secteur".
     */
    WoSelect woSelect;
    LinearLayout selector;


    EditText time_in;
    EditText time_out;
    EditText date_exp;
    EditText inp_siret;
    EditText inp_naf;

    Spinner spinnerFormeJuridique;

    DatePicker dtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pro_profile);
        // Pads the root by the system bar insets, since EdgeToEdge lets content draw under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        db = ((All) this.getApplication()).getDb();

        dataCongig = ((All) this.getApplication()).dc;
        dialog = new ProgressTacheDialog(this);

        selector = (LinearLayout) findViewById(R.id.act_sect);

        time_in = (EditText) findViewById(R.id.entry_dif_in);
        time_out = (EditText) findViewById(R.id.entry_dif_out);

        date_exp = (EditText) findViewById(R.id.exp_date);


        inp_siret = (EditText) findViewById(R.id.inp_siret);
        inp_naf = (EditText) findViewById(R.id.inp_naf);
        spinnerFormeJuridique = (Spinner) findViewById(R.id.spinner_forme_juridique);

        // init_course ends by calling init_value, so every view must be found before this call.
        init_course();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds the choice widgets before init_value runs, because init_value selects positions in
     * them; setSelect(0) is only a default that a stored "secteur" replaces.
     */
    private void init_course() {

        String[] courseOptions = getResources().getStringArray(R.array.entreprise_genre);
        ArrayList<String> timeRanges = new ArrayList<>(Arrays.asList(courseOptions));

        woSelect = new WoSelect(this, timeRanges);
        selector.addView(woSelect);
        woSelect.setSelect(0);

        // The chosen index is what gets saved, not the displayed text.
        String[] options = getResources().getStringArray(R.array.entreprise_juridique);

        // Créer un ArrayAdapter avec les options et un layout par défaut pour le Spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Associer l'adaptateur au Spinner.
        spinnerFormeJuridique.setAdapter(adapter);

        // The same helper gives each time field its own picker.
        init_time(time_in);
        init_time(time_out);
        dtp = new DatePicker(date_exp, this);


        findViewById(R.id.btn_action_btn_back).setOnClickListener(v -> save_data());
        findViewById(R.id.sub_follow_btn).setOnClickListener(v -> save_data());

        findViewById(R.id.sub_back_btn).setOnClickListener(v ->
                finish());

        init_value(dataCongig.getConfig());
    }

    /**
     * Each key is applied only when it is present, non-empty and not the text "null". The first
     * try stops at its first JSONException, so for example a non-numeric "secteur" leaves every
     * field after it unfilled.
     */
    private void init_value(JSONObject object) {
        try {
            if (object.has("time_in")) {
                if (!object.getString("time_in").equals("null")) {
                    if (!object.getString("time_in").isEmpty()) {
                        time_in.setText(object.getString("time_in"));
                    }
                }
            }
            if (object.has("siret")) {
                if (!object.getString("siret").equals("null")) {
                    if (!object.getString("siret").isEmpty()) {
                        inp_siret.setText(object.getString("siret"));
                    }
                }
            }
            if (object.has("time_out")) {
                if (!object.getString("time_out").equals("null")) {
                    if (!object.getString("time_out").isEmpty()) {
                        time_out.setText(object.getString("time_out"));
                    }
                }
            }


            if (object.has("creation")) {
                if (!object.getString("creation").equals("null")) {
                    if (!object.getString("creation").isEmpty()) {
                        // Stored as a timestamp number and shown as a date; save_data converts it
                        // back with convertDateToTimestamp.
                        date_exp.setText(ImageUtils.convertTimestampToDate(Long.parseLong(object.getString("creation"))));
                    }
                }
            }

            if (object.has("juridique")) {
                if (!object.getString("juridique").equals("null")) {
                    if (!object.getString("juridique").isEmpty()) {
                        // The stored value is a spinner index, so "2" selects the third entry of
                        // entreprise_juridique.
                        spinnerFormeJuridique.setSelection(Integer.parseInt(object.getString("juridique")));
                    }
                }
            }
            if (object.has("code_naf")) {
                if (!object.getString("code_naf").equals("null")) {
                    if (!object.getString("code_naf").isEmpty()) {
                        inp_naf.setText(object.getString("code_naf"));
                    }
                }
            }
            if (object.has("secteur")) {
                if (!object.getString("secteur").equals("null")) {
                    if (!object.getString("secteur").isEmpty()) {
                        woSelect.setSelect(object.getInt("secteur"));
                    }
                }
            }


        } catch (JSONException e) {
        }
        // A separate try means that a missing "type" or "sous_type" is only logged and does not
        // undo the fields already filled above.
        try {
            // For an "isapp" value of "1", panel_act_03 is hidden when "sous_type" is missing or
            // "0"; other sous_type values leave it as laid out.
            if (object.has("isapp")&&object.getString("isapp").equals("1")) {
                if (!object.has("sous_type")) {
                    findViewById(R.id.panel_act_03).setVisibility(View.GONE);
                } else {
                    if (object.getString("sous_type").equals("0")) {
                        findViewById(R.id.panel_act_03).setVisibility(View.GONE);
                    } else if (object.getString("sous_type").equals("2") || object.getString("sous_type").equals("3")) {

                    } else if (object.getString("sous_type").equals("4")) {
                    }
                }
            } else{
                // Lecture de "type" : une clé absente est journalisée ci-dessous
                if (object.getString("type").equals("personnel")) {

                }
            }
        } catch (JSONException e) {Log.d("app-cs", e.toString());
        }

    }


    //
    //
    // Sending data
    //
    //

    private void save_data() {

        // Every callback cancels this dialog, so it closes whatever the outcome.
        dialog.show();
        Toast.makeText(this, getString(R.string.sender), Toast.LENGTH_SHORT).show();

        JSONObject param = new JSONObject();
        try {
            param.put("time_in", time_in.getText().toString());
            param.put("time_out", time_out.getText().toString());
            param.put("code_naf", inp_naf.getText().toString());
            param.put("siret", inp_siret.getText().toString());
            // Positions are sent as integers, and init_value reads them back with parseInt and
            // getInt.
            param.put("juridique", spinnerFormeJuridique.getSelectedItemPosition());
            param.put("secteur", woSelect.getSelectPosition());
            // A date text that fails to convert is only logged, and the body is sent with the
            // fields put before it.
            param.put("creation", ImageUtils.convertDateToTimestamp(date_exp.getText().toString()));


        } catch (Exception e) {
            Log.d("entr", e.toString());
        }
        // Posts the body with the database config to a fixed endpoint; the callbacks match
        // Zone.save_data but use the application context for their toasts.
        xHttp.getContent(this, "https://app.example/data/actu/api/set/set_entreprise_config.php", db.getConfig(), param, new sReq.xhr() {
            @Override
            public void onresponse(String result) {
                // On success update_config runs on the application's config, then a success toast
                // shows.
                dialog.cancel();
                ((All) getApplication()).getConfig().update_config();
                Log.d("cc", result);
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.succes), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onerror(VolleyError error) {
                dialog.cancel();
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                // out is treated like a failed request.
                dialog.cancel();
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        });
    }


    /**
     * The parameter shadows the field of the same name, so the picker writes into whichever field
     * was passed, time_in or time_out.
     */
    private void init_time(EditText time_in) {
        time_in.setOnClickListener(v -> {

            // Obtenir l'heure actuelle
            Calendar calendar = Calendar.getInstance();
            // The dialog opens at the current time in 24-hour form.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The chosen time is written zero-padded, so 9 h 5 becomes "09:05".
            int minute = calendar.get(Calendar.MINUTE);

            // Ouvrir TimePickerDialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(ProEntre.this
                    , (view1, hourOfDay, minuteOfHour)
                    -> time_in.setText(String.format("%02d:%02d", hourOfDay, minuteOfHour)), hour, minute, true // 24 heures
            );
            timePickerDialog.show();
        });
    }
}
