/*
 * Shows a vertical, page-snapping feed of video items of one type, and plays whichever item
 * settles in the centre. Pages are requested from getAb.getWatchActu at the offset curs. The
 * parsewatch callback appends items whose "key" is new, advances curs by 10 and clears isLoading.
 * The scroll listener asks for the next page when the last visible item is within three of the
 * end, and when scrolling stops it starts the newly snapped item. onPause, onStop and onDestroy
 * pause the adapter, and onDestroy also calls realisewatch.
 */
package com.telrator.idspace.frag.watch;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpWatchActu;
import com.telrator.idspace.app.CustomLinearLayoutManager;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.setter.setView;
import com.telrator.idspace.xhr.getAb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class watch_actu extends Fragment {
    private static final String ARG_TYPE = "type";
    private String type;
    public AdpWatchActu adp;
    DatabaseManager db;
    int curs = 0;
    List<String> watch_key = new ArrayList<>();
    getAb watchlsit;
    parsewatch parser;
    RecyclerView videoview;
    private setView xhr_view;
    CustomLinearLayoutManager mymanager;
    LinearLayout loader;
    /**
     * Set when a near-bottom load starts and cleared in parsewatch.restruct or structerror, so
     * scrolling cannot fire a second request while one is pending.
     */
    public boolean isLoading = false;

    Context context;

    /**
     * Stores the feed type in the argument bundle, where onCreate reads it back; it is sent with
     * every page request.
     */
    public static watch_actu newInstance(String type) {
        watch_actu relais = new watch_actu();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        relais.setArguments(args);
        return relais;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays null and getWatchActu receives that null.
        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_watch_actu, container, false);
        // db comes from the application object, so getActivity() must be non-null here; the same
        // DatabaseManager supplies the config for every request.
        db = ((All) getActivity().getApplication()).getDb();
        xhr_view = new setView(view.getContext(),db);

        // Created before the adapter because the adapter is built around this list.
        watchlist = new ArrayList<>();
        try {
            adp = new AdpWatchActu(watchlist,view.getContext());
            adp.setXhrView(xhr_view);
            loader = view.findViewById(R.id.loader);
            watchlsit = new getAb();
            parser = new parsewatch();
            // The first page is requested here with curs 0, before the RecyclerView is set up and
            // without setting isLoading.
            watchlsit.getWatchActu(view.getContext(), db.getConfig(), parser, curs, type);
            mymanager = new CustomLinearLayoutManager(view.getContext());
            videoview = (RecyclerView) view.findViewById(R.id.actuview);
            mymanager.setOrientation(LinearLayoutManager.VERTICAL);
            videoview.setLayoutManager(mymanager);
            context = view.getContext();
            videoview.setItemViewCacheSize(10);
            // putRecycledView does nothing, so scrapped holders are dropped instead of pooled, and
            // an item that scrolls back in gets a newly created holder unless it is still in the
            // cache of 10 set above.
            videoview.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                @Override
                public void putRecycledView(@NonNull RecyclerView.ViewHolder scrap) {
                    // Ne pas remettre la vue dans le pool
                }
            });
            // PagerSnapHelper settles the list on one item per fling; findSnapView later reports
            // that item as the centred one.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(videoview);

            videoview.setAdapter(adp);

            videoview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int previousPosition = 0;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Acts only once scrolling has fully stopped; any exception while finding the
                    // centred item, for example on an empty list, is logged and ignored.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        try {
                            // La vue centrée sur l'écran
                            View centerView = snapHelper.findSnapView(mymanager);
                            int loc = mymanager.getPosition(centerView);
                            // previousPosition starts at 0, so settling on item 0 before any other
                            // item has been centred does not call playVideoAt; restruct starts
                            // item 0 instead.
                            if (previousPosition != loc) { // Si une nouvelle vidéo est centrée
                                playVideoAt(loc, "play");
                                previousPosition = loc;
                            }
                        }catch (Exception e){
                            Log.d("error",e.toString());
                        }
                    }

                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // Example: with 20 items and item 17 the last visible, 17 + 3 = 20 ≥ 20
                        // triggers a load, while at item 16 it does not. On an empty list
                        // lastVisibleItem is -1 and 2 ≥ 0, so a scroll callback before the first
                        // page arrives also requests.
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        // Vérifier si l'on est proche du bas de la liste pour déclencher le chargement
                        if (!isLoading && (lastVisibleItem + 3) >= totalItemCount) {
                            isLoading = true;

                            // Charger plus de données ici
                            load();
                        }
                    }
                }
            });
        }catch (Exception e){
            Log.d("rl",e.toString());
        }
        return view;
    }
    /**
     * Requests the page at the current curs. Callers set isLoading first, because only restruct or
     * structerror clears it and hides the loader.
     */
    public void load(){
            loader.setVisibility(View.VISIBLE);
            watchlsit.getWatchActu(context,db.getConfig(), parser,curs,type);
        }


    /**
     * Looks up the holder bound at position; if that item is not laid out the lookup is null and
     * nothing happens. Otherwise adp.onDetHolder gets the holder before it is started or paused.
     */
    private void playVideoAt(int position,String action) {
        RecyclerView.ViewHolder holder = videoview.findViewHolderForAdapterPosition(position);
        if (holder instanceof AdpWatchActu.viewholder) {
            AdpWatchActu.viewholder viewholder = (AdpWatchActu.viewholder) holder;
            Log.d("ALL",String.valueOf(position));
            adp.onDetHolder(viewholder, position);
            if (action == "play") {
                viewholder.start();
            }
            if (action == "pause") {
                viewholder.pauseplayer();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Pauses and then calls realisewatch on the adapter before the fragment is destroyed.
        adp.pausewatch();
        adp.realisewatch();
        super.onDestroy();

    }
    @Override
    public void onStop() {
        // Pause la vidéo ici
        try {
            // Any exception from the adapter is swallowed so super.onStop() still runs.
            adp.pausewatch();
        }catch (Exception e){

        }
        super.onStop();
        Log.d("rl","Fragment has stopped");
    }

    @Override
    public void onPause() {

        try {
            adp.pausewatch();
        }catch (Exception e){

        }
        super.onPause();
        Log.d("rl","Fragment is no longer visible");
    }

    /**
     * Backing list handed to the adapter in onCreateView.
     */
    public List<JSONObject> watchlist;


    /**
     * Callback object passed to every getWatchActu call; it reads and writes the fragment's curs,
     * watch_key, isLoading and adapter.
     */
    public class parsewatch {



        public void restruct(JSONArray res) {
            loader.setVisibility(View.GONE);
            // Size is taken before appending so the inserted range can be reported. Example: 10
            // items held and 7 new keys gives notifyItemRangeInserted(10, 7).
            int previousSize = adp.list.size();
            for (int i = 0; i < res.length(); i++) {
                JSONObject jsontry;
                try {
                    jsontry = res.getJSONObject(i);
                    // watch_key keeps every key seen, so items repeated across pages or in a
                    // duplicated response are skipped; an entry without "key" throws, is logged
                    // and is skipped.
                    if (!watch_key.contains(jsontry.getString("key"))) {
                        watch_key.add(jsontry.getString("key"));
                        adp.add(jsontry);
                    }
                } catch (Exception e) {
                    Log.d("rl", String.valueOf(e));
                }
            }

            isLoading = false;
            // firstPage is decided before curs moves; curs always advances by 10, however many
            // items were new.
            boolean firstPage = curs == 0;
            curs += 10;
            Log.d("rl",String.valueOf(adp.list.size()));
            if (firstPage) {
                adp.notifyDataSetChanged();
                // After the full refresh item 0 is started; if its holder is not laid out yet,
                // playVideoAt does nothing.
                playVideoAt(0,"play");
            }else {
                adp.notifyItemRangeInserted(previousSize, adp.list.size() - previousSize); // Mise à jour des éléments insérés
            }

        }



        public void out() {
        }

        /**
         * curs is left unchanged, so the next near-bottom scroll asks for the same page again.
         */
        public void structerror(VolleyError volleyError) {
            loader.setVisibility(View.GONE);
            isLoading = false;

        }
    }
}
