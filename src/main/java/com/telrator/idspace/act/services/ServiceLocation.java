/*
 * Reads a category as JSON from the launching intent, shows its title and maps it to a sector
 * number and a tag filter used by two network requests. The partner list is paged: each request
 * sends the sector and an offset, appends the result to adp_lieu, and a scroll listener asks for
 * the next page near the end until an empty page sets isplain. The GPS list is fetched only when
 * the selector first switches to index 1, and state_gps keeps it from being fetched again after a
 * response. Both requests share the progress bar and search button, hiding the button while a
 * request runs.
 */
package com.telrator.idspace.act.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.tools.WoSelect;
import com.telrator.idspace.adp.AdpServiceGPS;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists places for one service category in two panels: a paged partner list (panel_telrator) and a
 * GPS list (panel_gps) fetched once. The category comes from the JSON "data" extra.
 */
public class ServiceLocation extends AppCompatActivity {
    TextView title;
    TextView none_data;
    public DatabaseManager db;
    JSONObject data = new JSONObject();
    LinearLayoutManager gps_manager;
    AdpServiceGPS adp_gps;
    LinearLayoutManager telrator_manager;
    AdpServiceGPS adp_lieu;
    ProgressBar bar;
    WoSelect woSelect;
    ImageButton search_btn;
    RecyclerView panel_gps;
    RecyclerView panel_telrator;
    /**
     * Tag filter sent as "type" by search_gps; stays empty when the title matches no known
     * category.
     */
    String tp = "";
    /**
     * 0 until a GPS response arrives, then 1; an error leaves it 0 so reselecting the GPS tab
     * retries.
     */
    int state_gps = 0;
    /**
     * Sector number sent as "secteur" by search_telrator; 0 when no category matched.
     */
    int tp_int = 0;
    /**
     * Offset sent with each partner request, raised by 20 on every response, including empty or
     * unparsable ones, but not on errors.
     */
    int cursor = 0;
    /**
     * Set by the scroll listener before asking for a page and cleared by onresponse or onerror, so
     * scrolling cannot start a second page request meanwhile.
     */
    private boolean isLoading;
    /**
     * Becomes true once a page comes back empty, which stops all further paging for this activity.
     */
    private boolean isplain = false;
    LinearLayout type_selector;
    LinearLayout see_page;
    LinearLayout see_lieu;
    LinearLayout tel;
    LinearLayout email;
    LinearLayout whatsapp;
    LinearLayout share;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_service_location);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        // head_bar
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);

        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });
        Intent intent = getIntent();
        try {
            // If the extra is missing or not valid JSON, data stays an empty object, so the title,
            // icon and category steps below keep their defaults.
            if (intent.getStringExtra("data") != null) data = new JSONObject(intent.getStringExtra("data"));
        } catch (JSONException ignored) {

        }
        // The database supplies the config passed with both requests.
        db = ((All) getApplication()).getDb();
        title = (TextView) findViewById(R.id.editTextTextMultiLine);
        none_data = (TextView) findViewById(R.id.none_data);
        type_selector = (LinearLayout) findViewById(R.id.type_selector);
        bar = (ProgressBar) findViewById(R.id.progressBar19);
        search_btn = findViewById(R.id.search_btn);
        panel_gps = findViewById(R.id.panel_gps);
        panel_telrator= findViewById(R.id.panel_telrator);
        try {
            if(data.has("title")){
                if(!data.getString("title").isEmpty()){
                    String d = data.getString("title");
                    // Example: a 30-character title is cut to its first 25 characters plus "...",
                    // 28 characters shown.
                    if(d.length()>25){
                        d = d.substring(0,25)+"...";
                    }
                    title.setText(d);
                }
            }
        } catch (JSONException ignored) {

        }
        String[] array = getResources().getStringArray(R.array.type_service_lieu);
        ArrayList<String> list = new ArrayList<>(Arrays.asList(array));
            woSelect = new WoSelect(this, list, new WoSelect.Listener() {
                    @Override
                    public void onSelect(int selectedItem) {
                        // Index 0 only swaps visibility, so it needs neither the adapters nor tp;
                        // other indexes show the GPS panel and fetch it once.
                        if(selectedItem == 0){
                            panel_telrator.setVisibility(View.VISIBLE);
                            panel_gps.setVisibility(View.GONE);
                        }else{
                            panel_telrator.setVisibility(View.GONE);
                            panel_gps.setVisibility(View.VISIBLE);
                            if(state_gps == 0){
                                try {
                                    search_gps();
                                } catch (UnsupportedEncodingException ignored) {
                                }
                            }
                        }
                    }
                });
        type_selector.addView(woSelect);
        // setSelect(0) runs before the adapters are attached and before tp is computed; only the
        // index 0 branch can be reached at this point.
        woSelect.setSelect(0);
        Log.d("data", data.toString());
        gps_manager = new LinearLayoutManager(this);
        gps_manager.setOrientation(RecyclerView.VERTICAL);
        telrator_manager = new LinearLayoutManager(this);
        telrator_manager.setOrientation(RecyclerView.VERTICAL);
        // Both panels use the same adapter class; adp_lieu is switched to the "lieu" type and only
        // adp_gps gets the category icon.
        adp_gps = new AdpServiceGPS(new ArrayList<>(), this);
        adp_lieu = new AdpServiceGPS(new ArrayList<>(), this);
        adp_lieu.setType("lieu");
        try {
            if(data.has("img")){
                adp_gps.setIcon(data.getString("img"));
            }
        } catch (JSONException ignored) {
        }
        panel_gps.setAdapter(adp_gps);
        panel_gps.setLayoutManager(gps_manager);
        panel_telrator.setAdapter(adp_lieu);
        panel_telrator.setLayoutManager(telrator_manager);
        // Checks run in order and each later match overrides an earlier one, so a title containing
        // both the restaurant and supermarket strings ends with the supermarket values. The
        // pharmacy check needs an exact match while the others only need containment, and the
        // lowercased title is compared with the resource strings as they are. A missing "title"
        // throws here and leaves tp empty and tp_int 0.
        try {
            String s = data.getString("title").toLowerCase();
            if(s.equals(getString(R.string.pharmacies))){
                tp = "[\"amenity\"=\"pharmacy\"]";
                tp_int = 11;
            }
            if(s.contains(getString(R.string.coiffures))){
                tp = "[\"shop\"=\"hairdresser\"]";
                tp_int = 19;
            }
            if(s.contains(getString(R.string.restaurent))){
                tp = "[\"amenity\"=\"restaurant\"]";
                tp_int = 15;
            }
            if(s.contains(getString(R.string.supermarche))){
                tp = "[\"shop\"=\"supermarket\"]";
                tp_int = 14;
            }
            Log.d("type",tp);
        } catch (JSONException ignored) {
        }
        // Loads the first partner page at offset 0; later pages come from the scroll listener.
        try {
            search_telrator();
        } catch (UnsupportedEncodingException ignored) {

        }
        panel_telrator.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Loads the next page once the last visible item is within 5 of the end: with 20
                // items, reaching position 15 triggers it because 15 + 5 >= 20. Paging also
                // requires the application's isconnect flag to be 0.
                if (!isplain && !isLoading && (lastVisibleItemPosition + 5) >= totalItemCount && ((All) getApplicationContext()).isconnect == 0) {
                    isLoading = true;
                    try {
                        search_telrator();
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
        });
    }
    /**
     * Requests one partner page for tp_int at the current cursor and appends the JSON array it
     * returns to adp_lieu, showing a message instead of the list when nothing has been loaded.
     */
    public void search_telrator() throws UnsupportedEncodingException {
        bar.setVisibility(View.VISIBLE);
        JSONObject v = new JSONObject();
        Log.d("tp_int", String.valueOf(tp_int));
        try {
            v.put("secteur", tp_int);
            v.put("cursor", cursor);
        } catch (JSONException e) {
            Log.d("type", e.toString());
        }
        bar.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.GONE);
        xHttp.getContent(this, "https://services.example/data/actu/api/get/get_servie_partner_location.php", db.getConfig(), v, new sReq.xhr() {
            @Override
            public void onresponse(String value) {
                none_data.setVisibility(View.GONE);
                panel_telrator.setVisibility(View.VISIBLE);
                Log.d("url",value);
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                cursor = cursor + 20;
                isLoading = false;
                try {
                    JSONArray jsonArray = new JSONArray(value);
                    // Insertion starts at the old size: with 20 items and 20 new ones, positions
                    // 20 to 39 are announced as inserted.
                    int loa = adp_lieu.list.size();
                    int offre = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        adp_lieu.list.add(jsonArray.getJSONObject(i));
                        offre++;
                    }
                    if (offre > 0) {
                        adp_lieu.notifyItemRangeInserted(loa, offre);
                    } else {
                        adp_lieu.notifyDataSetChanged();
                    }
                    isLoading = false;
                    // An empty page ends paging; the "no data" message appears only when nothing
                    // was loaded before.
                    if (jsonArray.length() == 0) {
                        if(adp_lieu.list.isEmpty()){
                            none_data.setVisibility(View.VISIBLE);
                            panel_telrator.setVisibility(View.GONE);
                            none_data.setText(getString(R.string.aucuns_donn_s));
                        }
                        isplain = true;
                    }
                } catch (JSONException e) {
                    Log.d("type", e.toString());
                }
            }

            @Override
            public void onerror(VolleyError error) {
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                isLoading = false;
                // With no items yet, the error text replaces the list and tapping it repeats the
                // request at the same offset, because cursor is not advanced on errors. With items
                // already shown, only the spinner is hidden and scrolling can retry.
                if(adp_lieu.list.isEmpty()){
                    none_data.setVisibility(View.VISIBLE);
                    panel_telrator.setVisibility(View.GONE);
                    none_data.setText(getString(R.string.error_connect) +"\n" + getString(R.string.reessayez) );
                    none_data.setOnClickListener(view -> {
                        try {
                            search_telrator();
                        } catch (UnsupportedEncodingException e) {
                        }
                    });
                }
            }

            @Override
            public void out() {
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests the places for tp, reads the "elements" array from the response object and appends
     * each entry to adp_gps.
     */
    public void search_gps() throws UnsupportedEncodingException {
        JSONObject v = new JSONObject();
        try {
            v.put("type", tp);
        } catch (JSONException e) {
            Log.d("type", e.toString());
        }
        bar.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.GONE);
        xHttp.getContent(this, "https://services.example/data/actu/api/get/get_servie_location.php", db.getConfig(), v, new sReq.xhr() {
            @Override
            public void onresponse(String value) {
                Log.d("url",value);
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(value);
                    JSONArray jsonArray = new JSONArray(object.getString("elements"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        adp_gps.list.add(jsonArray.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Log.d("type", e.toString());
                }
                // Set even when parsing fails, so any response, full or not, stops later selector
                // switches from fetching again.
                state_gps = 1;
                adp_gps.notifyDataSetChanged();
            }

            @Override
            public void onerror(VolleyError error) {
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }

            @Override
            public void out() {
                search_btn.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }
        });
    }

}
