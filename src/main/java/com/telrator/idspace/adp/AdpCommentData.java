/*
 * Shows a list of comments as RecyclerView rows, each bound from a JSONObject. Text comments get
 * clickable links and tag highlights, and type "1" comments are played as clips through one
 * ExoPlayer per adapter. Binding adds each clip URL once to a concatenated playlist and remembers
 * its window index, so a tap on a row's play icon only has to seek to that window and start. A row
 * can load its answers page by page into a nested instance of this same adapter, which builds its
 * own player. Starting playback in one instance pauses the player that last started in another,
 * and release frees the whole tree of players.
 */
package com.telrator.idspace.adp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.VideoCacheDataSourceFactory;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.moteur.SuperSpanText;
import com.telrator.idspace.page.page;
import com.telrator.idspace.xhr.reqEE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpCommentData extends RecyclerView.Adapter<AdpCommentData.viewHolder> {


    /**
     * Rows in display order, stored without copying. removeItem and openAnswer change it directly,
     * and setData clears it on nested adapters, so whoever passed the list in sees those changes.
     */
    public List<JSONObject> list;
    Context context;
    DatabaseManager  db;
    /**
     * Built by iniplay in the constructor. Its only source is playlist, to which setMedia appends
     * one window per distinct clip URL.
     */
    public ExoPlayer exoPlayer;
    /**
     * Each adapter tracks its own seek bar. The player that is playing is shared across every
     * adapter instance, nested answer adapters included, so starting one pauses the other.
     */
    private SeekBar currentPlayerBar;
    private static ExoPlayer activePlayer;
    /**
     * The listener in initExoplayer writes to loader and currentIcon rather than to its own row's
     * views, so state changes show on the row that last started playback.
     */
    ProgressBar loader;
    ImageView currentIcon;
    /**
     * Maps each full clip URL to its window index in playlist. setMedia fills it and initExoplayer
     * reads it to seek.
     */
    JSONObject video_positio;

    /**
     * Next window index to hand out, equal to the number of URLs registered so far.
     */
    int totalvideo=0;
    getCommentData wdg;
    AdpCommentData self;

    /**
     * Notifying the changed tail makes the rows after position rebind, which refreshes the pos
     * each holder keeps for deletion. For example, with five rows and position 1, the list drops
     * to four and rows 1 through 3 are rebound.
     */
    public void removeItem(int position) {
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    public void setWdg(getCommentData wdg)
    {
        this.wdg=wdg;
    }
    public AdpCommentData(List<JSONObject> list, Context context,DatabaseManager db) {
        this.list = list;
        this.context = context;
        this.db=db;
        video_positio=new JSONObject();
        iniplay();
        self=this;
    }
    /**
     * One child per distinct URL, in the order rows were first bound, so child index and window
     * index agree.
     */
    ConcatenatingMediaSource playlist;
    /**
     * Reads through the shared SimpleCache from VideoCacheDataSourceFactory and goes to HTTP only
     * for data the cache lacks, so bytes already cached are served from the cache.
     */
    private MediaSource buildMediaSource(Uri uri) {
        SimpleCache videoCache = VideoCacheDataSourceFactory.getInstance(context.getApplicationContext());
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true); // Permettre les redirections entre protocoles

        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(videoCache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory);
        return new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Registers a clip URL as a playlist window once. A value that does not start with "https"
     * gets the fixed base prefix first. For example, binding "a.mp3", then a full https URL, then
     * "a.mp3" again gives indexes 0 and 1, skips the third, and leaves totalvideo at 2.
     */
    public void setMedia(String media)
    {
        if (!media.startsWith("https")) {
            media="https://media.example/"+media;
        }
        // One window per URL keeps the map values and the window indexes in step.
        if(!video_positio.has(media)) {
            MediaSource mediaurl = buildMediaSource(Uri.parse(media));
            playlist.addMediaSource(mediaurl);
            Log.d("preparer", media);
            try {
                video_positio.put(media, totalvideo);
                // When nothing is set to play, this moves to the newly added window and prepares
                // it paused. A clip that is playing is left as it is.
                boolean idle=!exoPlayer.getPlayWhenReady();
                if (idle) {
                    exoPlayer.seekTo(totalvideo,0);
                }
                try {
                    if (idle) {
                        exoPlayer.pause();
                    }
                    // prepare runs after every addition. Its failures are swallowed here, so the
                    // index is still recorded and the counter still advances.
                    exoPlayer.prepare();
                }catch (Exception e)
                {

                }
                totalvideo=totalvideo+1;
            }catch (Exception e)
            {}
        }
    }

    /**
     * Builds the player with its buffering, renderer and track settings and attaches the empty
     * playlist. The constructor calls it before any bind, so setMedia finds playlist non-null.
     */
    public void iniplay()
    {
        playlist = new ConcatenatingMediaSource();
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50000, // Durée minimale du buffer (50 secondes)
                        50000, // Durée maximale du buffer (50 secondes)
                        2500,   // Durée rapide pour le lancement (2.5 secondes)
                        5000    // Durée après un rebuffer (5 secondes)
                )
                .setPrioritizeTimeOverSizeThresholds(false) // Priorité à la taille du buffer
                .setTargetBufferBytes(2024 * 1024)
                .build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setMediaCodecSelector(MediaCodecSelector.DEFAULT);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setForceHighestSupportedBitrate(true) // Forcer la meilleure résolution et bitrate
                        .setMaxVideoSize(1280, 720)         // Limiter à une résolution HD
        );
        exoPlayer = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context))
                .build();
        exoPlayer.setShuffleModeEnabled(false); // Assure que l'ordre est préservé
        // The current window loops, so playback does not move on by itself into the next comment's
        // clip.
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE); // Répéter l'élément en cours
        // The player is left idle with the playlist as its single source. Nothing plays until
        // initExoplayer prepares it and sets playWhenReady.
        exoPlayer.stop();
        exoPlayer.addMediaSource(playlist);
    }
    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_comment, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder( viewHolder holder, int position) {

        // The clip URL is registered on every bind, even if the row is never tapped. A row without
        // "type" or "value" is skipped silently.
        holder.setData(list.get(position),position);
        try {
            if (list.get(position).getString("type").equals("1")) {
                setMedia(list.get(position).getString("value"));
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Appends without any notify call, so the RecyclerView learns of the row only from a later
     * notification.
     */
    public void add(JSONObject ff)
    {
        list.add(ff);
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }
    public class viewHolder extends RecyclerView.ViewHolder {
        TextView duration;
        View itemView;
        ProgressBar loaderx;
        SeekBar prbar;

        ImageView type_stop_recor;
        JSONObject data;
        /**
         * True while the user drags prbar. The polling loop skips its update then, so it does not
         * fight the drag.
         */
        boolean isSeeking = false;
        RecyclerView ans_panel;
        TextView ans_plus;
        public LinearLayout ans_layout;
        ProgressBar ans_bar;
        LinearLayout my_content;
        int position;
        /**
         * Offset of the next answer page. It rises by 10 after each loaded page and goes back to 0
         * when the holder is bound to a different object.
         */
        int anscuror=0;
        int lect=0;
        AdpCommentData ansadp;
        LinearLayoutManager ansmanager;
        String context;
        /**
         * Adapter position at the last bind, used by delete_message to remove the row.
         */
        int pos;
        reqEE xhr;

        public viewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            loaderx=(ProgressBar)itemView.findViewById(R.id.progressBar2);
            prbar=(SeekBar)this.itemView.findViewById(R.id.seekBar2);
            type_stop_recor=(ImageView)this.itemView.findViewById(R.id.type_stop_recor);
            duration=(TextView)this.itemView.findViewById(R.id.type_seconde);
            ans_panel=(RecyclerView)this.itemView.findViewById(R.id.answer_panel);;
            ans_layout=(LinearLayout)this.itemView.findViewById(R.id.answer_layout);;
            ans_bar=(ProgressBar)this.itemView.findViewById(R.id.progressBar12);
            ans_plus=(TextView)this.itemView.findViewById(R.id.textView4);
            xhr=new reqEE();
            // Each holder owns a nested adapter for its answers. That adapter runs iniplay and so
            // builds its own ExoPlayer, which release frees with this adapter's.
            ansadp=new AdpCommentData(new ArrayList<>(),itemView.getContext(),db);
            answers.add(ansadp);
            ansadp.setWdg(wdg);
            ansmanager=new LinearLayoutManager(itemView.getContext());
            ansmanager.setOrientation(RecyclerView.VERTICAL);
            ans_panel.setLayoutManager(ansmanager);
            ans_panel.setAdapter(ansadp);

        }
        /**
         * Makes this row the one that plays. It pauses another adapter's player and resets the
         * previous row's icon. It points the adapter-level seek bar, loader and icon at this row,
         * swaps in a fresh listener, seeks to this row's window and starts. Then it restarts the
         * seek polling. If the URL was never registered by setMedia, getInt throws and the outer
         * catch only logs, so nothing starts.
         */
        private void  initExoplayer(JSONObject data)
        {
            try {
                if (activePlayer != null && activePlayer != exoPlayer) {
                    activePlayer.pause();
                }
                activePlayer = exoPlayer;
                // When a row was already playing, the player is stopped and its icon reset.
                // release_audio then puts back the tap-to-start handler that the listener had
                // replaced with a pause/resume toggle.
                if (currentIcon != null) {
                    Log.d("position", String.valueOf(position));
                    exoPlayer.stop();
                    currentIcon.setImageResource(R.drawable.play_circle);
                    currentIcon = null;
                    release_audio();
                }
                try {
                    // A missing "key" turns into a RuntimeException that this method's outer catch
                    // logs, ending the call here.
                    current_audio=data.getString("key");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // The loader follows the seek bar and is swapped only when a different row starts
                // playing. The icon is always the one of the tapped row.
                if (currentPlayerBar != prbar) {
                    currentPlayerBar = prbar;
                    loader=loaderx;
                }
                currentIcon=type_stop_recor;

                exoPlayer.pause();
                // Normalized the same way as in setMedia, so the URL matches its key in
                // video_positio.
                String ur=data.getString("value");
                if (!ur.startsWith("https")) {
                    ur="https://media.example/"+ur;
                }
                Player.Listener ds=new Player.Listener(){
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        if (error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                            Log.e("ExoPlayer", "Problème avec le codec matériel. Passage au codec logiciel.");
                        }
                    }
                    @Override
                    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                        // The icon shows stop while set to play and play otherwise. Its click
                        // toggles playWhenReady instead of calling audio_int until release_audio
                        // restores that.
                        if(playWhenReady)
                        {
                            Log.d("ExoPlayer", "Le lecteur est prêt à jouer");
                            currentIcon.setVisibility(View.VISIBLE);
                            currentIcon.setImageResource(R.drawable.stop_circle);
                            currentIcon.setOnClickListener(view -> exoPlayer.setPlayWhenReady(false));
                        }

                        else {
                            currentIcon.setVisibility(View.VISIBLE);
                            currentIcon.setImageResource(R.drawable.play_circle);
                            currentIcon.setOnClickListener(view -> exoPlayer.setPlayWhenReady(true));
                        }

                    }
                    @Override
                    public void onIsLoadingChanged(boolean isLoading) {
                        Player.Listener.super.onIsLoadingChanged(isLoading);
                        if (isLoading) {
                            Log.d("ExoPlayer", "Chargement des données..."); // Données en cours de chargement
                        } else {
                            Log.d("ExoPlayer", "Données chargées !"); // Chargement terminé
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                        updateSeekBar();
                    }
                    @Override
                    public void  onPlaybackStateChanged(int status) {
                        Player.Listener.super.onPlaybackStateChanged(status);
                        switch (status) {
                            case Player.STATE_IDLE:
                                // Idle or stopped state
                                break;
                            case Player.STATE_BUFFERING:
                                Log.d("ExoPlayer", "Chargement des données (buffering)...");
                                loader.setVisibility(View.VISIBLE);
                                currentIcon.setVisibility(View.GONE);
                                // The player is buffering data
                                break;
                            // Max is the duration in milliseconds, the unit updateSeekBar uses for
                            // progress. A 42.5 second clip gives a max of 42500.
                            case Player.STATE_READY:
                                currentPlayerBar.setMax((int) exoPlayer.getDuration());
                                Log.d("ExoPlayer", "Le lecteur est prêt à lire.");
                                currentIcon.setVisibility(View.VISIBLE);
                                loader.setVisibility(View.GONE);
                                // The player is able to start playing
                                break;
                            case Player.STATE_ENDED:
                                // The player has finished playing
                                Log.d("ExoPlayer", "La fin");
                                try {
                                    exoPlayer.setPlayWhenReady(true);
                                }catch (Exception e)
                                {}
                                break;
                        }
                    }
                    @Override
                    public void onIsPlayingChanged(boolean isplying) {
                        if (!isplying && exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                            Log.d("ExoPlayer", "Vidéo terminée !");
                        }
                    }
                };
                // Keeps one listener per adapter. The one stored in playerListener is removed
                // before ds is added, so repeated taps do not stack callbacks that write to the
                // icon.
                if(exoPlayer!=null && playerListener!=null) {
                    exoPlayer.removeListener(playerListener);
                }

                int po=video_positio.getInt(ur);

                exoPlayer.prepare();
                exoPlayer.addListener(ds);
                playerListener=ds;
                // Window po at position 0 starts this row's clip from its beginning inside the
                // concatenated playlist.
                exoPlayer.seekTo(po,0);
                exoPlayer.setPlayWhenReady(true);
                Log.d("pre", "demarer");
                // This polls the position once per second and reschedules itself without end. The
                // previous loop is removed first, so only one runs per adapter.
                seekHandler.removeCallbacks(seekPoll);
                seekPoll = new Runnable() {
                    @Override
                    public void run() {
                        if (!isSeeking) {
                            updateSeekBar();
                        }
                        seekHandler.postDelayed(this, 1000);
                    }
                };
                seekHandler.postDelayed(seekPoll, 1000);
                currentPlayerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks at once in milliseconds, matching the max set at
                        // STATE_READY.
                        if (fromUser) {
                            isSeeking = true;
                            exoPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isSeeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isSeeking = false;
                    }
                });

            }
            catch (Exception e)
            {
                Log.d("cle",e.toString());
            }

        }
        /**
         * Moves the bar only while the player is playing, so a paused or buffering clip keeps its
         * last shown position.
         */
        private void updateSeekBar() {

            if (exoPlayer != null && exoPlayer.isPlaying()) {
                currentPlayerBar.setProgress((int) exoPlayer.getCurrentPosition());
            }

        }

        /**
         * Objects are compared by reference. A recycled holder bound to a different object drops
         * the answers it loaded for the previous one.
         */
        public void setData(JSONObject data,int pos) {
            this.pos=pos;
            if (this.data != data) {
                anscuror=0;
                ansadp.list.clear();
                ansadp.notifyDataSetChanged();
            }
            configCommentData(data);
        }
        /**
         * Loads the next page of answers, at offset anscuror, for this comment's "key" and "post"
         * and appends them to the nested adapter. A missing "key" or "post" throws a
         * RuntimeException out of the click handler. For 23 answers, taps fetch offsets 0, 10 and
         * 20, and the page of 3 hides the "more" view. A last page of exactly 10 leaves it visible
         * until an empty page hides it.
         */
        public void openAnswer()
        {
            try {
                ans_bar.setVisibility(View.VISIBLE);
                ans_layout.setVisibility(View.VISIBLE);
                xhr.getCommentAns(itemView.getContext(), db.getConfig(), data.getString("key"), data.getString("post"), anscuror, new reqEE.xhr(){
                    @Override
                    public void onresponse(String po) {
                        ans_bar.setVisibility(View.GONE);
                        Log.d("inid",po);
                        Log.d("inid",String.valueOf(anscuror));
                        try {
                            // Size before appending, so the insert notification covers exactly the
                            // new rows.
                            int dk=ansadp.list.size();
                            JSONArray ar=new JSONArray(po);
                            for(int i=0;i<ar.length();i++)
                            {
                                ansadp.list.add(ar.getJSONObject(i));
                            }
                            ansadp.notifyItemRangeInserted(dk, ar.length());
                            // Fewer than 10 results marks the last page.
                            if(ar.length()<10)
                            {
                                itemView.findViewById(R.id.textView4).setVisibility(View.GONE);
                            }
                            // Skipped when parsing fails, so the same page is requested again on
                            // the next tap.
                            anscuror=anscuror+10;
                            // Only rows without "isreponse" get the comment_back background once
                            // answers are shown.
                            if(!data.has("isreponse"))
                            {
                                my_content.setBackgroundResource(R.drawable.comment_back);
                            }
                        }catch (Exception e)
                        {
                            Log.d("inid",e.toString());
                        }
                    }
                    @Override
                    public void onerror(VolleyError er)
                    {
                        ans_bar.setVisibility(View.GONE);

                    }

                    @Override
                    public void out() {

                    }
                });

            } catch (JSONException e) {
                throw new RuntimeException(e);

            }
        }
        /**
         * Fills the row from data. "nom", "profil", "reponse", "isparent", "date" and "certifier"
         * are read with getters that throw when the key is absent. The catch only logs, so the row
         * is left partly filled. An empty "nom" hides the whole comment frame instead.
         */
        private void configCommentData(JSONObject data) {
            this.data=data;
            try {
                LinearLayout uu=(LinearLayout)itemView.findViewById(R.id.post_comment_frame);
                my_content=(LinearLayout)itemView.findViewById(R.id.cmt_panel);
                LinearLayout audio_frame=(LinearLayout)itemView.findViewById(R.id.post_comment_audio);
                ImageView profil = (ImageView) itemView.findViewById(R.id.post_comment_profil);
                TextView nom = (TextView) itemView.findViewById(R.id.post_comment_nom);
                TextView value = (TextView) itemView.findViewById(R.id.post_comment_value);
                TextView reponse = (TextView) itemView.findViewById(R.id.comment_reponse);
                TextView time = (TextView) itemView.findViewById(R.id.comment_time);
                TextView delete = (TextView) itemView.findViewById(R.id.comment_delete);
                TextView interact=(TextView) itemView.findViewById(R.id.comment_interact);
                if(wdg.isresondable==1)
                {
                    interact.setVisibility(View.GONE);
                }
                // Passes data to wdg.cmtresponse and stores this row's nested adapter and holder
                // on wdg.
                interact.setOnClickListener(view -> {
                    wdg.cmtresponse(data);
                    wdg.response_adp=ansadp;
                    wdg.response_view=this;
                });
                delete.setOnClickListener(view -> {
                    delete_message();
                });
                profil.setOnClickListener(view -> {
                    try {
                        Intent in = new Intent(itemView.getContext(), page.class);
                        in.putExtra("ipost", data.getString("ipost"));
                        itemView.getContext().startActivity(in);
                    } catch (JSONException e) {
                    }
                });
                if(data.has("duration")) {
                    duration.setText(data.getString("duration"));
                }
                if (!data.getString("nom").isEmpty()) {
                    ImageGen IMG = new ImageGen(itemView.getContext(), profil, data.getString("profil"),db);
                    nom.setText(data.getString("nom"));

                    if(data.has("type")&&data.getString("type").equals("1"))
                    {

                        audio_frame.setVisibility(View.VISIBLE);
                        value.setVisibility(View.GONE);
                        // A tap starts playback through audio_int. The playlist window was already
                        // added by onBindViewHolder.
                        type_stop_recor.setOnClickListener(view -> audio_int());

                    }
                    else {
                        audio_frame.setVisibility(View.GONE);
                        value.setVisibility(View.VISIBLE);
                        value.setText(data.getString("value"));
                        SuperSpanText.makeLinksClickable(value);
                        try {
                            // "tag" holds a JSON array as a string, and each object in it is
                            // passed to highlightText. A missing or malformed value only skips
                            // highlighting, after the text and links are set.
                            JSONArray sss = new JSONArray(data.getString("tag"));
                            if (sss.length() > 0) {
                                for (int nn = 0; nn < sss.length(); nn++) {
                                    SuperSpanText.highlightText(value, sss.getJSONObject(nn), Color.parseColor("#1469EC"), itemView.getContext());
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d("cal",e.toString());
                        }
                    }

                    // "reponse" holds the answer count. "0" hides the link. Any other value labels
                    // it with the count, and both the label and the "more" view load the next
                    // page.
                    if(data.getString("reponse").equals("0"))
                    {
                        reponse.setVisibility(View.GONE);
                    }
                    else {
                        reponse.setText("Reponse(" + data.getString("reponse") + ")");
                        reponse.setOnClickListener(view -> {
                            openAnswer();
                        });
                        itemView.findViewById(R.id.textView4).setOnClickListener(view -> {
                            openAnswer();
                        });

                    }
                    // Answer rows hide their own answer link and lose their padding.
                    if(data.has("isreponse"))
                    {
                        reponse.setVisibility(View.GONE);
                        my_content.setPadding(0,0,0,0);
                    }
                    // The delete action shows only when "isparent" is true.
                    if(!data.getBoolean("isparent"))
                    {
                        delete.setVisibility(View.GONE);
                    }else{
                        delete.setVisibility(View.VISIBLE);
                    }
            GetInfoTime ddd=new GetInfoTime();
                    // "date" is parsed as a long for getRelativeTime. A non-numeric value throws
                    // and ends binding here.
                    time.setText(ddd.getRelativeTime(Long.parseLong(data.getString("date"))));
                    ImageView badge = (ImageView) itemView.findViewById(R.id.post_comment_badge);
                    // The badge is hidden only when "certifier" is "0".
                    if(data.getString("certifier").equals("0"))
                    {
                        badge.setVisibility(View.GONE);
                    }else{
                        badge.setVisibility(View.VISIBLE);
                    }

                } else {
                    uu.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                Log.d("inid",e.toString());
            }



        }

        /**
         * Asks for confirmation, then sends deleteComment for this comment's "key". Only a success
         * response removes the row, at the pos recorded at the last bind.
         */
        private void delete_message()
        {
            new AlertDialog.Builder(itemView.getContext())
                    .setTitle("Confirmation")
                    .setMessage("Voulez-vous continuer ?")
                    .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(itemView.getContext(),"Encours de Suppression",Toast.LENGTH_SHORT).show();
                            try {
                                xhr.deleteComment(itemView.getContext(), db.getConfig(), data.getString("key"), new reqEE.xhr() {
                                    @Override
                                    public void onresponse(String s) {
                                        Toast.makeText(itemView.getContext(),"Commentaire Supprimer",Toast.LENGTH_SHORT).show();
                                        try {
                                            // An out-of-range pos is ignored here.
                                            removeItem(pos);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                    }

                                    @Override
                                    public void onerror(VolleyError volleyError) {
                                        Toast.makeText(itemView.getContext(),"Echec de Suppression",Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void out() {

                                    }
                                });
                            }catch (Exception e)
                            {

                            }



                        }
                    })
                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // L'utilisateur a annulé
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        /**
         * Both branches end in initExoplayer for this row. The first also records the holder in
         * audioholder, at most once, so release_audio can later restore its handler, and it shows
         * the stop icon at once.
         */
        private void audio_int()
        {
            Log.d("cle","rien de "+position);
            try {

                Log.d("cle","rien de "+data.getString("key"));
                if (current_audio!=data.getString("key")) {
                    Log.d("cle","click");
                    initExoplayer(data);
                    if(!audioholder.contains(this))
                    {
                        audioholder.add(this);
                    }
                    currentIcon.setImageResource(R.drawable.stop_circle);
                } else {
                    try {
                    exoPlayer.pause();
                    initExoplayer(data);
                    }
                    catch (Exception e)
                    {}
                }
            }catch (JSONException e)
            {
                Log.d("clex",e.toString());

            }

        }
    }
    /**
     * Key of the comment whose clip was started last.
     */
    String current_audio="";
    /**
     * Listener last attached by initExoplayer, kept so the next call can remove it.
     */
    Player.Listener playerListener;
    /**
     * Bound to the Looper of the thread that built the adapter, and runs seekPoll there.
     */
    Handler seekHandler=new Handler();
    /**
     * The current one-second seek bar poll, kept so initExoplayer can cancel it before starting
     * another.
     */
    Runnable seekPoll;
    /**
     * Puts audio_int back as the click handler of every holder that has started playback.
     */
    private void release_audio()
    {
        for(int i=0;i<audioholder.size();i++)
        {
            viewHolder vv=audioholder.get(i);
            vv.type_stop_recor.setOnClickListener(view -> vv.audio_int());
        }
    }
    /**
     * Holders that have started playback, each listed once.
     */
    List<viewHolder> audioholder=new ArrayList<>();
    /**
     * Nested answer adapters created by this adapter's holders, released along with it.
     */
    List<AdpCommentData> answers=new ArrayList<>();

    /** Releases this adapter's player and those of the answer adapters its rows built. */
    public void release() {
        // Nested adapters are released recursively, so one call frees every player down the answer
        // tree.
        exoPlayer.release();
        for (AdpCommentData answer : answers) answer.release();
    }
}
