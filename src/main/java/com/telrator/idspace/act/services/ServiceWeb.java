/*
 * Shows one of three paged lists, picked by the "get" field of a JSON string passed as the "data"
 * intent extra: local posts, documents or jobs. onCreate parses that extra, shortens the title,
 * attaches the matching adapter to panel_telrator and asks for the first page. After that, a
 * scroll listener asks for more pages near the end of the list while isLoading and isplain allow
 * it. The three loaders share cursor, isLoading, isplain and seenKeys: each handled page moves
 * cursor by 20 and drops rows whose "key" is empty or already seen, and an empty page sets isplain
 * to stop further loading. A WoSelect row toggles between panel_telrator and panel_gps.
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
import com.telrator.idspace.adp.AdpAppDOc;
import com.telrator.idspace.adp.AdpAppJob;
import com.telrator.idspace.adp.Adp_panel_actu;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceWeb extends AppCompatActivity {

    /**
     * Taken from the All application object in onCreate; its getConfig() result is sent with every
     * page request.
     */
    public DatabaseManager db;
    TextView title,none_data;
    WoSelect woSelect;
    LinearLayout type_selector;
    ProgressBar bar;
    ImageButton search_btn;
    RecyclerView panel_gps,panel_telrator;
    /**
     * Request description parsed from the "data" extra; it stays an empty object when the extra is
     * missing or not valid JSON, and then no loader branch runs.
     */
    JSONObject data = new JSONObject();
    /**
     * cursor is the offset sent to the server and grows by 20 per handled page. isplain turns true
     * once a page comes back empty, after which the scroll listener stops requesting.
     */
    int cursor = 0; private boolean isplain = false;
    /**
     * When state_jobid is 0, choosing a non-first selector entry calls search_jobid. type holds
     * "post_local", "documents" or "job" so the scroll listener knows which loader to call again.
     */
    int state_jobid = 0; String type= "";
    /**
     * Backing list handed to Adp_panel_actu; post_local appends to that adapter's list field.
     */
    List<JSONObject> actu_list = new ArrayList<>();
    LinearLayoutManager panel_manager;Adp_panel_actu adp_actu;
    /**
     * Only the adapter matching type is created (adp_actu for posts); the others stay null for the
     * life of the activity.
     */
    AdpAppJob app_job; AdpAppDOc app_doc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_service_web);
        // Left, right and bottom system bar insets become padding, while the top is left at 0
        // because head_bar is sized to the status bar height on the next statement.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),ServiceWeb.this);
        findViewById(R.id.back_finish).setOnClickListener(v -> finish());

        db = ((All) getApplication()).getDb();

        title = findViewById(R.id.editTextTextMultiLine);
        none_data = findViewById(R.id.none_data);
        type_selector = findViewById(R.id.type_selector);
        bar = findViewById(R.id.progressBar19);
        search_btn = findViewById(R.id.search_btn);
        panel_gps = findViewById(R.id.panel_gps);
        panel_telrator = findViewById(R.id.panel_telrator);

        Intent in = getIntent();
        // A missing or malformed extra is ignored and the empty data object is kept.
        try {if (in.getStringExtra("data") != null) data = new JSONObject(in.getStringExtra("data"));}catch (JSONException e){}

        try {
            if (data.has("title") && !data.getString("title").isEmpty()) {
                String originalText = data.getString("title");
                // Example: a 30-character title becomes its first 25 characters plus "...", 28
                // characters in all; a title of 25 characters or fewer is shown unchanged.
                String newText = originalText.length() > 25 ?
                        originalText.substring(0, 25) + "..." :
                        originalText;
                title.setText(newText);
            }
        }catch (JSONException e){}

        // Each "get" value is checked separately, and each branch hides the type selector and
        // wires panel_telrator with its own adapter before the first request.
        try {
            if (data.has("get") && data.getString("get").equals("post_local")) {
                type = "post_local";
                type_selector.setVisibility(View.GONE);
                panel_telrator.setItemViewCacheSize(10);
                // This pool discards released holders instead of keeping them. Once the 10-entry
                // view cache set just above is used up, new rows are built with fresh view
                // holders.
                panel_telrator.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                    @Override
                    public void putRecycledView(RecyclerView.ViewHolder holder) {
                    }
                });
                adp_actu = new Adp_panel_actu(actu_list,ServiceWeb.this);
                panel_manager = new LinearLayoutManager(ServiceWeb.this);
                panel_manager.setOrientation(RecyclerView.VERTICAL);
                panel_telrator.setLayoutManager(panel_manager);
                try {
                    // getContact returns null when contact.json is absent or unreadable. Any
                    // exception thrown by setContact is swallowed, and the adapter is still
                    // attached.
                    adp_actu.setContact(getContact());
                }catch (Exception e){}
                panel_telrator.setAdapter(adp_actu);
                adp_actu.notifyDataSetChanged();
                // First page request, sent with cursor still 0.
                post_local();
            }
            if (data.has("get") && data.getString("get").equals("documents")) {
                type = "documents";
                type_selector.setVisibility(View.GONE);
                panel_telrator.setItemViewCacheSize(10);
                panel_telrator.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                    @Override
                    public void putRecycledView(RecyclerView.ViewHolder holder) {
                    }
                });
                app_doc = new AdpAppDOc(new ArrayList<>(),ServiceWeb.this);
                panel_manager = new LinearLayoutManager(ServiceWeb.this);
                panel_manager.setOrientation(RecyclerView.VERTICAL);
                panel_telrator.setLayoutManager(panel_manager);
                panel_telrator.setAdapter(app_doc);
                app_doc.notifyDataSetChanged();
                post_doc();
            }
            if (data.has("get") && data.getString("get").equals("job")) {
                type = "job";
                type_selector.setVisibility(View.GONE);
                panel_telrator.setItemViewCacheSize(10);
                panel_telrator.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                    @Override
                    public void putRecycledView(RecyclerView.ViewHolder holder) {
                    }
                });
                app_job = new AdpAppJob(new ArrayList<>(),ServiceWeb.this);
                panel_manager = new LinearLayoutManager(ServiceWeb.this);
                panel_manager.setOrientation(RecyclerView.VERTICAL);
                panel_telrator.setLayoutManager(panel_manager);
                panel_telrator.setAdapter(app_job);
                app_job.notifyDataSetChanged();
                post_job();
            }
        }catch (JSONException e){}

        // Load the next page when the list is scrolled close to its end
        panel_telrator.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager installed by the matching branch;
                // when no branch ran, the manager is null and nothing is loaded.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null)
                {
                    int itemCount = linearLayoutManager.getItemCount();
                    int found = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 rows, last visible position 15 gives 20 <= 20, so a page is
                    // requested; position 14 gives 20 <= 19 and nothing happens. A request is also
                    // made only when the isconnect field of the All application equals 0.
                    if (!isplain && !isLoading)
                        if (itemCount <= (found + 5))
                            if (((All) getApplicationContext()).isconnect == 0)
                            {
                                // Set before the call so that later scroll events do not send the
                                // same page again; the response, error and out callbacks each
                                // clear it.
                                isLoading = true;
                                try {
                                    if (type.equals("post_local"))
                                        post_local();
                                    if (type.equals("documents"))
                                        post_doc();
                                    if (type.equals("job"))
                                        post_job();
                                } catch (Exception ignored) {}
                            }
                }
            }
        });

        // The entries of type_service_web become the WoSelect options: position 0 shows
        // panel_telrator, and any other position shows panel_gps.
        String[] array = getResources().getStringArray(R.array.type_service_web);
        ArrayList<String> list = new ArrayList<>(Arrays.asList(array));
        woSelect = new WoSelect(this, list, new WoSelect.Listener() {
            @Override
            public void onSelect(int position) {
                if (position==0){
                    panel_telrator.setVisibility(View.VISIBLE);
                    panel_gps.setVisibility(View.GONE);
                }
                else {
                    panel_telrator.setVisibility(View.GONE);
                    panel_gps.setVisibility(View.VISIBLE);
                    if (state_jobid == 0) search_jobid();
                }
            }
        });
        type_selector.addView(woSelect);
        // The first entry is selected at start, so panel_telrator is the visible panel by default.
        woSelect.setSelect(0);
    }


    private void search_jobid(){

    }

    /**
     * Holds the keys of rows already added across pages and loaders. A row sent again by a later
     * page is skipped, and rows without a "key" are skipped too.
     */
    private final Set<String> seenKeys = new HashSet<>();
    /**
     * Shows the progress bar, hides search_btn and sends {"cursor": cursor} with the db config to
     * the job endpoint. The callbacks below restore the controls and clear isLoading.
     */
    private void post_job(){
        bar.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.GONE);
        JSONObject put_data = new JSONObject();
        try {
            put_data.put("cursor",cursor);
        }catch (JSONException e){}
        xHttp.getContent(ServiceWeb.this, " https://space.service.example/data/actu/api/getstructjob.php", db.getConfig(),put_data, new sReq.xhr() {
            @Override
            public void onresponse(String rcp) {
                Log.d("rcp",rcp);
                // Any response hides the no-data message and shows the list again, including after
                // an earlier error message.
                none_data.setVisibility(View.GONE);panel_telrator.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                try {
                    List<JSONObject> newItems = new ArrayList<>();
                    JSONArray ja = null;
                    int start = 0;

                    try {
                        ja = new JSONArray(rcp);
                        // The size is read before new rows are added, so the insert notice covers
                        // only them. Example: 20 rows held and a page of 20 with 2 known keys
                        // gives start 20 and 18 inserted.
                        start = app_job.list.size();

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject obj = ja.getJSONObject(i);
                            String key = obj.optString("key", "");
                            if (!key.isEmpty() && !seenKeys.contains(key)) {
                                seenKeys.add(key);
                                newItems.add(obj);
                            } else {
                                Log.d("ini-clique2", "Doublon ignoré : " + key);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ini-clique2", e.toString());
                    }

                    Log.d("ini-clique3", "ele" + ja.length());
                    Log.d("ini-clique3", newItems.toString());

                    app_job.list.addAll(newItems);
                    app_job.notifyItemRangeInserted(start, newItems.size());

                    isLoading = false;
                    // Advances by the page size, not by the number of rows kept, so duplicates do
                    // not shift the offset. Example: 0, then 20, then 40.
                    cursor += 20;
                    // An empty page marks the end: isplain stops scroll loading, and the no-data
                    // text replaces the list only if nothing was ever added.
                    if (ja.length() == 0) {
                        if (app_job.list.isEmpty()) {
                            none_data.setVisibility(View.VISIBLE);
                            panel_telrator.setVisibility(View.GONE);
                            none_data.setText(getString(R.string.aucuns_donn_s));
                        }
                        isplain = true;
                    }

                }catch (Exception e){isLoading = false;Log.d("ini-clique",e.toString());}
            }
            @Override
            public void onerror(VolleyError error) {
                // Restores the controls and clears isLoading so scrolling can retry later. The
                // error text replaces the list only when no row has been loaded.
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
                if (app_job.list.isEmpty()) {
                    none_data.setVisibility(View.VISIBLE);panel_telrator.setVisibility(View.GONE);
                    none_data.setText(getString(R.string.error_connect) + "\n" + getString(R.string.reessayez));
                    // Tapping the message requests again with the current cursor.
                    none_data.setOnClickListener(v -> post_job());
                }
            }
            @Override
            public void out() {
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Reads idspace/dataobjets/contact.json under the app's external files directory and joins its
     * lines without separators. It returns the parsed JSONArray, or null when the file is absent
     * or reading or parsing fails.
     */
    public JSONArray getContact(){
        File jsonFile = new File(getExternalFilesDir(null), "idspace/dataobjets/contact.json");
        if (!jsonFile.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }
        StringBuilder jsonContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped; whitespace between JSON tokens does not change the
                // parsed result.
                jsonContent.append(line);
            }
            return new JSONArray(jsonContent.toString()); // Convertir le contenu en tableau JSON
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
            return null;
        }
    }

    /**
     * Guards the scroll listener against overlapping requests. The listener sets it to true, and
     * each loader callback clears it.
     */
    private boolean isLoading;

    /**
     * Same flow as post_job, using the local-post endpoint and appending to adp_actu's list.
     */
    private void post_local(){
        bar.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.GONE);
        JSONObject put_data = new JSONObject();
        try {
            put_data.put("cursor",cursor);
        }catch (JSONException e){}
        xHttp.getContent(ServiceWeb.this, " https://space.service.example/data/actu/api/getstructlocal.php", db.getConfig(),put_data, new sReq.xhr() {
            @Override
            public void onresponse(String rcp) {
                Log.d("rcp",rcp);
                none_data.setVisibility(View.GONE);panel_telrator.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                try {

                    List<JSONObject> newItems = new ArrayList<>();
                    JSONArray ja = null;
                    int start = 0;
                    try {
                        ja = new JSONArray(rcp);
                        start = adp_actu.list.size();

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject obj = ja.getJSONObject(i);
                            String key = obj.optString("key", "");
                            if (!key.isEmpty() && !seenKeys.contains(key)) {
                                seenKeys.add(key);
                                newItems.add(obj);
                            } else {
                                Log.d("ini-clique2", "Doublon ignoré : " + key);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ini-clique2", e.toString());
                    }

                    Log.d("ini-clique3", "ele" + ja.length());
                    Log.d("ini-clique3", newItems.toString());

                    adp_actu.list.addAll(newItems);
                    adp_actu.notifyItemRangeInserted(start, newItems.size());

                    isLoading = false;
                    cursor += 20;
                    if (ja.length() == 0) {
                        if (adp_actu.list.isEmpty()) {
                            none_data.setVisibility(View.VISIBLE);
                            panel_telrator.setVisibility(View.GONE);
                            none_data.setText(getString(R.string.aucuns_donn_s));
                        }
                        isplain = true;
                    }
                }catch (Exception e){isLoading = false;Log.d("ini-clique",e.toString());}
            }
            @Override
            public void onerror(VolleyError error) {
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
                // The retry message appears only when adp_actu exists and holds no rows.
                if (adp_actu != null && adp_actu.list.isEmpty()) {
                    none_data.setVisibility(View.VISIBLE);panel_telrator.setVisibility(View.GONE);
                    none_data.setText(getString(R.string.error_connect) + "\n" + getString(R.string.reessayez));
                    none_data.setOnClickListener(v -> post_local());
                }
            }
            @Override
            public void out() {
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Same flow as post_job, using the document endpoint and appending to app_doc's list.
     */
    private void post_doc(){
        bar.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.GONE);
        JSONObject put_data = new JSONObject();
        try {
            put_data.put("cursor",cursor);
        }catch (JSONException e){}
        xHttp.getContent(ServiceWeb.this, " https://space.service.example/data/actu/api/getstructdoc.php", db.getConfig(),put_data, new sReq.xhr() {
            @Override
            public void onresponse(String rcp) {
                Log.d("rcp",rcp);
                none_data.setVisibility(View.GONE);panel_telrator.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                try {

                    List<JSONObject> newItems = new ArrayList<>();
                    JSONArray ja = null;
                    int start = 0;
                    try {
                        ja = new JSONArray(rcp);
                        start = app_doc.list.size();

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject obj = ja.getJSONObject(i);
                            String key = obj.optString("key", "");
                            if (!key.isEmpty() && !seenKeys.contains(key)) {
                                seenKeys.add(key);
                                newItems.add(obj);
                            } else {
                                Log.d("ini-clique2", "Doublon ignoré : " + key);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ini-clique2", e.toString());
                    }

                    Log.d("ini-clique3", "ele" + ja.length());
                    Log.d("ini-clique3", newItems.toString());

                    app_doc.list.addAll(newItems);
                    // Announces only the appended range, counted from the size read before
                    // appending, so rows already shown are not rebound.
                    app_doc.notifyItemRangeInserted(start, newItems.size());

                    isLoading = false;
                    cursor += 20;
                    if (ja.length() == 0) {
                        if (app_doc.list.isEmpty()) {
                            none_data.setVisibility(View.VISIBLE);
                            panel_telrator.setVisibility(View.GONE);
                            none_data.setText(getString(R.string.aucuns_donn_s));
                        }
                        isplain = true;
                    }
                }catch (Exception e){isLoading = false;Log.d("ini-clique",e.toString());}
            }
            @Override
            public void onerror(VolleyError error) {
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
                if (app_doc.list.isEmpty()) {
                    none_data.setVisibility(View.VISIBLE);panel_telrator.setVisibility(View.GONE);
                    none_data.setText(getString(R.string.error_connect) + "\n" + getString(R.string.reessayez));
                    // Retries the document request with the current cursor.
                    none_data.setOnClickListener(v -> post_doc());
                }
            }
            @Override
            public void out() {
                search_btn.setVisibility(View.VISIBLE);bar.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

}
