/*
 * Plays a vertical, one-item-per-page feed of videos that opens at the "position" extra. The
 * adapter shows the application's shared watch_page_adp.list. When a scroll settles on a new item,
 * that item starts playing and the application's watch_page_recycle is moved to the same position.
 * Coming near the end of the list calls watch_page.loadMoreData. The screen stays on while the
 * activity is open; onStop pauses playback, and onDestroy releases the players.
 */
package com.telrator.idspace.post;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpWatchActu;
import com.telrator.idspace.app.CustomLinearLayoutManager;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.setter.setView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class watch_playlist extends AppCompatActivity {
    CustomLinearLayoutManager mymanager;
    private List<JSONObject> watchlist;
    AdpWatchActu postAdapter;
    List<JSONObject> list;
    RecyclerView videoview;
    private setView xhr_view;
    DatabaseManager database;
    int curs = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_watch_playlist);
        // Cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        database = ((All) getApplication()).getDb();
        xhr_view = new setView(this, database);


        try {
            Intent intent = getIntent();

            // Each entry is a JSON string, and malformed entries are logged and skipped. Any other
            // failure during setup is logged by the outer catch.
            List<String> tud = intent.getStringArrayListExtra("list");
            int post_position = intent.getIntExtra("position", 0);
            list = new ArrayList<>();


            for (String objectString : tud) {
                try {
                    // Convertissez la chaîne en JSONObject
                    JSONObject jsonObject = new JSONObject(objectString);

                    // Ajoutez le JSONObject à la liste
                    list.add(jsonObject);
                } catch (Exception err) {
                    Log.d("playlist", err.toString());
                }

            }
            watchlist = new ArrayList<>();
            // Uses the same list object that the application's watch_page_adp holds, not a copy of
            // the parsed extra.
            postAdapter = new AdpWatchActu(((All) getApplication()).watch_page_adp.list, this);
            postAdapter.setIsautoplay(1);
            postAdapter.setXhrView(xhr_view);
            postAdapter.setIsnormal(1);
            Log.d("playlist", list.toString());
            mymanager = new CustomLinearLayoutManager(this);
            videoview = findViewById(R.id.actuview);
            mymanager.setOrientation(RecyclerView.VERTICAL);
            videoview.setLayoutManager(mymanager);
            videoview.setItemViewCacheSize(10);
            // Every recycled holder is dropped, so a position never reuses another item's holder
            // and player. A new holder is created whenever an item outside the cache of 10 comes
            // back into view.
            videoview.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                @Override
                public void putRecycledView(RecyclerView.ViewHolder scrap) {
                    // Ne pas recycler les vues
                }
            });
            // PagerSnapHelper moves at most one item per fling, and its findSnapView gives the
            // centred item that is read when scrolling stops.
            final SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(videoview);
            videoview.setAdapter(postAdapter);
            postAdapter.notifyDataSetChanged();


            videoview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Starts at the opening position, so settling back on it does not restart the
                // video that is already playing.
                int previousPosition = post_position;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        try {
                            View centeredview = snapHelper.findSnapView(mymanager);
                            int position = mymanager.getPosition(centeredview);

                            // When a different item settles, the shared list and its scroll
                            // container move to the same position before the new item plays.
                            if (previousPosition != position) {
                                ((All) getApplication()).watch_page_recycle.post(() -> {
                                    ((All) getApplication()).watch_page_recycle.scrollToPosition(position);
                                    ((All) getApplication()).watch_page_col.smoothScrollTo(0, ((All) getApplication()).watch_page_recycle.getTop());
                                });
                                // Faire défiler vers la position souhaitée

                                // Mettre à jour la position actuelle sur l'élément central

                                playVideoAt(position, "play");
                                previousPosition = position;
                            }
                        } catch (Exception ex) {
                            Log.d("error", ex.toString());
                        }
                    }

                    // Runs on every scroll-state change, not only when idle. With 20 items and
                    // index 15 last visible, 20 <= 20 triggers loadMoreData, and it can fire again
                    // on later events.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        int actual = manager.getItemCount(), last = manager.findLastVisibleItemPosition();
                        if (actual <= last + 5) {
                            ((All) getApplication()).watch_page.loadMoreData();
                        }
                    }

                }
            });

            // Played once the list is laid out at that position, when its holder exists.
            videoview.scrollToPosition(post_position);
            // Posted so that playback runs after the jump has been laid out, when the holder for
            // that position exists.
            videoview.post(() -> playVideoAt(post_position, "play"));
        } catch (Exception es) {
            Log.d("rld", es.toString());
        }


    }

    /**
     * If no holder is laid out at that position, nothing happens. Otherwise the adapter binds the
     * holder, and then "play" starts it or "pause" pauses it.
     */
    private void playVideoAt(int position, String started) {
        RecyclerView.ViewHolder currentViewHolder = videoview.findViewHolderForAdapterPosition(position);
        if (currentViewHolder instanceof AdpWatchActu.viewholder) {
            AdpWatchActu.viewholder myViewHolder = (AdpWatchActu.viewholder) currentViewHolder;
            // Initialize and start playback for the specific item at 'position'
            Log.d("ExoPlayer", String.valueOf(position));
            postAdapter.onDetHolder(myViewHolder, position);
            if (started == "play") {
                myViewHolder.start();
            }
            if (started == "pause") {
                myViewHolder.pauseplayer();
            }

        }
    }

    /**
     * Pauses and releases the adapter's players, then drops the view and adapter references.
     */
    public void removeobj() {

        postAdapter.pausewatch();
        postAdapter.realisewatch();
        videoview = null;
        postAdapter = null;
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        removeobj();
        finish();
        super.onDestroy();
    }

    @Override
    public void onStop() {

        // Playback stops only when the screen is no longer visible, because onPause below only
        // logs.
        postAdapter.pausewatch();
        super.onStop();

        Log.d("rl", "Fragment has stopped");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("rl", "Fragment is no longer visible");
    }


}
