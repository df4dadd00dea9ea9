/*
 * Shows one status entry, picked by index from the session's statut_data list, using header,
 * comment and button views that belong to the surrounding panel and are reached through
 * AppSession.Pointer(). onCreate resolves the entry, onCreateView inflates the layout and calls
 * setData to choose a text, image or video presentation, and a view-lifecycle resume hook calls
 * find_video to bind the shared ExoPlayer held by StatutVideoProvider. Each onResume rewrites the
 * shared header and rebinds the shared buttons to this entry, while onPause and onDestroyView
 * detach the player and its listener through close_video. Because the player and header views are
 * shared, the fragment that resumed last controls them.
 */
package com.telrator.idspace.frag.log;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.android.volley.VolleyError;
import com.github.chrisbanes.photoview.PhotoView;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.StatutVideoProvider;
import com.telrator.idspace.moteur.TextLinkifier;
import com.telrator.idspace.page.page;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until onCreate runs there is no entry data; vuex, time and comment_block end up pointing at
 * session-owned views that every instance writes into, while the other view fields point into this
 * fragment's own layout.
 */
public class StatutPanelFrag extends Fragment {

    private static final String ARG_TITRE = "titre";
    public DatabaseManager db;
    public View vue;
    TextView vuex;
    TextView time;
    TextView comment_block;
    String iswatch="";
    PlayerView videoview;
    MediaSource source;
    ProgressBar loader;
    ImageView controls;
    Button btn;
    Context context;
    RelativeLayout controls_panel;
    /**
     * Index into the session's statut_data list, parsed from the titre argument; it also picks
     * which child of statut_button is recolored on resume and pause.
     */
    int position;
    JSONObject jsn;
    JSONObject data;
    /**
     * The listener this fragment last added to the shared player, kept so find_video can replace
     * it and close_video can remove it, leaving at most one listener from this fragment on the
     * player.
     */
    private Player.Listener playerListener;
    private String titre;

    /**
     * The framework recreates fragments through this empty constructor, so the entry index has to
     * travel in the arguments bundle set by newInstance.
     */
    public StatutPanelFrag() {

    }


    /**
     * The index is passed as a string, e.g. "2" for the third entry, and parsed back into position
     * in onCreate.
     */
    public static StatutPanelFrag newInstance(String titre) {
        StatutPanelFrag fragment = new StatutPanelFrag();
        Bundle args = new Bundle();
        args.putString(ARG_TITRE, titre);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            titre = getArguments().getString(ARG_TITRE);
            // titre must be a decimal integer string; any other text makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            position = Integer.parseInt(titre);
            // An index past the end of the list throws JSONException and data falls back to an
            // empty object, so later has() checks are false and getString calls throw into their
            // own catch blocks.
            try {
                data = AppSession.getInstance(context).statut_data.getJSONObject(position);
            } catch (JSONException e) {
                data = new JSONObject();


            }

            // These header views are shared with the other status fragments, so each instance
            // overwrites them with its own entry when it resumes.
            vuex = AppSession.Pointer().statut_vuex;
            time = AppSession.Pointer().statut_time;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vue = inflater.inflate(R.layout.fragment_statut_panel, container, false);
        db = ((All) getActivity().getApplication()).getDb();
        context = vue.getContext();
        videoview = vue.findViewById(R.id.videoview);
        loader = vue.findViewById(R.id.progressBar18);
        controls_panel = vue.findViewById(R.id.led_controls);
        controls = vue.findViewById(R.id.playbtn);
        comment_block = AppSession.Pointer().statut_comment_block;

        // Bound to the view lifecycle, this observer runs find_video on every resume of the view
        // and stops once the view is destroyed, so the video source is rebuilt each time the page
        // comes back.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                Log.d("fragss", "detsx");
                find_video();
            }
        });
        // setData uses videoview, controls and comment_block, so it must run after the lookups
        // above.
        setData(vue, data);

        return vue;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("frags", "det");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("statut-start", "start" + position);


    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // On a fresh instance position is still 0 here, because onCreate has not yet parsed the
        // argument.
        Log.d("statut-attach", "attach" + position);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("frag", "h");

    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared player is detached first so a paused page stops playing before another page
        // binds the player.
        close_video();
        Log.d("frag3", "h");
        Log.d("statut-pos", String.valueOf(position));
        Log.d("statut-pos", String.valueOf(AppSession.Pointer().statut_frag));
        Log.d("statut-pos", String.valueOf(AppSession.Pointer().statut_frag_next));
        try {
            // The bound check skips the repaint when position has no matching child in the button
            // strip, e.g. position 4 with three children.
            if (position >= 0 && position < AppSession.Pointer().statut_button.getChildCount()) {
                View view = AppSession.Pointer().statut_button.getChildAt(position);

                if (view instanceof Button) {
                    Button button = (Button) view;

                    // White undoes the green marker painted in onResume, so the highlighted button
                    // follows the entry on screen.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.WHITE); // Définir la couleur de fond
                    shape.setCornerRadius(20); // Définir le rayon des coins (en pixels)

                    button.setBackground(shape);
                } else {
                    Log.d("DEBUG", "Ce n'est pas un bouton !");
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // close_video still uses videoview, so it has to run before the field is cleared.
        close_video();
        videoview = null;
    }

    /**
     * Only video entries touch the player; other types return early and an entry with no "type"
     * key does nothing. Any exception, such as a null videoview, is swallowed so pausing or
     * destroying the view cannot fail here.
     */
    private void close_video() {

        try {
            if (data.has("type")) {
                if (!data.getString("type").equals("video")) {

                    return;
                } else {
                    // Unbinding the view before pausing stops the shared player from drawing into
                    // this page once another page takes it over.
                    videoview.setPlayer(null);
                    StatutVideoProvider.getInstance(context).exoPlayer.setPlayWhenReady(false);
                    StatutVideoProvider.getInstance(context).exoPlayer.pause();
                    if (playerListener != null) {
                        StatutVideoProvider.getInstance(context).exoPlayer.removeListener(playerListener);
                    }

                }


            }
        } catch (Exception e) {

        }
    }

    /**
     * Toggles the shared player: pausing shows the play icon overlay, playing swaps in the pause
     * icon and hides the overlay, so the overlay is only visible while paused.
     */
    private void init_controls() {
        Log.d("eex", "click");
        if (StatutVideoProvider.getInstance(context).exoPlayer.isPlaying()) {
            StatutVideoProvider.getInstance(context).exoPlayer.pause();
            controls.setImageDrawable(context.getDrawable(R.drawable.play_circle));
            controls.setVisibility(View.VISIBLE);
        } else {
            StatutVideoProvider.getInstance(context).exoPlayer.play();
            controls.setImageDrawable(context.getDrawable(R.drawable.pause_circle));
            controls.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("frag2", "h");
        try {
            // A missing "parent" key throws here, which also skips the time text and the button
            // repaint below because they share this try block.
            if(data.getBoolean("parent")){
                vuex.setText(data.getString("invue"));

            }
            // The long "timestamp" is turned into relative text by GetInfoTime.
            time.setText(GetInfoTime.getRelativeTime(data.getLong("timestamp")));
            if (position >= 0 && position < AppSession.Pointer().statut_button.getChildCount()) {
                View view = AppSession.Pointer().statut_button.getChildAt(position);

                if (view instanceof Button) {
                    Button button = (Button) view;

                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.GREEN); // Définir la couleur de fond
                    shape.setCornerRadius(20); // Définir le rayon des coins (en pixels)

                    button.setBackground(shape);
                } else {
                    Log.d("DEBUG", "Ce n'est pas un bouton !");
                }
            }
        } catch (Exception e) {
            Log.d("ret", e.toString());
        }
        try {

            // The shared block may still hold the previous entry's comment, so it is cleared
            // before this entry's comment is applied.
            comment_block.setText("");


            // A missing "commentaire" or "type" key throws here and skips the visibility rules
            // below, leaving the scroll panel as it was.
            AppSession.Pointer().adpStatutData.onCommentChange(data.getString("commentaire"), data.getString("type"), context, vue.findViewById(R.id.text_parent), position);

            // The comment panel is shown, then hidden again for text entries, entries without
            // "type", and image or video entries without a comment.
            AppSession.Pointer().statut_comment_scroll.setVisibility(View.VISIBLE);
            if (data.has("type")) {
                if (!data.getString("type").equals("video")) {

                    if (data.getString("type").equals("img")) {
                        if (!data.has("commentaire") || data.getString("commentaire").isEmpty()) {
                            AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);
                        }

                    } else {
                        AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);
                    }

                } else {
                    if (!data.has("commentaire") || data.getString("commentaire").isEmpty()) {
                        AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);
                    }
                }
            } else {
                AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);

            }


        } catch (Exception e) {
            Log.d("ret2", e.toString());
        }
        // The shared send button is rebound on every resume so it opens the comments of the entry
        // now on screen.
        AppSession.Pointer().statut_send.setOnClickListener((v) -> {
            load_comment();
        });
        try {


            // "incomment" must be a number held as a string, e.g. "1200" is parsed to 1200,
            // formatted by LinkUtils and followed by the localized word for comments; a missing or
            // non-numeric value throws, and the listeners below are then not rebound by this
            // fragment.
            AppSession.Pointer().statut_comment_edittext.setText(LinkUtils.formatNumber(Long.parseLong(data.getString("incomment"))) + " " + getString(R.string.commentaires));
            AppSession.Pointer().statut_comment_edittext.setOnClickListener((v) -> {
                load_comment();
            });
            // The options button opens the delete confirmation only for entries carrying a "ckey",
            // the value deleteStatut sends to the server.
            AppSession.Pointer().statut_option.setOnClickListener((v) -> {
                if (data.has("ckey")) {
                    try {

                        deleteStatut();

                    } catch (Exception e) {
                    }

                }
            });
            // The back button closes the panel activity held in the session, when one is set.
            AppSession.Pointer().statut_head_back.setOnClickListener((v) -> {
                if (AppSession.Pointer().statutPanel != null) {
                    AppSession.Pointer().statutPanel.finish();
                }
            });
            // Opens the page activity with the entry's "ipost" value passed as the extra of the
            // same name.
            AppSession.Pointer().statut_profil.setOnClickListener((v) -> {

                if (data.has("ipost")) {
                    try {
                        Intent intent = new Intent(context, page.class);
                        intent.putExtra("ipost", data.getString("ipost"));

                        context.startActivity(intent);

                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Runs only when the entry has a "key", yet builds the comment loader from "ckey"; a missing
     * "ckey" throws JSONException and nothing is shown. Both flags are set on the object after its
     * constructor has already run.
     */
    private void load_comment() {
        if (data.has("key")) {
            try {


                com.telrator.idspace.log.getCommentData data_builder = new getCommentData(context, data.getString("ckey"));
                data_builder.istagable = 1;
                data_builder.isresondable = 1;
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Rebuilds playback for a video entry: the shared player is emptied, paused and bound to this
     * view, then given this entry's source and told to start once ready. Non-video entries and
     * entries without "type" return before any player call.
     */
    private void find_video() {
        try {
            if (data.has("type")) {
                if (!data.getString("type").equals("video")) {
                    return;
                } else {
                    try {

                        StatutVideoProvider.getInstance(context).exoPlayer.clearMediaItems();
                        StatutVideoProvider.getInstance(context).exoPlayer.pause();
                        videoview.setPlayer(StatutVideoProvider.getInstance(context).exoPlayer);
                    } catch (Exception e) {
                    }

                }

            } else {
                return;
            }
            String path = null;
            try {
                // A "lien" not starting with "https" is treated as relative and prefixed with the
                // fixed content host, e.g. "v/a.mp4" becomes that host followed by "v/a.mp4"; a
                // missing key leaves path null.
                String urlFile = data.getString("lien");
                path = urlFile;
                if (!data.getString("lien").startsWith("https")) {
                    path = "https://content.example/" + path;
                }
            } catch (JSONException e) {
            }


            // addMediaSource appends to the player's playlist, which is why clearMediaItems ran
            // above; without it each resume would queue another copy of the video.
            source = StatutVideoProvider.getInstance(context).buildMediaSource(Uri.parse(path));
            videoview.setPlayer(StatutVideoProvider.getInstance(context).exoPlayer);
            StatutVideoProvider.getInstance(context).exoPlayer.addMediaSource(source);
            StatutVideoProvider.getInstance(context).exoPlayer.prepare();
            StatutVideoProvider.getInstance(context).exoPlayer.setPlayWhenReady(true);


            // A new listener is built on every call and captures this fragment's loader and
            // controls views.
            Player.Listener listener = new Player.Listener() {

                @Override
                public void onPositionDiscontinuity(int reason) {


                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                        Log.e("ExoPlayer", "Problème avec le codec matériel. Passage au codec logiciel.");


                    }
                    // For errorCode 1 the shared player is released and replaced with a new one
                    // built from this context; the new player has no source, listener or view
                    // binding until find_video runs again.
                    if (error.errorCode == 1) {
                        // Code à exécuter lorsqu'une erreur est détectée
                        if (StatutVideoProvider.getInstance(context).exoPlayer != null) {
                            StatutVideoProvider.getInstance(context).exoPlayer.release();
                            StatutVideoProvider.getInstance(context).exoPlayer = null;
                        }
                        StatutVideoProvider.getInstance(context).exoPlayer = new ExoPlayer.Builder(context).build();

                    }

                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                    try {

                        // The overlay follows playWhenReady, so pauses coming from init_controls
                        // or close_video show the play icon again.
                        if (playWhenReady) {
                            Log.d("ExoPlayer", "Le lecteur est prêt à jouer");
                            controls.setVisibility(View.GONE);
                        } else {
                            controls.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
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
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    // READY hides both spinner and overlay, BUFFERING shows the spinner, and ENDED
                    // seeks to the start and resumes, so a video loops until the page pauses;
                    // other states are ignored.
                    switch (state) {

                        case Player.STATE_READY:
                            Log.d("ExoPlayer", "Le lecteur est prêt à lire.");

                            loader.setVisibility(View.GONE);
                            controls.setVisibility(View.GONE);
                            break;
                        case Player.STATE_BUFFERING:
                            Log.d("ExoPlayer", "Chargement des données (buffering)...");
                            loader.setVisibility(View.VISIBLE);

                            break;
                        case Player.STATE_ENDED:
                            Log.d("ExoPlayer", "La fin");
                            try {

                                StatutVideoProvider.getInstance(context).exoPlayer.seekTo(0);
                                StatutVideoProvider.getInstance(context).exoPlayer.setPlayWhenReady(true);


                            } catch (Exception e) {

                            }


                            break;
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                    if (!isPlaying) {
                        // Vérifiez si la vidéo s'est terminée
                        if (StatutVideoProvider.getInstance(context).exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                            Log.d("ExoPlayer", "Vidéo terminée !");
                        }
                    }
                }


            };
            // The previous listener from this fragment is removed before the new one is added, so
            // repeated resumes do not stack listeners on the shared player.
            if (StatutVideoProvider.getInstance(context).exoPlayer != null) {
                if (playerListener != null) {
                    StatutVideoProvider.getInstance(context).exoPlayer.removeListener(playerListener);
                }
                playerListener = listener;
                StatutVideoProvider.getInstance(context).exoPlayer.addListener(listener);
            }
        } catch (JSONException e) {
            Log.d("ret", e.toString());
        }
    }

    /**
     * Picks one of three layouts: a missing or empty "color" marks a media entry, shown as video
     * when "type" is "video" and as an image otherwise, while any other color value marks a text
     * entry. It also fills the shared header and binds the shared buttons, so the page is complete
     * before its first resume.
     */
    public void setData(View v, JSONObject js_data) {
        RelativeLayout type_text = v.findViewById(R.id.statut_type_text);
        LinearLayout type_img = v.findViewById(R.id.statut_type_img);
        LinearLayout type_video = v.findViewById(R.id.statut_type_video);
        TextView text = (TextView) v.findViewById(R.id.statut_lot_text);
        PhotoView cont_img = (PhotoView) v.findViewById(R.id.statut_cont_img);

        // Keeping content on reset holds the last frame on screen while find_video clears and
        // prepares the player again.
        videoview.setKeepContentOnPlayerReset(true);

        // The shared block is cleared so a text or video entry does not show a comment left by the
        // previous page.
        comment_block.setText("");
        try {
            if(js_data.getBoolean("parent")){
                vuex.setText(js_data.getString("invue"));

            }
            time.setText(GetInfoTime.getRelativeTime(js_data.getLong("timestamp")));
            if (!js_data.has("color") || js_data.getString("color").equals("")) {
                type_text.setVisibility(View.GONE);
                type_img.setVisibility(View.VISIBLE);
                type_video.setVisibility(View.GONE);
                // "lien" is read before the type check, so a media entry without it throws and
                // skips the rest of this block.
                String path = js_data.getString("lien");
                if (!js_data.getString("lien").startsWith("https")) {
                    path = "https://content.example/" + path;
                }

                if (js_data.has("type") && js_data.getString("type").equals("video")) {

                    if (!js_data.has("commentaire") || js_data.getString("commentaire").isEmpty()) {

                    }
                    // Video entries show the video layout and send taps on both the icon and its
                    // panel to init_controls; the player itself is bound later by find_video.
                    type_img.setVisibility(View.GONE);
                    type_video.setVisibility(View.VISIBLE);
                    controls.setOnClickListener(v1 -> init_controls());
                    controls_panel.setOnClickListener(v1 -> init_controls());

                    iswatch = "video";

                } else {
                    if (!js_data.has("commentaire") || js_data.getString("commentaire").isEmpty()) {
                    } else {
                        // Image entries put their linkified comment into the shared comment block;
                        // a missing or empty comment leaves the block cleared.
                        new TextLinkifier(comment_block, js_data.getString("commentaire"), Color.parseColor("#1469EC"));
                    }
                    new ImageGen(v.getContext(), cont_img, path, db);

                }

                // getString throws when "commentaire" or "type" is missing, which skips the line
                // that shows the comment scroll.
                AppSession.Pointer().adpStatutData.onCommentChange(js_data.getString("commentaire"), js_data.getString("type"), context, v.findViewById(R.id.text_parent), position);
                AppSession.Pointer().statut_comment_scroll.setVisibility(View.VISIBLE);

            } else {
                type_text.setVisibility(View.VISIBLE);
                type_img.setVisibility(View.GONE);
                type_video.setVisibility(View.GONE);
                // Text entries show their comment inside the page, so the shared comment scroll is
                // hidden.
                AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);

                // A "color" value starting with "http" is a background image address rather than a
                // color, and the text is shown over that image.
                if (js_data.has("color") && js_data.getString("color").startsWith("http")) {
                    Log.d("text-s", "st");
                    // couleur remplacée par une image de fond
                    ImageView text_back = v.findViewById(R.id.image_text_back);
                    text_back.setVisibility(View.VISIBLE);
                    String back_path = js_data.getString("color").replace("/dz", "#");
                    new ImageGen(v.getContext(), text_back, back_path, db);
                    text.setText(js_data.getString("commentaire"));
                    new TextLinkifier(text, js_data.getString("commentaire"), Color.parseColor("#1469EC"));
                } else {
                    Log.d("text-s", js_data.getString("commentaire"));
                    try {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setShape(GradientDrawable.RECTANGLE);
                        // A color stored as "/dzFF3366" becomes "#FF3366" for Color.parseColor; an
                        // unparseable value throws, is logged and leaves the default background,
                        // while the text below is still set.
                        shape.setColor(Color.parseColor(js_data.getString("color").replace("/dz", "#")));
                        type_text.setBackgroundColor(Color.parseColor(js_data.getString("color").replace("/dz", "#")));
                        type_text.setBackground(shape);
                    } catch (Exception e) {
                        Log.d("text-s", e.toString());
                    }
                    text.setText(js_data.getString("commentaire"));
                    new TextLinkifier(text, js_data.getString("commentaire"), Color.parseColor("#1469EC"));
                }

            }


        } catch (Exception e) {
            Log.d("rl", e.toString());
        }
        // These lambdas capture js_data, whereas the ones bound in onResume read the data field;
        // called from onCreateView both refer to the same object.
        AppSession.Pointer().statut_send.setOnClickListener((v1) -> {
            if (js_data.has("key")) {
                try {

                    com.telrator.idspace.log.getCommentData data_builder = new getCommentData(context, js_data.getString("ckey"));
                    data_builder.istagable = 1;
                    data_builder.isresondable = 1;
                } catch (JSONException e) {
                }
            }
        });
        AppSession.Pointer().statut_option.setOnClickListener((v1) -> {
            if (js_data.has("ckey")) {
                try {

                    deleteStatut();

                } catch (Exception e) {
                }

            }
        });
        try {


            // The count is read from the data field rather than js_data, and a failure here skips
            // every listener bound below in this block.
            AppSession.Pointer().statut_comment_edittext.setText(LinkUtils.formatNumber(Long.parseLong(data.getString("incomment"))) + " " + getString(R.string.commentaires));
            AppSession.Pointer().statut_comment_edittext.setOnClickListener((v1) -> {
                if (js_data.has("key")) {
                    try {

                        com.telrator.idspace.log.getCommentData data_builder = new getCommentData(context, js_data.getString("ckey"));
                        data_builder.istagable = 1;
                        data_builder.isresondable = 1;
                    } catch (JSONException e) {
                    }
                }
            });
            AppSession.Pointer().statut_head_back.setOnClickListener((v1) -> {
                if (AppSession.Pointer().statutPanel != null) {
                    AppSession.Pointer().statutPanel.finish();
                }
            });
            AppSession.Pointer().statut_profil.setOnClickListener((v1) -> {

                if (js_data.has("ipost")) {
                    try {

                        Intent intent = new Intent(context, page.class);
                        intent.putExtra("ipost", js_data.getString("ipost"));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.d("statut", e.toString());
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Asks for confirmation, then posts the entry's "ckey" together with the config stored in db
     * to the delete endpoint through xHttp; nothing is sent if the dialog is cancelled.
     */
    public void deleteStatut() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.voulez_vous_continuer)
                .setPositiveButton(R.string.supprimer, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(context, R.string.encours_de_suppression, Toast.LENGTH_SHORT).show();
                        JSONObject js = new JSONObject();
                        try {
                            // When "ckey" is missing the body stays empty and the request is still
                            // sent.
                            js.put("ckey", data.getString("ckey"));
                        } catch (JSONException e) {
                        }
                        xHttp.getContent(context, "https://content.example/data/actu/api/set/delete_statut.php", db.getConfig(), js, new sReq.xhr() {
                            @Override
                            public void onresponse(String result) {
                                try {
                                    // On success the session's list is reloaded and the status
                                    // panel closed; a failure in either is swallowed so the tone
                                    // and the success toast still run.
                                    AppSession.Pointer().flashListener.reload();
                                    AppSession.Pointer().statutPanel.finish();
                                } catch (Exception e) {
                                }
                                ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                toneGen1.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                                // Releasing after 500 ms lets the 500 ms tone finish before the
                                // generator's audio resource is freed.
                                new Handler(Looper.getMainLooper()).postDelayed(toneGen1::release, 500);
                                Toast.makeText(context, getString(R.string.succes), Toast.LENGTH_SHORT).show();


                            }

                            @Override
                            public void out() {

                            }

                            @Override
                            public void onerror(VolleyError volleyError) {


                                // A request error only shows a failure toast; the panel stays open
                                // and the list is not reloaded.
                                Toast.makeText(context, getString(R.string.echec), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

}
