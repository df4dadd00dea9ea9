/*
 * Shows a paged news feed in a RecyclerView, requested twenty items at a time through
 * getAb.getPostActu, which receives the inner Actu object as its callback. onCreateView builds the
 * list with a leading status-bar row, sends the first request at offset 0, and attaches a scroll
 * listener. That listener, and one on an optional outer NestedScrollView, call
 * chargerPlusDeDonnees near the end of the list. The isLoading flag, the actu_cursor offset and
 * the loadedKeys list are shared by all these paths: sending a request sets isLoading, and
 * restruct or structerror clears it. Rows are JSON objects told apart by their "type" field; a
 * trailing "laoding_bar" row marks a pending load, and the same row with an "error" field marks a
 * failure.
 */
package com.telrator.idspace.frag.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.Adp_panel_actu;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.SuperDownload;
import com.telrator.idspace.xhr.getAb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Frag_Actu extends Fragment {
    /**
     * Rows handed to the adapter at creation; all later code reads and edits adp.list instead.
     */
    List<JSONObject> actu_list;
    private LinearLayoutManager panel_manager;
    public RecyclerView panel_actu;
    Adp_panel_actu adp;
    public DatabaseManager db;
    public Actu actu;
    View vue;
    /**
     * Set from the moment a page request is sent until restruct or structerror handles its answer;
     * both scroll listeners start no load while it is set.
     */
    private boolean isLoading = false;
    private boolean isplain = false;
    private boolean isFirstLoad = true;
    ProgressBar bar;
    public getAb xhr;
    LinearLayout none_connection;
    NestedScrollView parent;
    boolean isUserScrolling = false;
    /**
     * Offset passed to getPostActu; restruct adds 20 after each parsed page, so pages are asked
     * for at 0, 20, 40 and so on.
     */
    int actu_cursor;
    /**
     * Keys of feed items already shown; restruct skips any response item whose key is listed here,
     * so overlapping pages add no duplicate rows.
     */
    List<String> loadedKeys = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Offset of the next page to request. It starts at 0 each time the view is created, with
        // no key loaded yet.
        actu_cursor = 0;
        loadedKeys.clear();
        vue = inflater.inflate(R.layout.fragment_frag__actu, container, false);
        db = ((All)vue.getContext().getApplicationContext()).getDb();
        try {
            actu_list = new ArrayList<>();
            // The first row is a status-bar placeholder, so feed items start at adapter position
            // 1.
            JSONObject bar = new JSONObject();
            bar.put("key", "djdjf");
            bar.put("type", "statut_bar_init");
            actu_list.add(bar);
            xhr = new getAb();
            actu = new Actu();
            panel_actu = vue.findViewById(R.id.panel_actu);
            panel_manager = new LinearLayoutManager(getContext());
            panel_manager.setOrientation(LinearLayoutManager.VERTICAL);
            panel_actu.setLayoutManager(panel_manager);

            // Optimisations supplémentaires pour RecyclerView
            panel_actu.setItemViewCacheSize(10);
            // putRecycledView stores nothing, so a holder the RecyclerView releases is dropped
            // rather than pooled; the ten-view cache set above is then the only reuse of
            // off-screen rows.
            panel_actu.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                @Override
                public void putRecycledView(@NonNull RecyclerView.ViewHolder holder) {
                    // Empêcher le recyclage
                }
            });

            adp = new Adp_panel_actu(actu_list, vue.getContext().getApplicationContext());

            // IDs stables pour optimiser les mises à jour
            adp.setHasStableIds(true);

            AppSession.Pointer().setFragActu(this);

            // getContact returns null when the contact file is missing or unreadable, and any
            // exception from setContact is ignored, so the feed still loads without contacts.
            try{adp.setContact(getContact());}catch (Exception e){

            }
            this.bar = vue.findViewById(R.id.progressBar8);
            none_connection = vue.findViewById(R.id.none_connection);
            // Tapping the no-connection panel retries through the same path as scrolling.
            none_connection.setOnClickListener(view -> {
                chargerPlusDeDonnees();
            });
            panel_actu.setAdapter(adp);
            adp.notifyDataSetChanged();
            // The first page is requested before the scroll listener is added, and isLoading is
            // set right after, so scrolling during this request starts no second one.
            xhr.getPostActu(vue.getContext(), db.getConfig(), actu, actu_cursor);
            isLoading = true;
            panel_actu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // getItemCount is the total row count, not the visible count; a load
                        // starts once the last visible position is within five of it, e.g. with 21
                        // rows when position 16 becomes visible (21 <= 16 + 5).
                        int visibleItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        if (!isLoading) {
                            if (!isLoading) {
                                if ((visibleItemCount <= (lastVisibleItem + 5)) && !isLoading) {
                                    chargerPlusDeDonnees();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                }
            });
        }
        catch (Exception e){
        }
        try{
            ajust();
        }catch (Exception e){

        }
        return vue;
    }

    // Charge la page suivante des actualités, ou affiche la barre d'erreur
    public void chargerPlusDeDonnees() {
        try{
        // While a request is pending, or while the application's isconnect field is non-zero,
        // nothing is sent; an error row is appended unless the last row is already a laoding_bar
        // row. Otherwise the next page at actu_cursor is requested.
        if (isLoading||((All)getContext().getApplicationContext()).isconnect != 0) {
            int lastIndex = adp.list.size() - 1;
            if (lastIndex < 0 || !adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                if (lastIndex >= 0 && adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                    adp.list.remove(lastIndex);
                    adp.notifyItemRemoved(lastIndex);
                }
                JSONObject bar = new JSONObject();
                bar.put("key", "djdjf");
                bar.put("type", "laoding_bar");
                bar.put("error", "laoding_bar");
                adp.list.add(bar);
                int newPosition = adp.list.size() - 1;
                adp.notifyItemInserted(newPosition);
            }
        }
        else {
            Log.d("actu", "chargement " + actu_cursor);
                try {
                    none_connection.setVisibility(View.GONE);
                } catch (Exception e) {
                }

                try {
                    int lastIndex = adp.list.size() - 1;
                    // Any trailing laoding_bar row, including an error row, is removed first, so a
                    // retry leaves one spinner row at the end, not two.
                    if (lastIndex >= 0 && adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                        adp.list.remove(lastIndex);
                        adp.notifyItemRemoved(lastIndex);
                    }
                    JSONObject bar = new JSONObject();
                    bar.put("key", "djdjf");
                    bar.put("type", "laoding_bar");
                    adp.list.add(bar);
                    int newPosition = adp.list.size() - 1;
                    adp.notifyItemInserted(newPosition);

                    xhr.getPostActu(vue.getContext(), db.getConfig(), actu, actu_cursor);
                } catch (Exception e) {
                }
            isLoading=true;
        }
         } catch (Exception e){
        // Any exception in this method, such as the one raised through a null getContext() once
        // the fragment is detached, is only logged.
        Log.d("excv",e.toString());
    }

    }



    /**
     * Reads idspace/dataobjets/contact.json under the app's external files directory and parses it
     * as a JSON array. It returns null when the file is missing or when reading or parsing fails.
     * Lines are joined without separators, which JSON parsing tolerates.
     */
    public JSONArray getContact() {
        JSONArray jSONArray = null;
        File path = new File(this.vue.getContext().getExternalFilesDir(null), "idspace/dataobjets/contact.json");

        if (!path.exists()) {
            Log.d("rl", "fichier 404");
        } else {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = reader.readLine())!=null){
                    sb.append(line);
                }
                jSONArray=new JSONArray(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("rl",e.toString());
            }
        }
        return jSONArray;
    }

    private void ajust() {
    }

    public void loaddata(List<JSONObject> actu)
    {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Loads the next page once the outer scroll comes within 500 pixels of the bottom. The bottom
     * is the child height minus the viewport height; for example, 3000 - 1000 - 500 puts the
     * threshold at scrollY 1500. Setting this listener replaces any scroll-change listener already
     * on that view.
     */
    public void setParent(NestedScrollView scroll){
        this.parent=scroll;
        this.parent.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if ((scrollY >= (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())-500)&&!isLoading) {
                   chargerPlusDeDonnees();
                }
            }
        });
    }

    /**
     * Callback object passed to getPostActu. restruct receives a response body as a string, and
     * structerror receives a Volley failure.
     */
    public class Actu{
        public void restruct(String response, int mode)
        {
            Log.d("rcp",response);
            try {
                // The trailing spinner row is removed before anything is added, so new items take
                // its place at the end of the list.
                int lastIndex = adp.list.size() - 1;
                if (lastIndex >= 0 && adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                    adp.list.remove(lastIndex);
                    adp.notifyItemRemoved(lastIndex);
                }

                        JSONArray responseArray = null;
                        List<JSONObject> nouveauxElements = new ArrayList<>();
                        int debutInsertion=0;

                        try{
                            // If the response does not parse, isLoading is cleared and the page is
                            // dropped, so actu_cursor does not advance and the same offset can be
                            // requested again.
                            responseArray =new JSONArray(response);
                        }catch (Exception e){
                            isLoading = false;
                            return;
                        }
                        try{
                            // Taken after that removal, so the notified range starts at the first
                            // new item; for example, with 41 rows left, new items fill positions
                            // 41 onward.
                            debutInsertion=adp.list.size();
                            for (int i = 0; i < responseArray.length(); i++) {
                                // An item without a "key" field throws here, and the catch below
                                // ends the loop; the items collected before it are still added.
                                if(!loadedKeys.contains(responseArray.getJSONObject(i).getString("key"))){
                                    final JSONObject jsonObject=responseArray.getJSONObject(i);
                                    loadedKeys.add(jsonObject.getString("key"));
                                    // Télécharge les médias de l'élément en arrière-plan
                                    Thread superdownloader=new Thread(() -> {
                                        try{if (jsonObject.has("profil")){
                                            new SuperDownload(vue.getContext(),jsonObject.getString("profil"));
                                        }
                                            if (jsonObject.has("img")){
                                                new SuperDownload(vue.getContext(),jsonObject.getString("img"));
                                            }if (jsonObject.has("cover")){
                                                new SuperDownload(vue.getContext(),jsonObject.getString("cover"));
                                            }if (jsonObject.has("poster")){
                                                new SuperDownload(vue.getContext(),jsonObject.getString("poster"));
                                            }
                                        }catch (JSONException e)
                                        {
                                            Log.d("superdownload",e.toString());
                                        }});
                                    superdownloader.start();
                                    nouveauxElements.add(responseArray.getJSONObject(i));
                                }

                            }
                        }catch (Exception e){

                        }
                        Log.d("actu","ele"+responseArray.length());
                        adp.list.addAll(nouveauxElements);
                        adp.notifyItemRangeInserted(debutInsertion, nouveauxElements.size());
                        isLoading = false;
                        // The cursor grows by 20 for each parsed page, however many items the
                        // response held or how many were new.
                        actu_cursor+=20;

            }catch (Exception ei){
                Log.d("ini",ei.toString());
            }

        }


        public void out(){
        }
        /**
         * Clears isLoading and replaces any trailing spinner row with an error row, the same row
         * chargerPlusDeDonnees adds. A later scroll or tap can then request the same actu_cursor
         * again.
         */
        public void  structerror(VolleyError response)
        {
            isLoading=false;
            try{
                int lastIndex = adp.list.size() - 1;
                if (lastIndex >= 0&&adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                    adp.list.remove(lastIndex);
                    adp.notifyItemRemoved(lastIndex);
                }
                JSONObject bar = new JSONObject();
                bar.put("key", "djdjf");
                bar.put("type", "laoding_bar");
                bar.put("error", "laoding_bar");
                adp.list.add(bar);
                int newPosition = adp.list.size() - 1;
                adp.notifyItemInserted(newPosition);
            }catch (JSONException e){}
        }

    }


}
