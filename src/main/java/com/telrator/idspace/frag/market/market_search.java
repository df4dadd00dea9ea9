/*
 * Shows market search results in a vertical list whose first row is a filter marker, and loads
 * further pages as the user scrolls. search reads the query and filter positions from the
 * adapter's filter, posts them with the current cursor, and appends only items whose key has not
 * been seen in this search. chargerPlusDeDonnees first puts a trailing loading row and then calls
 * search; if a request is already running or the application's isconnect is not 0, it puts an
 * error row instead and sends nothing. cursor, isLoading, isplain and pendingKeys are shared by
 * the scroll listener and the request callbacks, and the fragment registers itself on AppSession.
 */
package com.telrator.idspace.frag.market;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.adpx.AdpxEcFilter;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.db.IJson;
import com.telrator.idspace.log.SuperDownload;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class market_search extends Fragment {

    RecyclerView page;
    AdpxEcFilter adp;
    LinearLayoutManager manager;
    View vue;
    DatabaseManager db;
    /**
     * True while a search request is running, and cleared by its response or error callback; the
     * scroll listener and chargerPlusDeDonnees both check it so that requests do not overlap.
     */
    private boolean isLoading = false;
    /**
     * Set to true once a response holds no items, which stops scroll paging; this class only ever
     * sets it to true.
     */
    public boolean isplain = false;
    /**
     * Keys of the items already added during the current search, so an item that appears again on
     * a later page is skipped; it is cleared when a search starts at cursor 0.
     */
    List<String> pendingKeys = new ArrayList<>();
    /**
     * Offset sent with each request: 0 means a fresh search, and each handled response adds 40 (0,
     * 40, 80, …).
     */
    public int cursor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vue = inflater.inflate(R.layout.fragment_market_search, container, false);
        page = vue.findViewById(R.id.page);
        // Row 0 of the adapter list is this marker with type "filter"; results and loading rows
        // are always appended after it.
        JSONObject filter_obj = new JSONObject();
        try {
            filter_obj.put("type" , "filter");
        } catch (JSONException e) {
            // Ignore invalid JSON payload for the filter marker.
        }
        // The database comes from the application object and is shared with the adapter; its
        // getConfig() is sent with every search request.
        this.db  = ((All)getContext().getApplicationContext()).getDb();
        adp = new AdpxEcFilter(db,vue.getContext());
        adp.list.add(filter_obj);
        manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        page.setLayoutManager(manager);
        page.setAdapter(adp);
        adp.notifyDataSetChanged();
        // Registers this instance on AppSession so that code outside this fragment can reach it.
        AppSession.Pointer().marketSearch = this;
        page.setItemViewCacheSize(10);
        // Overriding putRecycledView with an empty body keeps scrapped holders out of the pool, so
        // rows beyond the 10 cached views are created again rather than reused.
        page.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
            @Override
            public void putRecycledView(@NonNull RecyclerView.ViewHolder scrap) {
            }
        });
        page.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    // cursor != 0 means one page has already been answered, so scrolling never
                    // starts the first search. Loading begins when the last visible row is within
                    // 5 of the end: with 45 items and the last visible position at 40, 45 <= 45
                    // holds.
                    if (cursor!=0 && !isplain && !isLoading && totalItemCount <= (lastVisibleItemPosition + 5) && !isLoading) {
                        // L'utilisateur est presque en bas de la RecyclerView, déclencher le chargement de données supplémentaires
                        chargerPlusDeDonnees();
                    }
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Vous pouvez gérer les changements d'état de défilement ici si nécessaire
            }
        });
        return vue;
    }

    public void chargerPlusDeDonnees() {
        try {
            // A request is only started when none is running and isconnect is 0; otherwise the
            // else branch shows an error row without searching.
            if(!isLoading && ((All)getContext().getApplicationContext()).isconnect==0){
                Log.d("actu", "chargement "+cursor);
                // Removes any trailing loading row first, so the list never holds two of them at
                // its end.
                int lastIndex = adp.list.size() - 1;
                if (lastIndex >= 0 && adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                    adp.list.remove(lastIndex);
                }
                JSONObject laoding_bar = new JSONObject();
                laoding_bar.put("key", "djdjf");
                laoding_bar.put("type", "laoding_bar");
                adp.list.add(laoding_bar);
                // Posting delays the notify until after the current scroll callback, which is
                // where this method is usually called from.
                page.post(() -> {
                    adp.notifyDataSetChanged();
                });
                search();
            }else{
                // The same trailing row is built here with an extra "error" field, and no request
                // is sent.
                int lastIndex = adp.list.size() - 1;
                if (lastIndex >= 0 && adp.list.get(lastIndex).getString("type").equals("laoding_bar")) {
                    adp.list.remove(lastIndex);
                }
                JSONObject laoding_bar = new JSONObject();
                laoding_bar.put("key", "djdjf");
                laoding_bar.put("type", "laoding_bar");
                laoding_bar.put("error", "laoding_bar");
                adp.list.add(laoding_bar);
                page.post(() -> {
                    adp.notifyDataSetChanged();
                });
            }
        } catch (Exception e) {
            // A list entry without "type" makes getString throw, so that failure and any other one
            // is only logged.
            Log.d("excv",e.toString());
        }
    }

    /**
     * Reads the query text and filter positions, builds the request body and sends it; results are
     * handled in onresponse and onerror below.
     */
    public void search() {
        JSONObject obj = new JSONObject();
        // The query text is copied to both the adapter and its filter, so both keep the last
        // searched text.
        String search = adp.filter.search_input.getText().toString();
        adp.search = search;
        adp.filter.v_search = search;

        int cat = adp.filter.distance_pos;
        // Maps distance_pos to a distance: 1 gives 200, 2 gives 500, 3 gives 1000 and 4 gives
        // 5000000000000, which does not fit in an int; any other position, including 0, keeps 100.
        long cat2 = adp.filter.distance_pos == 1 ? 200 : 100;
        cat2 = adp.filter.distance_pos == 2 ? 500 : cat2;
        cat2 = adp.filter.distance_pos == 3 ? 1000 : cat2;
        cat2 = adp.filter.distance_pos == 4 ? Long.parseLong("5000000000000") : cat2;

        try {
            obj.put("distance", cat2);
            obj.put("compte", adp.filter.compte_pos);
            obj.put("date", adp.filter.date_pos);
            obj.put("search", search);
            obj.put("cursor", cursor);
        } catch (Exception e) {
            // Ignore invalid JSON payload when building search criteria.
        }

        // A search at cursor 0 is a new one: the keyboard is hidden and the seen keys are reset.
        // The adapter list itself is not cleared here.
        if (cursor == 0) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = requireActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            pendingKeys.clear();
        }
        // An empty query sends no request.
        if (!search.isEmpty()) {
            // Cleared again by the response or error callback of this request.
            isLoading = true;
            xHttp.getContent(vue.getContext(), "https://backend.example/data/actu/api//get/search.ec.php", db.getConfig(), obj, new sReq.xhr() {

                @Override
                public void onresponse(String response) {
                    int lastIndex = 0;
                    try {
                        // Drops the trailing loading row before new items are appended after it.
                        int lastvaluedeletedindex = adp.list.size() - 1;
                        if (lastvaluedeletedindex >= 0 && adp.list.get(lastvaluedeletedindex).getString("type").equals("laoding_bar")) {
                            adp.list.remove(lastvaluedeletedindex);
                            adp.notifyItemRemoved(lastvaluedeletedindex);
                        }
                        JSONArray contents = null;
                        List<JSONObject> newlist = new ArrayList<>();

                        // If the response is not a JSON array, contents stays null. The loop below
                        // then throws into e2, the log call at 213 throws into the outer catch,
                        // isLoading is cleared and cursor does not advance.
                        try {
                            contents = new JSONArray(response);
                        } catch (Exception e1) {
                        }
                        try {
                            // The position where the new items will start, used in the
                            // range-insert notify.
                            lastIndex = adp.list.size();
                            for (int i = 0; i < contents.length(); i++) {
                                // Skips keys already shown in this search. An item without "key"
                                // throws, which ends the loop, but the items gathered before it
                                // are still added.
                                if(!pendingKeys.contains(contents.getJSONObject(i).getString("key"))){
                                    JSONObject object = contents.getJSONObject(i);
                                    pendingKeys.add(contents.getJSONObject(i).getString("key"));
                                    // For each new item, a background thread builds a
                                    // SuperDownload with the view context for each of the profil,
                                    // img, cover and poster fields the item has.
                                    new Thread(() -> {
                                        try {
                                            if (object.has("profil")) {
                                                new SuperDownload(vue.getContext(), object.getString("profil"));
                                            }
                                            if (object.has("img")) {
                                                new SuperDownload(vue.getContext(), object.getString("img"));
                                            }
                                            if (object.has("cover")) {
                                                new SuperDownload(vue.getContext(), object.getString("cover"));
                                            }
                                            if (object.has("poster")) {
                                                new SuperDownload(vue.getContext(), object.getString("poster"));
                                            }
                                        } catch (JSONException e) {
                                            Log.d("superdownload", e.toString());
                                        }
                                    }).start();
                                    newlist.add(object);
                                }
                            }
                        } catch (Exception e2) {

                        }
                        Log.d("actu", "ele" + contents.length());
                        adp.list.addAll(newlist);
                        adp.notifyItemRangeInserted(lastIndex, newlist.size());
                        // An empty page ends paging, and an empty first page also shows the
                        // aucun_data view of the filter.
                        if (contents.length() == 0) {
                            isplain = true;
                        }
                        if (contents.length() == 0 && cursor == 0) {
                            adp.filter.aucun_data.setVisibility(View.VISIBLE);
                        }
                        isLoading = false;
                        // cursor advances by 40 even when every item on the page was a duplicate.
                        cursor += 40;
                    } catch (Exception e) {
                        isLoading = false;
                        Log.d("ini", e.toString());
                    }
                }


                @Override
                public void onerror(VolleyError error) {
                    // isLoading is cleared first so that a later scroll can retry. The loading row
                    // is removed, and only a NoConnectionError adds the error row back.
                    isLoading = false;
                    Log.e("market-s", error.toString());
                    try {
                        int laadingindex = adp.list.size() - 1;
                        if (laadingindex >= 0 && adp.list.get(laadingindex).getString("type").equals("laoding_bar")) {
                            adp.list.remove(laadingindex);
                            adp.notifyItemRemoved(laadingindex);
                        }
                        // Vérifiez si l'erreur est due à l'absence de connexion Internet
                        if ((error instanceof NoConnectionError)) {
                            // L'appareil n'a pas de connexion Internet
                            IJson errorObj = new IJson();
                            errorObj.put("key", "djdjf");
                            errorObj.put("type", "laoding_bar");
                            errorObj.put("error", "laoding_bar");
                            adp.list.add(errorObj);
                            laadingindex = adp.list.size() - 1;
                            adp.notifyItemInserted(laadingindex);
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void out() {

                }
            });
        }
    }

}
