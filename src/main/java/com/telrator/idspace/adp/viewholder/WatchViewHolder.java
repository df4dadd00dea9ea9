/*
 * Binds one video post, given as a JSON object, into a feed row and plays it through a player that
 * every row shares via the video provider. setData stores the JSON, fills the common post fields
 * through GivData, and then setWatch lays out the panel, caption, link card and click handlers.
 * The player is attached only when the panel is tapped or ring_play is called, both of which go
 * through initExoplayer. That method takes the provider's player and listeners away from the
 * previously active row and gives them to this one, seeks to this row's stored index and starts a
 * one-second refresh. The refresh moves the seek bar and countdown and marks the post as viewed
 * near the three-second mark. Afterwards it buffers the next two entries of the provider's file
 * map on two secondary players.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructCaroussel_1;
import com.telrator.idspace.adp.generate.StructDoc;
import com.telrator.idspace.adp.generate.StructEc;
import com.telrator.idspace.adp.generate.StructLink;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.BitmapGen;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.ActuVideoProvider;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchViewHolder extends RecyclerView.ViewHolder {

    GivData givData;
    ImageGen imageGenprf, sh;
    BitmapGen bitmapGen;
    ImageView prf, share_prf, post_like_ico, badge, share_badge;
    CardView info,volume_card;
    RelativeLayout lect_back;
    ImageView player_back,volume;
    TextView page_title, page_time, page_incomment, page_inlike, page_inshare, share_title, share_date,countdownText;

    TextView pays, ville;
    DatabaseManager db;
    StructEc structEc;
    StructDoc structDoc;
    StructLink structLink;
    StructCaroussel_1 structCaroussel;
    LinearLayout action_link;
    JSONObject jsn;
    FrameLayout watch_panel;
    /**
     * Bound to the main looper because the posted refresh runnable touches views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    ImageButton ico_play, ico_pause;
    public RelativeLayout read_btn;
    public ProgressBar loader;
    SeekBar bar;
    /**
     * playerView is the row's visible surface for the shared player; pr1 and pr2 host the two
     * preload players.
     */
    public PlayerView playerView, pr1, pr2;
    /**
     * Set to the resolved URL once initExoplayer has attached that file to the shared player.
     */
    public String file_pointer;
    public WatchListener watchListener;
    WindowManager windowManager;

    Context context;
    View vue;
    return_follow rtn;

    MediaSource mediaSource;
    ActuVideoProvider videoProvider;

    public WatchViewHolder(View vue, Context context, DatabaseManager db, ActuVideoProvider videoProvider) {
        super(vue);

        this.context = context;
        this.db = db;
        this.vue = vue;

        // The view's context must be an Activity, or this cast throws while the holder is being
        // built; its WindowManager supplies the screen width fallback in setWatch.
        this.windowManager = ((Activity) vue.getContext()).getWindowManager();

        rtn = new return_follow(context, db);
        this.givData = new GivData(context, this.vue, db);
        this.videoProvider = videoProvider;

        this.countdownText = this.vue.findViewById(R.id.countdownText);

        this.playerView = this.vue.findViewById(R.id.watch_exoplayer);
        this.pr1 = this.vue.findViewById(R.id.pr1);
        this.pr2 = this.vue.findViewById(R.id.pr2);
        this.volume = this.vue.findViewById(R.id.volume);
        this.info = this.vue.findViewById(R.id.info);
        this.volume_card = this.vue.findViewById(R.id.volume_card);
        this.lect_back = this.vue.findViewById(R.id.lect_back);
        this.player_back = this.vue.findViewById(R.id.cover);
        this.read_btn = this.vue.findViewById(R.id.watch_read_btn);
        this.ico_play = this.vue.findViewById(R.id.watch_play_ico);
        this.ico_pause = this.vue.findViewById(R.id.watch_pause_ico);
        this.loader = this.vue.findViewById(R.id.progressBar3);
        this.watch_panel = this.vue.findViewById(R.id.watch_panel);
        this.bar = this.vue.findViewById(R.id.seekBar);
        this.action_link = this.vue.findViewById(R.id.action_link);

        // Reposts itself every 1000 ms until removed, and skips the bar update while the user
        // drags the seek bar; it is first posted by initExoplayer.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSeeking) {
                    updateSeekBar();
                }
                handler.postDelayed(this, 1000);
            }
        };

    }

    int islect = 0;

    /**
     * Index read from the provider's position map, keyed by resolved file URL. It is used both as
     * the media item index for seekTo and as the base index into file_map for preloading.
     */
    int position = 0;

    /**
     * jsn must be stored before setWatch runs, because the click handlers and initExoplayer later
     * read this.jsn rather than the argument.
     */
    public void setData(JSONObject jsn, int isNormal) {

        this.isNormal = isNormal;

        this.jsn = jsn;

        givData.setDatat(jsn);

        this.setWatch(jsn);
    }

    /**
     * Becomes 1 at the very start of initExoplayer, before anything can fail, so a failed start
     * still counts. Nothing in this class sets it back to 0, so a reused holder relies on the
     * current_file comparison in the panel click.
     */
    public int ini = 0;

    /**
     * Makes this row the owner of the shared player: it detaches the old view, swaps listeners,
     * prepares, seeks, attaches, and then sets playback to the requested state.
     */
    private void initExoplayer(boolean playWhenReady) {

        try {
            ini = 1;

            // Only one PlayerView renders the shared player at a time, so the previous owner's
            // view is detached before this row claims it.
            if(videoProvider.currentPlayerView != null){
                videoProvider.currentPlayerView.setPlayer(null);
            }

            videoProvider.currentPlayerView = playerView;

            // Relative file names get a fixed media host prefix and anything starting with "https"
            // is kept, so the same key is built here, in setWatch and in the panel click.
            String b = jsn.getString("file");
            if (!b.startsWith("https")) {
                b = "https://media.example/" + b;
            }

            String finalBi =b;

            // When playback ends, it pauses and seeks to 0 ms of the current item, so the clip
            // rests on its first frame.
            AnalyticsListener currentVideoAnalyticsListener = new AnalyticsListener() {
                @Override
                public void onPlaybackStateChanged(EventTime eventTime, int state) {
                    if (state == ExoPlayer.STATE_ENDED) {
                        Log.d("ExoPlayer", "Vidéo terminée !");

                        videoProvider.exoPlayer.pause();
                        videoProvider.exoPlayer.seekTo(videoProvider.exoPlayer.getCurrentWindowIndex(), 0);
                    }
                }
            };

            // These listeners are new objects on every call; the provider keeps the last pair
            // so that the next call takes them off the shared player.
            Player.Listener currentVideoPlayerListener = new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException e) {
                    if (e.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                        // Problème avec le codec matériel.
                        Log.e("ExoPlayer", "Problème avec le codec matériel. Passage au codec logiciel.");
                    }
                    switchToSoftwareDecoder();
                    // For error code 1, the shared player is released and replaced by a new, bare
                    // instance. That instance carries none of this row's listeners until the next
                    // initExoplayer call adds them.
                    if (e.errorCode == 1) {
                        try {
                            Log.d("exoplayer-2",jsn.getString("commentaire"));
                        } catch (Exception ee) {

                        }

                        // Libère la ressource exoPlayer
                        if (videoProvider.exoPlayer != null) {
                            videoProvider.exoPlayer.release();
                            videoProvider.exoPlayer = null;
                        }

                        // Crée une nouvelle instance d'ExoPlayer
                        videoProvider.exoPlayer = new ExoPlayer.Builder(itemView.getContext()).build();

                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);

                    // read_btn mirrors playWhenReady: hidden while playback is requested, shown
                    // otherwise. The panel click uses this visibility as its play/pause state.
                    if (playWhenReady) {
                        Log.d("ExoPlayer", "Le lecteur est prêt à jouer");

                        read_btn.setVisibility(View.GONE);

                    } else {
                        read_btn.setVisibility(View.VISIBLE);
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
                    // Seeks and item changes jump the position, so the bar is refreshed at once
                    // instead of waiting up to a second for the next tick.
                    updateSeekBar();
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);

                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            // L'exoplayer est en état d'idle (aucune lecture en cours)
                            break;
                        case Player.STATE_BUFFERING:
                            Log.d("ExoPlayer", "Chargement des données (buffering)...");
                            loader.setVisibility(View.VISIBLE);
                            // L'exoplayer tamponne la lecture de la vidéo.
                            break;
                        case Player.STATE_READY:
                            // The bar's max and progress are both in milliseconds, so a 90-second
                            // clip gives a max of 90000.
                            bar.setMax((int) videoProvider.exoPlayer.getDuration());

                            Log.d("ExoPlayer", "Le lecteur est prêt à lire.");
                            loader.setVisibility(View.GONE);

                            // The poster cover is removed once the player can render, uncovering
                            // the video surface.
                            if (player_back.getVisibility() == View.VISIBLE) {
                                player_back.setVisibility(View.GONE);
                            }

                            break;
                        case Player.STATE_ENDED:
                            // La lecture de la vidéo est terminée.
                            Log.d("ExoPlayer", "La fin");

                            try {
                                // Requests playback again when the item reaches its end.
                                videoProvider.exoPlayer.setPlayWhenReady(true);
                            } catch (Exception e) {

                            }

                            break;
                    }

                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (!isPlaying && videoProvider.exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                        // La vidéo est terminée.
                        Log.d("ExoPlayer", "Vidéo terminée !");
                    }

                    if (isPlaying) {

                        // Playing means buffering is over, which covers the case where STATE_READY
                        // came before the loader was shown.
                        if (loader.getVisibility() == View.VISIBLE) {
                            loader.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onVideoSizeChanged(final VideoSize videoSize) {
                    Player.Listener.super.onVideoSizeChanged(videoSize);

                    int width = videoSize.width;
                    int height = videoSize.height;

                    // Every size change keeps the whole frame inside the view, letterboxed rather
                    // than cropped.
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }

            };

            // Removing the previous row's listeners keeps the shared player from toggling that
            // row's read button, loader and bar after it loses ownership.
            if (videoProvider.exoPlayer != null) {
                // Retire les auditeurs du lecteur partagé
                if (videoProvider.activeListener != null) videoProvider.exoPlayer.removeListener(videoProvider.activeListener);
                if (videoProvider.activeAnalyticsListener != null) videoProvider.exoPlayer.removeAnalyticsListener(videoProvider.activeAnalyticsListener);
            }

            // Index of this file in the provider's map. For example, 3 selects the fourth media
            // item of the shared player.
            position = videoProvider.video_positio.getInt(finalBi);
            videoProvider.current_file = finalBi;

            // Listeners are added after prepare and before the seek and attach, so this row sees
            // the READY state that follows.
            videoProvider.exoPlayer.prepare();
            videoProvider.exoPlayer.addListener(currentVideoPlayerListener);
            videoProvider.exoPlayer.addAnalyticsListener(currentVideoAnalyticsListener);
            videoProvider.activeListener = currentVideoPlayerListener;
            videoProvider.activeAnalyticsListener = currentVideoAnalyticsListener;

            // Seeks to media item index position at 0 ms, so a clip always restarts from its
            // beginning when it is attached again.
            videoProvider.exoPlayer.seekTo(position, 0);

            videoProvider.currentPlayerView.setPlayer(videoProvider.exoPlayer);
            videoProvider.exoPlayer.setPlayWhenReady(playWhenReady);

            file_pointer = finalBi;

            Log.d("whol", String.valueOf(position));

            // Starts the once-a-second seek-bar and countdown refresh, replacing a chain this row
            // already runs.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 1000);

            // Dragging seeks within the current item in milliseconds; isSeeking stays true until
            // the finger lifts, which keeps the refresh from pulling the thumb back.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Mettre à jour la position de la vidéo en fonction de la progression de la SeekBar
                        isSeeking = true;
                        videoProvider.exoPlayer.seekTo(progress);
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
        } catch (Exception e) {
            Log.d("whol", String.valueOf(e));
            return;
        }

        try {

            // Buffers the next two file_map entries after this index. With position 4 and 6
            // entries, only entry 5 is preloaded, because 4 + 2 is not below 6.
            if (position + 1 < videoProvider.file_map.size()) {
                preloadVideo_1(videoProvider.file_map.get(position + 1));
            }

            if (position + 2 < videoProvider.file_map.size()) {
                preloadVideo_2(videoProvider.file_map.get(position + 2));
            }

        } catch (Exception e) {

        }

    }

    /**
     * Fills the row from the JSON in a fixed order: caption, views, volume icon, poster, panel
     * shape, click handlers, and then the link card in a separate try block.
     */
    private void setWatch(JSONObject jsn) {

        TextView post_body_comment = this.vue.findViewById(R.id.post_body_comment);

        // Keeps the last frame on screen when the shared player leaves this view, so the row does
        // not go blank when another row takes over.
        playerView.setKeepContentOnPlayerReset(true);

        try {
            // Hidden first because holders are reused, so a previous post's action link must not
            // carry over.
            action_link.setVisibility(View.GONE);

            if (jsn.has("action") && !jsn.getString("action").equals("")) {
                action_link.setVisibility(View.VISIBLE);
            }

            String b = jsn.getString("file");
            if (!b.startsWith("https")) {
                b = "https://media.example/" + b;
            }

            // Computed at bind time as well, so the index is known before the first play.
            position = videoProvider.video_positio.getInt(b);
            Log.d("whol", String.valueOf(position));

            // The stored text uses "/dz" where "#" is displayed; the same substitution is applied
            // to the colour in sizeof.
            String comment = jsn.getString("commentaire").replace("/dz", "#");
            if (comment.isEmpty()) {
                post_body_comment.setVisibility(View.GONE);
            } else {
                post_body_comment.setVisibility(View.VISIBLE);
                post_body_comment.setText(comment);
            }

            ((TextView) this.vue.findViewById(R.id.watch_vue)).setText(LinkUtils.formatNumber(Long.parseLong((jsn.getString("vue")))));

            // Volume lives on the provider and is shared by all rows; only exactly 0.0 counts as
            // muted.
            if(videoProvider.volume == 0.0F){
                volume.setImageDrawable(context.getDrawable(R.drawable.volume_mute));
            }else{
                volume.setImageDrawable(context.getDrawable(R.drawable.volume_up));
            }

            if (this.player_back != null) {

                if (jsn.has("poster")) {

                    // The poster load is started off the UI thread; a JSON failure there is
                    // dropped.
                    new Thread(() -> {
                        try {
                            new ImageGen(vue.getContext(), player_back, jsn.getString("poster"), db);
                        } catch (JSONException ex) {
                        }
                    }).start();

                }

            }

            // A reused row starts again from the layout's 16:9 black panel.
            ConstraintLayout.LayoutParams panelParams = (ConstraintLayout.LayoutParams) watch_panel.getLayoutParams();
            panelParams.dimensionRatio = "16:9";
            watch_panel.setLayoutParams(panelParams);
            watch_panel.setBackgroundResource(R.color.black);
            playerView.setBackground(null);
            player_back.setBackground(null);

            // sizeof is a JSON string holding width and height, plus optional duration and color.
            if (jsn.has("sizeof")) {
                if (!jsn.getString("sizeof").isEmpty()) {
                    Log.d("imgratio", jsn.getString("sizeof"));
                    try {
                        JSONObject jj = new JSONObject(jsn.getString("sizeof"));

                        if(jj.has("duration")){
                            // Shows the full duration before playback; once playing, the refresh
                            // shows the time remaining instead.
                            struct_time(jj.getLong("duration"));
                        }

                        Log.d("imgratio", jj.toString());
                        float img_ratio = (float) jj.getInt("width") / (float) jj.getInt("height");
                        int screenWidth;

                        if (this.lect_back.getWidth() > 0) {
                            screenWidth = this.lect_back.getWidth();
                        } else {

                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                            screenWidth = displayMetrics.widthPixels;

                        }
                        // Portrait clips no narrower than 1:2 get a square panel. For example,
                        // 720x1280 has a ratio of 0.5625, so it becomes 1:1, while 540x1280 (0.42)
                        // and exactly 640x1280 (0.5) keep 16:9.
                        if (jj.getInt("width") < jj.getInt("height") && img_ratio > 0.5f) {

                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) watch_panel.getLayoutParams();
                            layoutParams.dimensionRatio = "1:1";
                            watch_panel.setLayoutParams(layoutParams);


                            if(jj.has("color")) {
                                // Fills the letterbox bars with the clip's colour on all three
                                // layers. An unparseable colour makes Color.parseColor throw,
                                // which leaves the square shape but the black background.
                                watch_panel.setBackgroundColor(Color.parseColor(jj.getString("color").replace("/dz", "#")));
                                playerView.setBackgroundColor(Color.parseColor(jj.getString("color").replace("/dz", "#")));
                                player_back.setBackgroundColor(Color.parseColor(jj.getString("color").replace("/dz", "#")));

                            }

                        }

                    } catch (Exception ex) {
                        Log.d("imgratio", ex.toString());
                    }
                }
            }

            // Toggles the provider's volume between 0 and 1, which affects whichever row is
            // playing, and updates this row's icon to match.
            volume_card.setOnClickListener(view -> {
                if(videoProvider.volume == 0.0F){
                    videoProvider.setVolume(1.0f);
                    volume.setImageDrawable(context.getDrawable(R.drawable.volume_up));
                }else{
                    videoProvider.setVolume(0.0f);
                    volume.setImageDrawable(context.getDrawable(R.drawable.volume_mute));
                }

            });

            // Tapping the info card shows or hides the seek bar.
            info.setOnClickListener(view -> {
                if(bar.getVisibility() == View.GONE){
                    bar.setVisibility(View.VISIBLE);
                }else{
                    bar.setVisibility(View.GONE);
                }
            });

            // The read button's visibility is the play/pause state. If it is hidden, the tap
            // pauses; otherwise the tap makes sure this row owns the player and then plays.
            watch_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    player_back.setVisibility(View.GONE);

                    // Vérifie si le bouton de lecture est masqué
                    if (read_btn.getVisibility() == View.GONE) {
                        // L'exoplayer est en pause
                        videoProvider.exoPlayer.setPlayWhenReady(false);

                        read_btn.setVisibility(View.VISIBLE);
                    } else {

                        // Vérifie si l'exoplayer est préparé et charge la vidéo si nécessaire
                        if (ini == 0) {
                            Log.d("exoplayer-2", "exec");
                            loader.setVisibility(View.VISIBLE);
                            initExoplayer(true);
                        }

                        try {

                            String b = jsn.getString("file");
                            if (!b.startsWith("https")) {
                                b = "https://media.example/" + b;
                            }

                            // Another row may own the player. After a successful first-tap init,
                            // current_file already equals b, so the player is not attached twice.
                            if (!videoProvider.current_file.equals(b)) {
                                Log.d("exoplayer-2", "exec3");
                                Log.d("exoplayer-2", "exec3" + position);
                                Log.d("exoplayer-2", "exec3" + videoProvider.exoPlayer.getCurrentPosition());

                                loader.setVisibility(View.VISIBLE);
                                initExoplayer(true);
                            }

                        } catch (JSONException ex) {

                        }

                                // L'exoplayer est en lecture
                                loader.setVisibility(View.VISIBLE);
                                Log.d("exoplayer-3", "exec3");

                        // Playback is requested whether or not the attach above ran; the loader
                        // stays visible until STATE_READY or playing hides it.
                        videoProvider.exoPlayer.setPlayWhenReady(true);

                        read_btn.setVisibility(View.GONE);
                    }
                }
            });

            // Fires only when the whole bind above succeeded; any earlier exception skips it.
            if (this.watchListener != null) {
                watchListener.onLoadFinish();
            }

        } catch (Exception ex) {
            Log.d("whold", ex.toString());
        }

        try {
            // The previous post's link card is dropped first.
            this.vue.findViewById(R.id.link_frame).setVisibility(View.GONE);
            this.vue.findViewById(R.id.link_cover_card).setVisibility(View.GONE);
            // link_data is a JSON string with url, plus optional title and cover; without a
            // non-empty url the card stays hidden.
            if (jsn.has("link_data")) {
                if (!jsn.getString("link_data").isEmpty()) {

                    Log.d("imj-ex", jsn.getString("link_data"));

                    JSONObject linkData = new JSONObject(jsn.getString("link_data"));

                    if (linkData.has("url") && !linkData.getString("url").isEmpty()) {

                            boolean is_draw = false;

                            this.vue.findViewById(R.id.link_frame).setVisibility(View.VISIBLE);

                            // Without a title, the top line falls back to the url's domain.
                            if (linkData.has("title") && !linkData.optString("title").isEmpty()) {
                                is_draw = true;
                                ((TextView) vue.findViewById(R.id.link_top)).setText(linkData.optString("title"));
                            } else {
                                ((TextView) vue.findViewById(R.id.link_top)).setText(LinkUtils.getFullDomain(linkData.optString("url")));
                            }

                            if (linkData.has("url") && !linkData.optString("url").isEmpty()) {
                                is_draw = true;
                                ((TextView) vue.findViewById(R.id.link_bottom)).setText(LinkUtils.getFullDomain(linkData.optString("url")));
                            }

                            if (linkData.has("cover")) {
                                if (!linkData.getString("cover").isEmpty()) {
                                    // A cover is shown only when its value starts with "http".
                                    if (linkData.getString("cover").startsWith("http")) {
                                        is_draw = true;
                                        this.vue.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                        ImageGen imgG = new ImageGen(vue.getContext(), ((ImageView) vue.findViewById(R.id.link_cover)), linkData.getString("cover"), db);
                                    }
                                }
                            }

                            this.vue.findViewById(R.id.action_btn).setOnClickListener(view -> {

                                try {
                                    String url = linkData.getString("url").trim();

                                    // Ajouter "https://" si l'URL ne contient pas déjà un préfixe de schéma (http:// ou https://)
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "https://" + url;
                                    }

                                    // Utiliser Uri.parse() pour créer une Uri valide
                                    Uri uri = Uri.parse(url);

                                    // Créer l'Intent pour ouvrir le navigateur
                                    Intent intenta = new Intent(Intent.ACTION_VIEW, uri);

                                    // Ajouter le flag NEW_TASK
                                    intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Démarrer l'activité
                                    vue.getContext().startActivity(intenta);
                                } catch (Exception e) {
                                    Toast.makeText(vue.getContext(), vue.getContext().getString(R.string.imp00), Toast.LENGTH_SHORT).show();
                                }
                            });

                            if (!is_draw) {
                                this.vue.findViewById(R.id.link_frame).setVisibility(View.GONE);
                            }

                    } else {
                        this.vue.findViewById(R.id.link_frame).setVisibility(View.GONE);
                    }

                }
            }
        } catch (Exception ex) {
            Log.d("imj-ex-w", ex.toString());
        }

    }

    /**
     * Prepares and attaches the shared player paused, and only if this holder has never run
     * initExoplayer.
     */
    public void ring_play() {
        if (ini == 0) {
            initExoplayer(false);
        }

    }

    private Runnable updateRunnable;
    boolean isSeeking = false;

    // Mise à jour de la barre de lecture
    private void updateSeekBar() {
        // Updates only while the player is actually playing on this row. When paused, or showing
        // another row, the bar and countdown stay frozen.
        if (videoProvider.exoPlayer != null && videoProvider.currentPlayerView == playerView && videoProvider.exoPlayer.isPlaying()) {
            // Progress and duration are both in milliseconds, matching the max set at STATE_READY.
            bar.setProgress((int) videoProvider.exoPlayer.getCurrentPosition());

            int e = (int)videoProvider.exoPlayer.getCurrentPosition();

            // The countdown shows the time left. For example, 65000 - 5000 ms is shown as "01:00".
            struct_time(videoProvider.exoPlayer.getDuration() - e);

            // A window of about one second just after the 3 s mark, so one of the one-second ticks
            // usually falls inside it; setView's key check stops repeat reports. For example, a
            // tick at 3200 ms triggers it.
            if (e > 2990 && e < 4000) {
                setView();
            }

        }
    }

    /**
     * Formats milliseconds as mm:ss, adding hours only when needed. For example, 65000 gives
     * "01:05" and 3725000 gives "01:02:05".
     */
    private void struct_time(long e) {

        long seconds = e / 1000 % 60;
        long minutes = e / (60 * 1000) % 60;
        long hours = e / (60 * 60 * 1000);

        String str;
        if (hours > 0) {
            str = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            str = String.format("%02d:%02d", minutes, seconds);
        }

        countdownText.setText(str); // Mettre à jour l'affichage de la durée formatée

    }

    /**
     * Reports one view for the post's key unless the application object already lists that key.
     * The key is added right after the request is queued, whatever its outcome, so a failed
     * request is not resent while the key stays listed.
     */
    private void setView() {
        try {
            if (!((All) context.getApplicationContext()).getWatch_key(jsn.getString("key"))) {

                JSONObject json_data = new JSONObject();
                try {
                    json_data.put("ckey", jsn.getString("key"));
                } catch (Exception e) {

                }

                xHttp.getContent(this.context, "https://media.example/data/actu/api//set/setwatchview.php", db.getConfig(), json_data, new sReq.xhr() {
                    @Override
                    public void onresponse(String response) {

                    }

                    @Override
                    public void onerror(VolleyError error) {

                    }

                    @Override
                    public void out() {

                    }
                });

                ((All) context.getApplicationContext()).AddWatch_key(jsn.getString("key"));

                Log.d("lancer", "setView");
            }
        } catch (Exception e) {
            Log.d("post", e.toString());
        }
    }

    /**
     * Called when setWatch has finished binding without an exception; the caller assigns the
     * public watchListener field.
     */
    public interface WatchListener {
        void onLoadFinish();
    }

    /**
     * Resumes the shared player whatever row currently owns it.
     */
    public void start() {

        videoProvider.exoPlayer.setPlayWhenReady(true);
        Log.d("ExoPlayer", "play");

    }

    /**
     * Attaches the first buffer player to pr1 and prepares the given URL paused, so its data
     * starts loading before the user scrolls to it.
     */
    public void preloadVideo_1(String videoUrl) {
        pr1.setPlayer(videoProvider.exoBuffer);
        Uri videoUri = Uri.parse(videoUrl);
        MediaSource videoSource = videoProvider.buildMediaSource(videoUri);
        videoProvider.exoBuffer.prepare(videoSource);
        videoProvider.exoBuffer.setPlayWhenReady(false);

    }

    /**
     * Same as preloadVideo_1, but for the second entry ahead, using the second buffer player and
     * pr2.
     */
    public void preloadVideo_2(String videoUrl) {
        pr2.setPlayer(videoProvider.exoBuffer2);
        Uri videoUri = Uri.parse(videoUrl);
        MediaSource videoSource = videoProvider.buildMediaSource(videoUri);
        videoProvider.exoBuffer2.prepare(videoSource);
        videoProvider.exoBuffer2.setPlayWhenReady(false);
    }

    /**
     * Pauses the shared player; any failure, such as no player instance, is only logged.
     */
    public void pauseplayer() {
        try {
            videoProvider.exoPlayer.setPlayWhenReady(false);
            Log.d("ExoPlayer", "pause");
        } catch (Exception e) {
            Log.d("ExoPlayer", e.toString());
        }
    }

    int isNormal = 0;

    private void switchToSoftwareDecoder() {

    }

}
