/*
 * Feeds a RecyclerView of JSON posts: each object's "type" string picks a view type, a layout and
 * a holder class, and the object is then handed to that holder's setData. getItemViewType,
 * onCreateViewHolder and onBindViewHolder each repeat the same type mapping, so a new post type
 * has to be added to all three together. Video rows share one ActuVideoProvider, and event or
 * article rows share a second one. The attach, detach and teardown callbacks pause or release
 * those shared players. The isdeploy flag chooses between the full and the simple document row,
 * and it is also passed to the image and event holders.
 */
package com.telrator.idspace.adp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.viewholder.CarousselViewHolder;
import com.telrator.idspace.adp.viewholder.DocViewHolder;
import com.telrator.idspace.adp.viewholder.EcViewHolder;
import com.telrator.idspace.adp.viewholder.EventViewHolder;
import com.telrator.idspace.adp.viewholder.ImageViewHolder;
import com.telrator.idspace.adp.viewholder.LinkViewHolder;
import com.telrator.idspace.adp.viewholder.SimpleDocHolder;
import com.telrator.idspace.adp.viewholder.StatutViewHolder;
import com.telrator.idspace.adp.viewholder.TextViewHolder;
import com.telrator.idspace.adp.viewholder.WatchViewHolder;
import com.telrator.idspace.adp.viewholder.loadingViewHolder;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.ActuVideoProvider;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.getAb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adp_panel_actu extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing data held by reference with the caller; getItemCount and every lookup read it
     * directly, so the caller must notify the adapter after changing it.
     */
    public List<JSONObject> list;
    public JSONArray contact;
    /**
     * Passed unchanged to each holder's setData; nothing here moves it from 0, so any other value
     * has to be set by the caller before binding.
     */
    public  int isNormal = 0;
    Context context;
    RecyclerView page;
    /**
     * Extra players kept outside the shared providers; clearw releases every entry.
     */
    public List<ExoPlayer> player;
    ExoPlayer exoPlayer;
    getAb ab;
    /**
     * One player shared by every WatchViewHolder; the row whose file_pointer equals current_file
     * is the one the player is on.
     */
    ActuVideoProvider videoProvider;
    /**
     * Kept apart from videoProvider so event and article rows use a player of their own rather
     * than the video rows' player.
     */
    ActuVideoProvider eventVideoProvider;
    /**
     * Chooses the doc layout and holder; onBindViewHolder casts by its current value, so it must
     * not change once doc rows have holders built under the other value.
     */
    boolean isdeploy = false;
    public DatabaseManager db;
    public Adp_panel_actu(List<JSONObject> list,Context context){
        this.list = list;
        this.context = context;
        // The application object must be the All class, or this cast throws while the adapter is
        // built.
        db  = ((All)(context.getApplicationContext())).getDb();
        player = new ArrayList<>();
        ab = new getAb();
        // With stable ids the RecyclerView matches rows across updates by getItemId, so that
        // method has to give each post a distinct, unchanging id.
        setHasStableIds(true);
        videoProvider = new ActuVideoProvider(context);
        eventVideoProvider = new ActuVideoProvider(context);
    }
    /**
     * Affects only holders created after the call; rows already built keep the holder class they
     * were made with.
     */
    public void setDeploy(boolean set){
        isdeploy  = set;
    }

    public void setContact(JSONArray contact) {
        this.contact = contact;
    }

    /**
     * img and emploie share type 0 and so the image holder; event_1 and article_1 share 13. An
     * object without a "type" key throws inside the try and reaches the final return 8, the same
     * as an unknown type, which ends up as a vueHolder.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject object = list.get(position);
            String  type = object.getString("type");
            final int itemType1 = 0;
            if(type.equals("img")){
                return itemType1;
            }else if(type.equals("emploie")){
                return 0;
            } else if (type.equals("txt")) {
                return 1;
            }else if (type.equals("link")) {
                return 2;
            }else if (type.equals("vid")) {
                // Each time the RecyclerView asks for the type of a video row, a new background
                // thread hands that row's file to the shared videoProvider; a missing "file" key
                // is ignored.
                new Thread(()->{
                    try {
                        videoProvider.setMedia(list.get(position).getString("file"));
                    } catch (JSONException ignored) {

                    }
                }).start();
                return 3;
            }else if (type.equals("ec")) {
                return 4;
            }else if (type.equals("doc")) {
                return 5;
            } else if (type.equals("statut_bar_init")) {
                return 10;
            } else if (type.equals("laoding_bar")) {
                return 12;
            } else if (type.equals("carousel_1")) {
                return 6;
            } else if (type.equals("event_1") || type.equals("article_1")) {
                return 13;
            } else{
                new Thread(()->{
                    try {
                        exoPlayer.prepare();
                    }catch (Exception ignored) {

                    }
                }).start();
                return  8;
            }
        }catch (Exception e){
            Log.d("inid", String.valueOf(this));
        }
        return 8;
    }
    /**
     * Two chains run on the same viewType: the first picks the layout, defaulting to
     * item_none_post, and the second picks the holder class. Type 8 matches neither and becomes a
     * vueHolder over item_none_post. Type 5 splits on isdeploy; for example, with isdeploy false a
     * doc row gets item_simple_doc and a SimpleDocHolder.viewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.item_none_post;
        if(viewType == 0){
            layout = R.layout.post_image;
        }else if(viewType == 1){
            layout = R.layout.post_text;
        }else if(viewType == 3){
            layout = R.layout.post_video;
        }else if(viewType == 4){
            layout = R.layout.item_ec_post;
        }else  if(viewType == 5 && isdeploy){
            layout = R.layout.post_doc;
        } else  if(viewType == 5 && (!isdeploy)){
            layout = R.layout.item_simple_doc;
        }else if (viewType == 10) {
            layout = R.layout.post_statut_init;
        }else if (viewType == 12) {
            layout = R.layout.item_loading;
        }else if (viewType == 13) {
            layout = R.layout.item_event_post;
        }
        else if (viewType == 6) {
            layout = R.layout.post_carousel_1;
        }else if(viewType == 2){
            layout = R.layout.post_link;
        }
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new ImageViewHolder(view,context,db,isdeploy);
        }else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new TextViewHolder(view,context,db);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new LinkViewHolder(view,context,db);
        }else if(viewType == 4){
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new EcViewHolder(view,context,db);
        } else if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new CarousselViewHolder(view,context,db);
        }
        else if(viewType == 5 && isdeploy){
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new DocViewHolder(view,context,db);
        }else if(viewType == 5 && (!isdeploy)){
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new SimpleDocHolder.viewHolder(view,context,db);
        }else if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new StatutViewHolder(view,context,db);
        } else if (viewType == 12) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new loadingViewHolder(view,context,db);
        }else if (viewType == 13) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            // Only event holders get the shared eventVideoProvider and only watch holders get
            // videoProvider; the other holders receive just the context and the database.
            return new EventViewHolder(view,context,db,isdeploy,eventVideoProvider);
        }else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
            return new WatchViewHolder(view,context,db,videoProvider);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
        return new vueHolder(view);
    }

    /**
     * Runs as a row leaves the screen, so an off-screen video row is paused and reset before it
     * can be shown again.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        Log.d("recy2x", "vue recycler");
        realese_watch(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        Log.d("recy2", "vue recycler");
        // An image row is emptied so that its next bind fills it with the new post.
        if (holder instanceof ImageViewHolder) ((ImageViewHolder) holder).clearRessource();
        super.onViewRecycled(holder);
    }
    /**
     * Pauses a shared player only when its current file is the leaving row's file, so detaching
     * some other video row never stops the one playing. A watch row is also put back to its idle
     * look: play button shown, loader hidden, ini set to 0.
     */
    private void realese_watch(@NonNull RecyclerView.ViewHolder holder){
        if(holder instanceof WatchViewHolder){
            if(videoProvider.current_file.equals(((WatchViewHolder) holder).file_pointer)){
                videoProvider.exoPlayer.setPlayWhenReady(false);
                videoProvider.exoPlayer.pause();
            }
            ((WatchViewHolder) holder).read_btn.setVisibility(View.VISIBLE);
            ((WatchViewHolder) holder).ini = 0;
            ((WatchViewHolder) holder).loader.setVisibility(View.GONE);
        }
        if(holder instanceof EventViewHolder){
            if(eventVideoProvider.current_file.equals(((EventViewHolder) holder).file_pointer)){
                eventVideoProvider.exoPlayer.setPlayWhenReady(false);
                eventVideoProvider.exoPlayer.pause();
            }
        }
    }
    /**
     * Stores the RecyclerView in page and adds a scroll listener that only logs which position it
     * takes as dominant; no row or player is changed by it.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.page = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisiblePosition = RecyclerView.NO_POSITION;

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                // Lists managed by anything other than a LinearLayoutManager skip the scan
                // entirely.
                if (!(lm instanceof LinearLayoutManager)) return;

                LinearLayoutManager llm =
                        (LinearLayoutManager) lm;

                int first = llm.findFirstVisibleItemPosition();
                int last  = llm.findLastVisibleItemPosition();
                // NO_POSITION shows up when no row is laid out, as with an empty list.
                if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;

                int rvLeft  = 0;
                int rvRight = rv.getWidth();
                // The reference point sits at about 18% of the width; for example, a list 1100 px
                // wide gives (int)(1100 / 5.5) = 200.
                int centerX = (int)(rvRight / 5.5);

                int bestPos  = RecyclerView.NO_POSITION;

                for (int pos = first; pos <= last; pos++) {
                    View v = llm.findViewByPosition(pos);
                    if (v == null) continue;

                    int childLeft  = v.getLeft();
                    int childRight = v.getRight();
                    int childCenter = (childLeft + childRight) / 2;
                    int dist = Math.abs(childCenter - centerX);

                    // clamp visibilité
                    childLeft = Math.max(childLeft, rvLeft);
                    childRight= Math.min(childRight, rvRight);
                    Math.max(0, childRight - childLeft);

                    if (bestPos == RecyclerView.NO_POSITION || dist < Math.abs(childCenter - centerX)) {
                        bestPos  = pos;
                    }
                }

                // lastVisiblePosition holds the last logged position, so scrolling while the same
                // row stays dominant logs nothing more.
                if (bestPos == RecyclerView.NO_POSITION || bestPos == lastVisiblePosition) return;
                lastVisiblePosition = bestPos;

                sendDominantChangeNoOp(rv, bestPos);
            }

            // Writes a log line only when the holder at bestPos is still attached.
            private void sendDominantChangeNoOp(RecyclerView rv, int bestPos) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(bestPos);
                RecyclerView.ViewHolder next = null;
                try { next = rv.findViewHolderForAdapterPosition(bestPos + 1); } catch (Exception ignored) {}
                if (holder != null) {
                    Log.d("RecyclerDetect", "Nouvel élément dominant: position=" + bestPos);
                }
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        switch_holder(holder);
    }

    /**
     * For a video row, calls the holder's ring_play and then pauses the shared player, so
     * attaching a row leaves playback paused; any exception is dropped.
     */
    private void switch_holder(@NonNull RecyclerView.ViewHolder holder){
        if(holder instanceof WatchViewHolder){
            try {
                ((WatchViewHolder) holder).ring_play();
                videoProvider.exoPlayer.setPlayWhenReady(false);
                videoProvider.exoPlayer.pause();
            }catch (Exception ignored){}
        }
    }

    /**
     * Hashes the post's "id" string. A post without one hashes "fallback_" plus its position, for
     * example "fallback_7" at position 7, so its id follows its place in the list rather than the
     * post. The catch returns the position itself.
     */
    @Override
    public long getItemId(int position) {
        JSONObject item = list.get(position);

        try {
            String id = item.optString("id", item.optString("id", "fallback_" + position));
            return id.hashCode();
        } catch (Exception e) {
            return position;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        Log.d("recy2", "vue recycler");
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Pauses only the video-row player; the event player keeps its state.
     */
    public void pausewatch(){
        videoProvider.exoPlayer.pause();
    }
    /**
     * Releases every player in the list, then stops and releases both shared players and their
     * buffers. After this no video or event row can play, so call it only when the list is going
     * away.
     */
    public void clearw(){
        for(int i = 0;i < player.size();i++){
            player.get(i).release();
        }
        videoProvider.exoPlayer.setPlayWhenReady(false);
        videoProvider.exoPlayer.stop();
        videoProvider.exoPlayer.release();
        videoProvider.exoBuffer.release();
        videoProvider.exoBuffer2.release();

        eventVideoProvider.exoPlayer.setPlayWhenReady(false);
        eventVideoProvider.exoPlayer.stop();
        eventVideoProvider.exoPlayer.release();
        eventVideoProvider.exoBuffer.release();
        eventVideoProvider.exoBuffer2.release();
    }
    /**
     * Dispatches on the same "type" string as getItemViewType, so each cast matches the holder
     * onCreateViewHolder built for that type. A JSONException, such as a missing "type", is
     * swallowed and leaves the row unbound.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            JSONObject object = list.get(position);
            String  type = object.getString("type");
            Log.d("giv",type+"");
            if(type.equals("img")){
                ((ImageViewHolder)holder).setData(list.get(position),isNormal);
            }else if(type.equals("emploie")){
                ((ImageViewHolder)holder).setData(list.get(position),isNormal);
            }else if (type.equals("txt")){
                ((TextViewHolder)holder).setData(list.get(position),isNormal);
            } else if (type.equals("link")) {
                ((LinkViewHolder)holder).setData(list.get(position),isNormal);
            } else if (type.equals("ec")) {
                ((EcViewHolder)holder).setData(list.get(position),isNormal);
            }else if (type.equals("carousel_1")) {
                ((CarousselViewHolder)holder).setData(list.get(position),isNormal);
            }
            else if (type.equals("event_1") || type.equals("article_1")) {
                ((EventViewHolder)holder).setData(list.get(position),isNormal);
            }
            else if (type.equals("doc")){
                // Reads isdeploy at bind time, not at creation time. The simple holder takes the
                // position where the other holders take isNormal.
                if(isdeploy){
                    ((DocViewHolder)holder).setData(list.get(position),isNormal);
                }else {
                    ((SimpleDocHolder.viewHolder)holder).setdata(list.get(position),position);
                }
            }else if (type.equals("vid")){
                ((WatchViewHolder)holder).setData(list.get(position),isNormal);
            } else if (type.equals("statut_bar_init")) {
                // This holder is never returned to the pool, so the status bar row keeps its own
                // view instead of being reused for another post.
                holder.setIsRecyclable(false);
                ((StatutViewHolder)holder).setData(list.get(position),isNormal);
            } else if (type.equals("laoding_bar")) {
                ((loadingViewHolder)holder).setData(list.get(position),isNormal);
            }else {
                ((vueHolder)holder).setDatat(list.get(position),isNormal);
            }
        }catch (JSONException e){
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Appends only; nothing is notified here, so the row appears only after the caller notifies
     * the adapter.
     */
    public void add(JSONObject data){
        list.add(data);
    }
    /**
     * Holder for view type 8, whose content GivData fills in.
     */
    public class vueHolder extends RecyclerView.ViewHolder{
        WindowManager windowManager;
        GivData givData;
        View itemView;
        return_follow returnFollow;
        int isNormal = 0;
        public vueHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The row's context must be an Activity because it is cast to one here; a list
            // inflated from any other context throws while this holder is created.
            windowManager = ((Activity) itemView.getContext()).getWindowManager();
            returnFollow = new return_follow(context,db);
            givData = new GivData(context,this.itemView,db);
        }
        /**
         * Keeps isNormal on the holder but hands only the JSON object to GivData.
         */
        public void setDatat(JSONObject data,int isNormal){
            this.isNormal = isNormal;
            givData.setDatat(data);
        }

    }
}
