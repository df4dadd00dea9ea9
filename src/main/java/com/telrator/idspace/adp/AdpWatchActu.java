/*
 * A RecyclerView adapter shows a feed of JSON posts, and one shared ExoPlayer plays every video
 * from a single concatenated playlist. getItemViewType calls setMedia for each "vid" item, which
 * appends the item's file to the playlist and records its window index in video_positio.
 * initExoplayer later looks up that index, seeks the shared player to that window, attaches it to
 * the holder's PlayerView, and wires its listeners and a one-second seek bar tick. Binding fills
 * the post's metadata, like, follow and comment controls through setData and hands the next items
 * to two buffer players. pausewatch stops playback and realisewatch frees every player, so
 * realisewatch has to be the last call.
 */
package com.telrator.idspace.adp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.VideoCacheDataSourceFactory;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page_watch;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.setter.setLike;
import com.telrator.idspace.setter.setView;
import com.telrator.idspace.xhr.getAb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpWatchActu extends RecyclerView.Adapter<AdpWatchActu.viewholder> {
    /**
     * Backing list of posts, read by position. setData keeps a reference to each item, and like
     * clicks write new "like" and "like_in" values straight into these objects, so a later rebind
     * shows the changed state.
     */
    public List<JSONObject> list;
    public DatabaseManager db;
    /**
     * Concatenated source owned by exoPlayer: iniplay adds it once, and each setMedia call appends
     * one window, so the player's timeline grows as items are typed.
     */
    ConcatenatingMediaSource playlist;
    // ExoPlayer variable
    ExoPlayer exoPlayer;
    /**
     * Secondary players, one instance each for the whole adapter. Each bind moves them onto the
     * newest holder's pr1 and pr2 views.
     */
    ExoPlayer exoBuffer;
    ExoPlayer exoBuffer2;
    PlayerView plp;
    /**
     * Maps a normalized video URL to its window index in playlist. It is written by setMedia and
     * read by initExoplayer, so both must build the URL the same way.
     */
    JSONObject video_positio;
    Context context;

    /**
     * While this is 0, taps on the profile picture or the name pause playback and open page_watch.
     * Any other value makes those taps do nothing.
     */
    int isnormal = 0;
    int isautoplay = 0;
    /**
     * Count of distinct URLs added to playlist, which is also the index the next new URL will get.
     */
    int totalvideo = 0;
    public setView xhr_view;

    public List<ExoPlayer> playx;
    /**
     * The context's application object is cast to All to reach the database, so the adapter needs
     * that application class. The players and the empty playlist are built here, before any bind
     * happens.
     */
    public AdpWatchActu(List<JSONObject> list, Context context) {
        this.list = list;
        this.playx = new ArrayList<>();
        this.context = context;
        this.db = ((All) context.getApplicationContext()).getDb();
        this.video_positio = new JSONObject();
        new DefaultBandwidthMeter.Builder(context).build();
        iniplay();
    }



    /**
     * Builds a progressive source for one URL, read through the shared SimpleCache. Data not yet
     * cached is fetched with the upstream factory from VideoCacheDataSourceFactory and kept in the
     * cache, so the file must be a single media file, not a streaming manifest.
     */
    private MediaSource buildMediaSource(Uri uri) {
        SimpleCache cache = VideoCacheDataSourceFactory.getInstance(context.getApplicationContext());

        new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);

        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(VideoCacheDataSourceFactory.getDataSourceFactory(context));

        return new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }
    public void preloadVideo(Context context, String videoUrl) {
        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        ExoPlayer player = new ExoPlayer.Builder(context).build();

        player.prepare(mediaSource);
        player.release();
    }
    /**
     * Points this holder's pr1 view at exoBuffer and prepares it, paused, with the given URL.
     * prepare(MediaSource) replaces whatever source exoBuffer held before.
     */
    public void preloadVideo_1(Context context, String videoUrl, viewholder hold) {
        hold.pr1.setPlayer(exoBuffer);

        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));

        exoBuffer.prepare(mediaSource);
        exoBuffer.setPlayWhenReady(false);
    }
    public void preloadVideo_2(Context context, String videoUrl, viewholder hold) {
        hold.pr2.setPlayer(exoBuffer2);
        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));

        exoBuffer2.prepare(mediaSource);
        exoBuffer2.setPlayWhenReady(false);
    }
    public void setMedia(String imgurl){

            String imgurl2=imgurl;

                // Any value that does not start with "https" is treated as a relative path and
                // gets the media base prefixed.
                if(!imgurl.startsWith("https")){
                    imgurl2 = "https://media.example/"+imgurl;
                }
                if(!video_positio.has(imgurl2)){
                MediaSource mediaSource = buildMediaSource(Uri.parse(imgurl2));
                    this.playlist.addMediaSource(mediaSource);
                    Log.d("preparer", imgurl2);
                    try {
                        // The index is the playlist size before this append, so it matches the
                        // window the source was just added as.
                        video_positio.put(imgurl2,totalvideo);
                        try {
                            // Re-preparing the player makes it pick up the grown playlist. A
                            // failure here is swallowed, so the counter still advances and indexes
                            // stay in step with the playlist.
                            exoPlayer.prepare();
                        }catch (Exception e){}
                        totalvideo++;


                    }catch (Exception e){
                    }
                }

    }

    /**
     * Builds the shared player and the two buffer players and ties the empty playlist to the
     * shared one. Because setMedia and initExoplayer use exoPlayer, this has to run before them;
     * the constructor calls it.
     */
    public void iniplay(){
        this.playlist = new ConcatenatingMediaSource();
        plp = new PlayerView(context);
        // Playback starts after 3000 ms of buffer, both at first and after a rebuffer. The buffer
        // is kept between 5000 and 60000 ms, and time limits win over byte limits. A target of -1
        // (C.LENGTH_UNSET) lets the player work out the byte target itself.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(5000, 60000, 3000, 3000) // ajustez ces durées si nécessaire
                .setPrioritizeTimeOverSizeThresholds(true)
                .setTargetBufferBytes(-1)
                .build();
        // Extension decoders are tried before platform decoders when both exist, and if a decoder
        // fails to start, the next one is tried.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER).setEnableDecoderFallback(true).setMediaCodecSelector(MediaCodecSelector.DEFAULT);

        // Créer un sélecteur de piste
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        this.exoPlayer = new ExoPlayer.Builder(context).setLoadControl(loadControl).setTrackSelector(trackSelector).setRenderersFactory(renderersFactory).setMediaSourceFactory(new DefaultMediaSourceFactory(context)).build();
        // With this setting the player never asks the display surface to switch frame rate to
        // match the video.
        this.exoPlayer.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);
        this.exoBuffer = new ExoPlayer.Builder(context).build();
        this.exoBuffer2 = new ExoPlayer.Builder(context).build();
        this.exoPlayer.setShuffleModeEnabled(false);
        // REPEAT_MODE_ONE loops the current video, not the whole concatenated playlist.
        this.exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        // The concatenated source is added while the player is stopped. It is not prepared until
        // setMedia, onBindViewHolder or initExoplayer calls prepare.
        this.exoPlayer.stop();
        this.exoPlayer.addMediaSource(playlist);
    }
    public void setIsnormal(int isnormal) {
        this.isnormal = isnormal;
    }

    public void setIsautoplay(int isautoplay) {
        this.isautoplay = isautoplay;
    }

    @NonNull
    @Override
    public viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 0 for "vid" items and 8 for everything else, but both branches
        // inflate the same layout, so every holder has the same views.
        if(viewType==0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch, parent, false);
            return new viewholder(view);

        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch, parent, false);

            return new viewholder(view);

        }
    }

    /**
     * Pauses the shared player and sets playWhenReady to false on every player in playx, but keeps
     * their state, so playback can resume later.
     */
    public void pausewatch(){
        exoPlayer.pause();
        for(int i=0;i<playx.size();i++){
            playx.get(i).setPlayWhenReady(false);
        }
    }

    /**
     * The tick is removed first so it cannot run against a released player. After this, none of
     * the players can be used, so the adapter must not be bound again.
     */
    public void realisewatch(){
        if (seekTick != null) {
            tickHandler.removeCallbacks(seekTick);
        }
        exoPlayer.release();
        exoBuffer.release();
        exoBuffer2.release();
        for(int i=0;i<playx.size();i++){
            playx.get(i).release();
        }
    }

    /**
     * A player not yet prepared is prepared here and held paused, so binding never starts sound
     * and never stops the video playing. Playback starts only through initExoplayer.
     */
    @Override
    public void onBindViewHolder(@NonNull viewholder holder, int position) {

        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(false);
        }
        // setData runs before the buffer players move to this holder, and on position 0 it also
        // starts the shared player.
        holder.setData(list.get(position),position);
        try {
            if((position+1)<list.size()) {

                // The next one and two items go to the buffer players when they exist. A missing
                // "file" throws, the exception is swallowed, and any remaining preloads are
                // skipped.
                preloadVideo_1(context, list.get( position + 1).getString("file"), holder);
            }
            if((position+2)<list.size()) {
                preloadVideo_2(context, list.get(( position + 2)).getString("file"), holder);
            }
        }catch (Exception e){}



        Log.d("ALL","alb3");
    }


    /**
     * Static, so it is shared by every instance of this adapter. It holds the one view currently
     * showing the shared player.
     */
    private static PlayerView currentPlayerView;

    /**
     * The listeners and tick from the last initExoplayer call are kept so the next call can remove
     * them. Only the active holder's callbacks stay attached.
     */
    private Player.Listener currentListener;
    private AnalyticsListener currentAnalyticsListener;
    /**
     * Handler() binds to the Looper of the thread that creates the adapter, so the tick's UI
     * updates run there.
     */
    private final Handler tickHandler = new Handler();
    private Runnable seekTick;

    /**
     * Makes this holder the one that plays. It detaches the old view, looks up the holder's
     * playlist window, swaps the listeners, seeks and starts playback, then restarts the tick and
     * wires the seek bar. If the holder's URL was never registered by setMedia, getInt throws, and
     * the catch below only logs it, so nothing starts.
     */
    private void initExoplayer(viewholder hold) {
        try {
            // Clearing the old view first keeps two PlayerViews from rendering the same player at
            // once.
            if (currentPlayerView != null) {
                currentPlayerView.setPlayer(null);
            }
            currentPlayerView = hold.playerView;



            // Same normalization as setMedia, so the lookup key matches the stored one.
            String imgurl = hold.jsn.getString("file");
            if(!imgurl.startsWith("https")){
                imgurl = "https://media.example/"+imgurl;
            }

            AnalyticsListener analyticsListener = new AnalyticsListener() {
                @Override
                public void onPlaybackStateChanged(EventTime eventTime, int state) {
                    // When playback ends, the player pauses and goes back to position 0 of the
                    // same window.
                    if (state == ExoPlayer.STATE_ENDED) {
                        // La vidéo est terminée
                        Log.d("ExoPlayer", "Vidéo terminée !");
                        exoPlayer.pause();
                        exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), 0);
                    }
                }
            };
            Player.Listener listener=new Player.Listener() {

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("ExoPlayer", "Problème avec le codec matériel. Passage au codec logiciel.");



                }
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                    // read_btn works as the paused indicator. It is hidden while the player wants
                    // to play and shown otherwise, and the watch_panel tap handler reads this same
                    // visibility.
                    if (playWhenReady) {
                        Log.d("ExoPlayer", "Le lecteur est prêt à jouer");
                        hold.read_btn.setVisibility(View.GONE);
                    } else {
                        hold.read_btn.setVisibility(View.VISIBLE);

                    }

                }


                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    Player.Listener.super.onIsLoadingChanged(isLoading);
                    if (isLoading) {
                        Log.d("ExoPlayer", "Chargement des données...");

                    } else {
                        Log.d("ExoPlayer", "Données chargées !");
                    }

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                    // A seek or a window change moves the position, so the bar is updated at once
                    // instead of waiting for the next tick.
                    hold.updateSeekBar();
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            Log.d("ExoPlayer", "Chargement des données (buffering)...");
                            // The loader is shown while buffering and hidden at READY. Holders
                            // start with it visible, from their constructor.
                            hold.loader.setVisibility(View.VISIBLE);
                            break;
                        case Player.STATE_READY:
                            // The seek bar works in milliseconds. Its maximum is the current
                            // window's duration, cast to int.
                            hold.bar.setMax((int) exoPlayer.getDuration());

                            Log.d("ExoPlayer", "Le lecteur est prêt à lire.");
                            hold.loader.setVisibility(View.GONE);
                            break;
                        case Player.STATE_ENDED:
                            // La vidéo est terminée, vous pouvez recommencer ici si la boucle n'est pas activée

                            Log.d("ExoPlayer", "La fin");
                            // When playback ends, playWhenReady is set back to true, so playback
                            // is asked to go on. Any exception is ignored.
                            try {
                                exoPlayer.setPlayWhenReady(true);
                            }catch (Exception e){}


                            break;
                    }


                }

                @Override
                public void onIsPlayingChanged(boolean playing) {
                    if (!playing) {
                        if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                            Log.d("ExoPlayer", "Vidéo terminée !");
                        }
                    }
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    Player.Listener.super.onVideoSizeChanged(videoSize);
                    int width = videoSize.width;
                    int height = videoSize.height;

                // Déterminez si la vidéo est horizontale ou verticale en fonction du rapport d'aspect
                    float aspectRatio = (float) width / height;

                    // Video at 480 px tall or less always fits. Above that, width/height between
                    // 1.7 and 1.8 fits, and every other ratio zooms. Examples: 1920x1080 gives
                    // 1.78 and fits; 1080x1920 gives 0.5625 and zooms; 1080x1080 gives 1.0 and
                    // zooms; 640x360 fits by height alone. A height of 0 takes the first branch,
                    // and float division does not throw.
                    if (height <= 480) {
                        // 480p (SD)

                        hold.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    }else{
                        // Déterminez le redimensionnement en fonction du rapport d'aspect
                        if (aspectRatio > 1.7 && aspectRatio < 1.8) {
                            // Vidéo horizontale (rapport d'aspect 16:9)
                            hold.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        }else if (aspectRatio > 0.55 && aspectRatio < 0.57) {
                            // Vidéo verticale (rapport d'aspect 9:16)
                            hold.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        }else{
                            hold.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        }
                    }
                }
            };
            // Without removing the previous listeners, a holder that is no longer active would
            // keep toggling its own read_btn, loader and seek bar.
            if(exoPlayer!=null) {
                if (currentListener != null) {
                    exoPlayer.removeListener(currentListener);
                }
                if (currentAnalyticsListener != null) {
                    exoPlayer.removeAnalyticsListener(currentAnalyticsListener);
                }
            }
            currentListener = listener;
            currentAnalyticsListener = analyticsListener;
            // Window index of this holder's video in the shared playlist. Example: the third
            // distinct URL registered gives 2, so seekTo(2, 0) below starts that video from its
            // beginning.
            int posessi=video_positio.getInt(imgurl);
            exoPlayer.prepare();

            exoPlayer.addListener(listener);
            exoPlayer.addAnalyticsListener(analyticsListener);
            exoPlayer.seekTo(posessi,0);
            // The view gets the player only after the seek, so it shows the chosen window from the
            // start.
            currentPlayerView.setPlayer(exoPlayer);

            exoPlayer.setPlayWhenReady(true);


            Log.d   ("pre","demarer");
            // Removing the old tick first keeps exactly one update loop running, whichever holder
            // was active before.
            if (seekTick != null) {
                tickHandler.removeCallbacks(seekTick);
            }
            // Runs on tickHandler every 1000 ms and reposts itself. It keeps running until the
            // next initExoplayer replaces it or realisewatch removes it. While the user is
            // dragging, the bar is left alone.
            seekTick = new Runnable() {
                @Override
                public void run() {

                    // Mettre à jour la barre de progression uniquement si l'utilisateur ne la manipule pas
                    if (!hold.isSeeking) {
                        hold.updateSeekBar();

                    }
                    tickHandler.postDelayed(this, 1000); // Mettre à jour toutes les secondes
                }
            };
            tickHandler.postDelayed(seekTick, 1000);


            // A user move seeks the shared player to the bar's value in milliseconds within the
            // current window. isSeeking stays true until the touch ends, and the tick skips its
            // updates in the meantime.
            hold.bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        hold.isSeeking = true;
                        exoPlayer.seekTo(progress);
                    }

                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    hold.isSeeking = true;
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    hold.isSeeking = false;

                }
            });

        } catch (Exception e) {
            Log.d("pre","demarer"+e.toString());

        }
    }


    @Override
    public void onViewAttachedToWindow(@NonNull viewholder exoPlayerViewHolder) {
        super.onViewAttachedToWindow(exoPlayerViewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull viewholder exoPlayerViewHolder) {
        super.onViewDetachedFromWindow(exoPlayerViewHolder);
        exoPlayerViewHolder.pauseplayer();
    }
    @Override
    public int getItemViewType(int position) {
            try {
                // Computing the view type also registers the item's video through setMedia, so the
                // playlist order follows the order in which RecyclerView asks for types.
                if(list.get(position).getString("type").equals("vid")){
                    setMedia(list.get(position).getString("file"));
                    return(0);
                }else{
                    return(8);
                }

            } catch (JSONException e) {
                // A post without a "type" string fails here, and the exception is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
    }
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Appends to the list without notifying RecyclerView, so the caller has to call a notify
     * method before the new row can appear.
     */
    public void add(JSONObject profil1){
        list.add(profil1);
    }

    public void setXhrView(setView xhr_view) {
        this.xhr_view = xhr_view;
    }

    /**
     * Inner class, so it uses the adapter's shared players, db, context and isnormal directly.
     * Most of its views are looked up again on every setData call.
     */
    public class viewholder extends RecyclerView.ViewHolder{
        ImageButton ico_play,ico_pause;
        public PlayerView playerView,pr1,pr2;
        View vue;
        private FrameLayout watch_panel;
        ProgressBar loader;
        JSONObject jsn;
        RelativeLayout read_btn;
        /**
         * Set by the seek bar listener and read by the tick, so progress updates do not fight a
         * drag in progress.
         */
        public  boolean isSeeking = false;
        public SeekBar bar;
        return_follow followReturn;
        getAb followApi;
        LinearLayout   action_link,action_music,action_location;

        public viewholder(@NonNull View itemView) {
            super(itemView);

            vue = itemView;
            playerView = itemView.findViewById(R.id.watch_exoplayer);
            pr1 = vue.findViewById(R.id.watch_exoplayer_2);
            pr2 = vue.findViewById(R.id.watch_exoplayer_3);
            loader = vue.findViewById(R.id.progressBar3);
            loader.setVisibility(View.VISIBLE);

            // The last frame stays on screen when the player attached to this view is reset or
            // changed, instead of going blank.
            playerView.setKeepContentOnPlayerReset(true);
            getAbsoluteAdapterPosition();
            followApi = new getAb ();
            followReturn = new return_follow(vue.getContext(),db);

        }
        /**
         * Binds one post to the views. Number fields that do not parse, or missing keys, throw
         * into the outer catch, which logs and skips every later binding. The pos==0 check sits
         * after the catch, so the first item still starts playing.
         */
        public void setData(JSONObject jsn,int pos){
            Log.d("appec","appeler");
            this.jsn=jsn;
            try {

               action_music = (LinearLayout) vue.findViewById(R.id.action_music);
               action_link = (LinearLayout) vue.findViewById(R.id.action_link);
               action_location = (LinearLayout) vue.findViewById(R.id.action_location);
                try{
                    action_music.setVisibility(View.GONE);
                    // The music action shows only when "ismusic" is the string "1", and the link
                    // action shows only when "action" is non-empty. Both are hidden first, so a
                    // reused view does not keep an older post's state.
                    if(jsn.has("ismusic") && jsn.getString("ismusic").equals("1")){

                        action_music.setVisibility(View.VISIBLE);
                    }
                    action_link.setVisibility(View.GONE);
                    if(jsn.has("action") && !jsn.getString("action").equals("")){

                        action_link.setVisibility(View.VISIBLE);
                        action_link.setOnClickListener(v -> {
                            try{
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsn.getString("action")));
                                // FLAG_ACTIVITY_NEW_TASK is added when the adapter's context is
                                // not an Activity, because starting an activity from any other
                                // context needs it.
                                if(!(context instanceof Activity)) {
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                vue.getContext().startActivity(browserIntent);
                            }catch (Exception e){}
                        });
                    }

                    action_location.setVisibility(View.GONE);
                    // The location row shows when "pays" is present, non-empty and not the literal
                    // string "null". The city shows only when the "ville" key exists.
                    if(jsn.has("pays") && !jsn.getString("pays").isEmpty() && !jsn.getString("pays").equals("null")){
                        action_location.setVisibility(View.VISIBLE);
                        TextView ind_pays = vue.findViewById(R.id.ind_pays);
                        TextView ind_ville = vue.findViewById(R.id.ind_ville);
                        ind_pays.setText(jsn.getString("pays"));

                        ind_ville.setVisibility(View.GONE);
                        if(jsn.has("ville")){
                            ind_ville.setVisibility(View.VISIBLE);
                            ind_ville.setText(jsn.getString("ville"));
                        }
                    }
                }catch (Exception e){
                    Log.d("action",e.toString());
                }

                LinearLayout watch_btn_comment = (LinearLayout) vue.findViewById(R.id.watch_btn_comment);
                ImageView watch_btn_btn_comment =(ImageView)vue.findViewById(R.id.watch_btn_btn_comment);
                ImageButton watch_btn_like =(ImageButton)vue.findViewById(R.id.watch_btn_like);
                // Both the comment icon and its container open the same comment view for the
                // post's "key".
                watch_btn_btn_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Log.d("rl","e.toString()");
                            new getCommentData(vue.getContext(),jsn.getString("key"),jsn);

                        } catch (JSONException e) {

                            Log.d("rl", e.toString());
                        }
                    }
                });

                watch_btn_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            new getCommentData(vue.getContext(),jsn.getString("key"),jsn);

                        } catch (JSONException e) {
                            Log.d("rl", e.toString());
                        }
                    }
                });
                read_btn=vue.findViewById(R.id.watch_read_btn);
                ico_play = vue.findViewById(R.id.watch_play_ico);
                ico_pause = vue.findViewById(R.id.watch_pause_ico);
                watch_panel=vue.findViewById(R.id.watch_panel);
                ImageButton watch_option = vue.findViewById(R.id.watch_option);
                bar=vue.findViewById(R.id.seekBar);
                ImageView watch_head_profil = vue.findViewById(R.id.post_head_profil);
                watch_head_profil.setOnClickListener(v1 -> {
                    try {
                        // Before page_watch opens, the shared player is paused and read_btn is
                        // shown, so the overlay matches the paused state when the user comes back.
                        if(isnormal==0){
                            exoPlayer.setPlayWhenReady(false);
                            read_btn.setVisibility(View.VISIBLE);
                            Intent i = new Intent(vue.getContext(), page_watch.class);
                            i.putExtra("ipost",jsn.getString("x_ipost"));
                            vue.getContext().startActivity(i);
                        }
                    } catch (JSONException e) {}
                });
                LinearLayout watch_follow_btn = vue.findViewById(R.id.watch_follow_btn);
                new ImageGen(vue.getContext(),watch_head_profil,jsn.getString("x_profil"),db);
                TextView watch_head_title = vue.findViewById(R.id.post_head_title);
                TextView watch_content = vue.findViewById(R.id.watch_comment);
                TextView watch_like = vue.findViewById(R.id.watch_like);
                TextView watch_incomment = vue.findViewById(R.id.watch_incomment);
                TextView watch_inshare = vue.findViewById(R.id.watch_inshare);
                // Counts come as numeric strings, are parsed to long and shortened by
                // LinkUtils.formatNumber.
                watch_like.setText(LinkUtils.formatNumber(Long.parseLong(jsn.getString("like"))));
                watch_incomment.setText(LinkUtils.formatNumber(Long.parseLong(jsn.getString("incomment"))));
                watch_inshare.setText(LinkUtils.formatNumber(Long.parseLong(jsn.getString("inshare"))));
                TextView watch_vue = vue.findViewById(R.id.watch_vue);
                TextView watch_time = vue.findViewById(R.id.watch_time);

                watch_vue.setText(LinkUtils.formatNumber(Long.parseLong(jsn.getString("vue"))));

                watch_time.setText(GetInfoTime.getRelativeTime(Long.parseLong(jsn.getString("timestamp"))));
                // "isfollow" must be a JSON boolean or a boolean-like string; otherwise getBoolean
                // throws into the outer catch.
                if(jsn.getBoolean("isfollow")){
                    watch_follow_btn.setVisibility(View.GONE);
                }else{
                    watch_follow_btn.setVisibility(View.VISIBLE);
                }
                Button sub_follow_btn = vue.findViewById(R.id.sub_follow_btn);
                ProgressBar l = vue.findViewById(R.id.progressBar5);
                LinearLayout btn_action_follow = vue.findViewById(R.id.btn_action_follow);
                // followReturn is told about the progress bar, the button and the layout before
                // any request, so it can update them when follow_contact answers.
                followReturn.setMarketResponse(l,sub_follow_btn);
                followReturn.setData(jsn.getString("x_ipost"),"0");
                followReturn.setLayout(btn_action_follow);
                sub_follow_btn.setOnClickListener(v -> {


                    l.setVisibility(View.VISIBLE);
                    sub_follow_btn.setVisibility(View.GONE);
                    try {
                        followApi.follow_contact(vue.getContext(),db.getConfig(),followReturn,jsn.getString("x_ipost"),"0");
                    } catch (JSONException e) {}
                });
                ImageView watch_head_badge = vue.findViewById(R.id.post_head_badge);
                // The badge is hidden only when "certifier" is exactly "0". Any other value shows
                // it.
                if(jsn.getString("certifier").equals("0")){
                    watch_head_badge.setVisibility(View.GONE);
                }else{

                    watch_head_badge.setVisibility(View.VISIBLE);
                }
                watch_head_title.setText(jsn.getString("x_name"));
                watch_head_title.setOnClickListener(v1 -> {
                    try {
                        if(isnormal==0){
                            exoPlayer.setPlayWhenReady(false);
                            read_btn.setVisibility(View.VISIBLE);
                            Intent i = new Intent(vue.getContext(), page_watch.class);
                            i.putExtra("ipost",jsn.getString("x_ipost"));
                            vue.getContext().startActivity(i);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
                // Every "/dz" in the caption text is shown as "#".
                watch_content.setText(jsn.getString("commentaire").replace("/dz","#"));
                if(jsn.getString("like_in").equals("true")){
                    watch_btn_like.setColorFilter(Color.BLUE);
                }else{
                    watch_btn_like.setColorFilter(Color.WHITE);
                }
                watch_btn_like.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          try {
                                                              // The like is toggled before the server answers, and
                                                              // the new state is written into jsn. Example: like
                                                              // "5" with like_in "false" becomes "6" and blue; a
                                                              // second tap goes back to "5" and white. A decrement
                                                              // never goes below 0. setLike is sent with the post
                                                              // key in both directions.
                                                              if(jsn.getString("like_in").equals("true")){

                                                                  jsn.put("like_in","false");
                                                                  int likecurrent =  (Integer.parseInt(jsn.getString("like")))-1;
                                                                  if(likecurrent<0){
                                                                      likecurrent=0;
                                                                  }
                                                                  jsn.put("like",String.valueOf(likecurrent));
                                                                  watch_btn_like.setColorFilter(Color.WHITE);
                                                                  watch_like.setText(String.valueOf(likecurrent));
                                                              }else{
                                                                  int likecurrent =  (Integer.parseInt(jsn.getString("like")))+1;
                                                                  Log.d("like ",String.valueOf(likecurrent));
                                                                  watch_like.setText(String.valueOf(likecurrent));
                                                                  jsn.put("like_in","true");
                                                                  jsn.put("like",String.valueOf(likecurrent));
                                                                  watch_btn_like.setColorFilter(Color.BLUE);
                                                              }
                                                              new setLike(vue.getContext(),jsn.getString("key"),db);
                                                          } catch (JSONException e) {
                                                              Log.d("like",e.toString());
                                                          }
                                                      }
                                                  }

                );
                // The current item's source is also appended to exoBuffer's own playlist, with the
                // same URL normalization used elsewhere.
                String imgurl = jsn.getString("file");
                if(!imgurl.startsWith("https")){
                    imgurl = "https://media.example/"+imgurl;
                }
                Uri videoUri = Uri.parse(imgurl);



                MediaSource source = buildMediaSource(videoUri);
                exoBuffer.addMediaSource(source);
                exoBuffer.prepare();

               watch_option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            congigoption();

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

                watch_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // read_btn hidden means playing, so a tap pauses and shows it; otherwise a
                        // tap plays and hides it.
                        if(read_btn.getVisibility()==View.GONE){
                            exoPlayer.pause();
                            read_btn.setVisibility(View.VISIBLE);
                        }else{
                            exoPlayer.play();
                            read_btn.setVisibility(View.GONE);

                        }
                    }
                });
            }catch (Exception e){
                Log.d("fvv",e.toString());
            }
            // Only the item at position 0 starts on bind. Other items start through onDetHolder.
            if(pos==0){
                initExoplayer(this);
            }
        }

        private void congigoption() throws JSONException {

            new getPostOPtion(vue.getContext(),jsn).load();
        }


        /**
         * True only when this holder's position is the first visible item of a
         * LinearLayoutManager. A row that is only partly on screen can therefore count as not
         * visible while the row above it is still showing.
         */
        public boolean isCurrentlyVisible() {
            RecyclerView recyclerView = (RecyclerView) itemView.getParent();
            if (recyclerView != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (getBindingAdapterPosition() == firstVisibleItem) {
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Updates only while this holder is first visible and the shared player is playing, so a
         * holder that is not active never moves its bar.
         */
        private void updateSeekBar() {
            if (isCurrentlyVisible() && exoPlayer != null && exoPlayer.isPlaying()) {
                bar.setProgress((int) exoPlayer.getCurrentPosition());
                int postion = (int) exoPlayer.getCurrentPosition();
                // Between 2990 and 4000 ms of playback, each call reports a view for the post key
                // through xhr_view. Example: 3200 reports, while 2500 and 4100 do not.
                if (postion>2990 && postion<4000) {
                    try{
                        if(xhr_view!=null){
                            xhr_view.setXhrView(jsn.getString("key"));

                        }
                    }catch (Exception e){
                        Log.d("post", e.toString());
                    }
                }

            }

        }

        /**
         * Sets playWhenReady on the shared player, which plays whatever window is current, not
         * necessarily this holder's video.
         */
        public void start(){
            exoPlayer.setPlayWhenReady(true);
            Log.d("ExoPlayer","play");
        }
        public void pauseplayer(){
            Log.d("ExoPlayer","pause");

        }
    }


    @Override
    public long getItemId(int position) {
        JSONObject item = list.get(position);

        try {
            // The id is the hash of the "id" string, or of "fallback_" plus the position when "id"
            // is missing; for example, position 4 gives "fallback_4". RecyclerView uses this only
            // when stable ids are enabled.
            String idVal = item.optString("id",
                    item.optString("id", "fallback_" + position)
            );
            return idVal.hashCode();
        } catch (Exception e) {

        }
        return position;
    }
    /**
     * Starts playback for the given holder, then runs preloadVideo for up to three following items
     * that exist.
     */
    public void onDetHolder(viewholder hold, int position) {
        initExoplayer(hold);
        Log.d("ALLb","allumer");
        try{
            // A missing "file" on any of these items throws, the exception is swallowed, and the
            // remaining items are skipped.
            if((position+1)<list.size()) {

                preloadVideo(context,list.get( position + 1).getString("file"));
                Log.d("exoplayer-x", list.get(position+1).getString("file"));
            }
            if((position+2)<list.size()) {
                preloadVideo(context,list.get(( position + 2)).getString("file"));
                Log.d("exoplayer-x", list.get(position+2).getString("file"));
            }
            if((position+3)<list.size()){

                preloadVideo(context,list.get(( position + 3)).getString("file"));
                Log.d("exoplayer-x", list.get(position+3).getString("file"));
            }


        }catch (Exception e){}
    }
}
