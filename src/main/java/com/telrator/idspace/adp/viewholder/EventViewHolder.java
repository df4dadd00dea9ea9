/*
 * Binds one event or article post, given as a JSONObject, into a recycled list item: title and
 * comment text, a three-thumbnail preview or a full carousel, event detail rows, an interaction
 * button and optional inline video. setData must run before any click listener it installs can
 * fire, because every listener reads the stored jsn and the views that setData looks up. Video is
 * shared across holders through the ActuVideoProvider: init_video detaches the player from
 * whichever PlayerView last held it, swaps in this holder's listeners and media, and records the
 * file so a later tap only toggles pause and play. A main-thread handler polls once a second to
 * move the seek bar and countdown, but updateSeekBar acts only while this holder's view owns the
 * player and it is playing.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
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
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.adp.generate.StructCaroussel_1;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.moteur.ActuVideoProvider;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventViewHolder extends RecyclerView.ViewHolder {
    /**
     * Filled from the post's "file" value in setData; init_video compares it with
     * videoProvider.current_file to decide between toggling the loaded video and loading a new
     * one.
     */
    public String file_pointer="";
    JSONObject jsn;
    int isNormal=0;
    GivData givData;
    TextView title;
    TextView comment;
    ImageView cover;
    TextView post_type;
    ImageView im1;
    ImageView im2;
    ImageView im3;
    TextView txt_nbr;
    RelativeLayout read_btn;
    ProgressBar loader;
    TextView ev_date;
    TextView ev_heure;
    TextView ev_location;
    TextView ev_tel;
    StructCaroussel_1 structCaroussel;
    TextView  btn_text;
    /**
     * Fixed for the life of the holder; when true, setData hides the preview strip and inflates
     * one carousel cell for every entry in "content".
     */
    private boolean isdeploy;
    View vue;
    CardView inter_act;

    WindowManager windowManager;
    /**
     * Bound to the main looper so updateRunnable may touch the seek bar and countdown views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateRunnable;
    ConstraintLayout watch_panel;
    PlayerView playerView;
    CardView volume_card;
    ImageView volume;
    CardView info;
    DatabaseManager db;
    TextView countdownText;
    ActuVideoProvider videoProvider;
    return_follow rtn;
    /**
     * Set by the seek bar listener while the user drags and cleared when the touch ends; the
     * polling runnable reads it to skip its update.
     */
    private boolean isSeeking=false;
    SeekBar bar;
    Context context;
    /**
     * Looks up the views that stay fixed for every post, while setData rebinds the per-post
     * values. The item view must have an Activity as its context, because the cast to get the
     * window manager throws otherwise.
     */
    public EventViewHolder(View vue, Context cntx, DatabaseManager db, boolean isdeploy,ActuVideoProvider videoPlayerManager) {
        super(vue);
        context=cntx;
        this.db=db;
        this.vue=vue;
        this.isdeploy=isdeploy;

        this.videoProvider=videoPlayerManager;
        windowManager = (WindowManager) ((Activity)vue.getContext()).getWindowManager();

        // Both helpers receive the same context and database; givData also gets the item view and
        // later receives each post through setDatat and setBottomData.
        rtn= new return_follow(cntx,db);
        givData= new GivData(cntx,this.vue,db);
        watch_panel = vue.findViewById(R.id.player_controls);
        btn_text=vue.findViewById(R.id.btn_text);
        im1=vue.findViewById(R.id.img_1);
        im2=vue.findViewById(R.id.img_2);
        im3=vue.findViewById(R.id.img_3);
        read_btn=vue.findViewById(R.id.watch_read_btn);
        volume=vue.findViewById(R.id.volume);
        info=vue.findViewById(R.id.info);
        volume_card=vue.findViewById(R.id.volume_card);
        countdownText=vue.findViewById(R.id.countdownText);
        inter_act=this.vue.findViewById(R.id.interact_btn);
        txt_nbr=this.vue.findViewById(R.id.text_nbr);
        ev_date=this.vue.findViewById(R.id.ev_date);
        ev_heure=this.vue.findViewById(R.id.ev_heure);
        bar=this.vue.findViewById(R.id.seekBar);
        loader=this.vue.findViewById(R.id.progressBar3);
        ev_location=this.vue.findViewById(R.id.ev_location);
        ev_tel=this.vue.findViewById(R.id.ev_tel);
        playerView = this.vue.findViewById(R.id.player_view);
        // Reposts itself every 1000 ms for as long as the holder lives. While the user drags the
        // seek bar it skips the update, so the thumb is not pulled back to the playback position.
        // Each new file started in init_video restarts the single chain.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if(!isSeeking) {

                    updateSeekBar();
                }
                handler.postDelayed(this, 1000);

            }
        };
    }

    /**
     * Every row that can be hidden is first set back to visible or to its default, because a
     * recycled holder still shows the previous post's state. The JSON object is kept by reference,
     * so the interaction toggle writes back into the caller's object.
     */
    public void setData(JSONObject json,int normal){
        this.isNormal=normal;
        givData.setDatat(json);
        jsn=json;
        // The type label defaults to "Event" and is replaced further down when the post type is
        // article_1.
        vue.findViewById(R.id.head_solid_bar).setVisibility(View.GONE);
        this.title= vue.findViewById(R.id.post_body_title);
        this.comment= vue.findViewById(R.id.post_body_comment);
        this.cover= vue.findViewById(R.id.frame_cover);
        this.post_type=vue.findViewById(R.id.post_type);
        post_type.setText("Event");
        vue.findViewById(R.id.type_icon).setVisibility(View.GONE);
        this.title.setText(jsn.optString("title"));
        this.title.setVisibility(View.VISIBLE);
        vue.findViewById(R.id.event_act).setVisibility(View.VISIBLE);
        this.comment.setText(jsn.optString("commentaire"));
        // Collapses the comment to 4 lines and appends "..." with the localized see-more string.
        LinkUtils.makeTextViewResizable(comment, 4, "..."+context.getString(R.string.voir_plus), true);
        ImageGen gen= new ImageGen(context,cover,jsn.optString("cover"),db);
        file_pointer=jsn.optString("file");
        try{
            // Articles hide the whole event detail block, and also the title when it is empty.
            if(jsn.optString("type").equals("article_1")){
            vue.findViewById(R.id.event_act).setVisibility(View.GONE);
            if(jsn.optString("title").isEmpty()){
                title.setVisibility(View.GONE);
            }

                TextView post_type=vue.findViewById(R.id.post_type);
                post_type.setText("Article");

            }
        }catch (Exception err){


        }
        try {
            int hiddenblock=0;
            int hiddena=0;
            // "content" holds a JSON array encoded as a string. If it fails to parse, the
            // JSONException skips everything up to the catch below: event rows, video setup,
            // volume and info listeners and the size color are then left as the previous binding
            // set them.
            JSONArray dt= new JSONArray(jsn.optString("content"));
            // With at least three media items, three thumbnails are shown and the overflow count
            // is shown as a badge; for example nbr 5 gives "+2", and nbr exactly 3 hides the
            // badge. Fewer than three shows the plus_text link instead.
            if(jsn.optInt("nbr")>=3) {

                vue.findViewById(R.id.plus_text).setVisibility(View.GONE);
                vue.findViewById(R.id.img_block).setVisibility(View.VISIBLE);
                // getString throws if the first item has no cover or base, which also ends the
                // block through the outer catch.
                JSONObject jb = new JSONObject(dt.getJSONObject(0).getString("cover"));
                String first= dt.getJSONObject(0).getString("base");

                // Queues the thumbnail loads off the UI thread. If an item lacks "base", getString
                // throws and the later thumbnails are not queued; for example a missing base on
                // the third item still queues im1 and im2.
                new Thread(() -> {
                    try {
                        QueueBitmapGen.getInstance(vue.getContext()).addImage(im1,first,db);
                        QueueBitmapGen.getInstance(vue.getContext()).addImage(im2,dt.getJSONObject(1).getString("base"),db);
                        QueueBitmapGen.getInstance(vue.getContext()).addImage(im3,dt.getJSONObject(2).getString("base"),db);

                    } catch (Exception ex) {

                    }
                }).start();
                if(jsn.optInt("nbr")==3){
                    txt_nbr.setVisibility(View.GONE);
                }else {
                    txt_nbr.setVisibility(View.VISIBLE);
                    int reste=jsn.optInt("nbr")-3;
                    txt_nbr.setText("+"+reste);
                }
            }else {
                vue.findViewById(R.id.plus_text).setVisibility(View.VISIBLE);
                vue.findViewById(R.id.img_block).setVisibility(View.GONE);
            }
            // The deploy button, the plus_text link and all three thumbnails open the full post
            // screen with the post key.
            vue.findViewById(R.id.deploy).setOnClickListener(v-> open_post());

            vue.findViewById(R.id.plus_text).setOnClickListener(v-> open_post());

            im1.setOnClickListener(v-> open_post());
            im2.setOnClickListener(v-> open_post());
            im3.setOnClickListener(v-> open_post());
            ev_date.setText(jsn.optString("event_date"));
            ev_heure.setText(jsn.optString("event_heure"));
            ev_tel.setText(jsn.optString("event_tel"));
            ev_location.setText(jsn.optString("event_zone"));
            // All detail rows are made visible first, then hidden one at a time below, so the
            // counts start fresh for each bind.
            vue.findViewById(R.id.block_date).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.block_heure).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.block_date_heure).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.block_tel).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.block_lieu).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.block_zone_lieu).setVisibility(View.VISIBLE);
            if(jsn.optString("event_date").isEmpty()){
                hiddena++;
                vue.findViewById(R.id.block_date).setVisibility(View.GONE);
            }
            if(jsn.optString("event_heure").isEmpty()){
                hiddena++;
                vue.findViewById(R.id.block_heure).setVisibility(View.GONE);
            }
            // hiddena counts empty date and time values; only when both are empty does the
            // combined date/time row disappear.
            if(hiddena==2){
                vue.findViewById(R.id.block_date_heure).setVisibility(View.GONE);
            }

            if(jsn.optString("event_tel").isEmpty()){
                hiddenblock++;
                vue.findViewById(R.id.block_tel).setVisibility(View.GONE);
            }
            // The location row is hidden only when the zone text is empty and both coordinates
            // equal 0. optDouble returns NaN for a missing key and NaN never equals 0, so a post
            // with no zone and no coordinates keeps the row visible.
            if(jsn.optString("event_zone").isEmpty()){
                if(jsn.optDouble("event_lieu_lat")==0 && jsn.optDouble("event_lieu_long")==0){
                    hiddenblock++;
                    vue.findViewById(R.id.block_lieu).setVisibility(View.GONE);
                }

            }
            if(hiddenblock==2){
                vue.findViewById(R.id.block_zone_lieu).setVisibility(View.GONE);
            }
            // When all four values count as empty, the whole event detail block is hidden.
            if(hiddenblock==2 && hiddena==2){
                vue.findViewById(R.id.event_act).setVisibility(View.GONE);
            }


            // Only file_type "vid" shows the watch panel. Both the panel and the read button go
            // through init_video, which either loads this file or toggles pause and play if it is
            // already loaded.
            if(jsn.optString("file_type").equals("vid")){
                Log.d("file_type",jsn.optString("file_type"));
                watch_panel.setVisibility(View.VISIBLE);
                watch_panel.setOnClickListener(v-> {

                        init_video();

            });
                read_btn.setOnClickListener(v->{

                    init_video();
                });
            }
            else {
                watch_panel.setVisibility(View.GONE);
                // Other posts open the cover full screen; the viewer receives the second element
                // of the database record for the cover value.
                cover.setOnClickListener(v->{
                    Intent i = new Intent(vue.getContext(), PictureVisio.class);
                    i.putExtra("image",db.getFile(jsn.optString("cover"))[1]);
                    if (!(context instanceof Activity)) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
                    context.startActivity(i);
                });
            }

            // Volume lives on the shared provider, so toggling between 0 and 1 here affects
            // whatever video is playing, and the icon follows the new value.
            volume_card.setOnClickListener(v->{
               if(videoProvider.volume==0){
                    videoProvider.setVolume(1);

                    volume.setImageDrawable(context.getDrawable(R.drawable.volume_up));
                }else {

                    videoProvider.setVolume(0);
                    volume.setImageDrawable(context.getDrawable(R.drawable.volume_mute));
                }
            });
            // The info button only shows or hides the seek bar; playback is unchanged.
            info.setOnClickListener(v->{
                if(bar.getVisibility()==View.GONE){
                    bar.setVisibility(View.VISIBLE);
                }else {
                    bar.setVisibility(View.GONE);
                }
            });




            // Keeps the last rendered frame on this view when the player is reset.
            playerView.setKeepContentOnPlayerReset(true);
            // "size" is itself a JSON string. Its optional color uses "/dz" in place of "#", so
            // "/dzFF0000" becomes "#FF0000" before parsing. A missing "size" key throws and is
            // swallowed by the catch below.
            JSONObject size= new JSONObject(jsn.getString("size"));
            cover.setBackground(null);
            if(size.has("color")){
                cover.setBackgroundColor(Color.parseColor(size.getString("color").replace("/dz","#")));
            }
        } catch (JSONException e) {

        }
        // A btn_visible value of 1 hides the interaction block; any other value shows it, and
        // btn_text replaces the layout's label only when it is not empty.
        if(jsn.optInt("btn_visible")==1){
            vue.findViewById(R.id.interact_block).setVisibility(View.GONE);
        }else {
            vue.findViewById(R.id.interact_block).setVisibility(View.VISIBLE);
            if(!jsn.optString("btn_text").isEmpty()){
                btn_text.setText(jsn.optString("btn_text"));

            }

        }
        // The button tint mirrors the stored btn_in flag: green when set, the default color
        // otherwise.
        if(jsn.optBoolean("btn_in")){
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gren_def));
            ViewCompat.setBackgroundTintList(inter_act, colorStateList);
        }else {
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.defaultforcebtn));
            ViewCompat.setBackgroundTintList(inter_act, colorStateList);
        }
        // The map click is attached whenever the latitude is not 0. A missing latitude reads as
        // NaN, which passes this test, and openMapWithFallback then searches by the zone label
        // alone.
        if(jsn.optDouble("event_lieu_lat")!=0){
            vue.findViewById(R.id.block_lieu).setOnClickListener(v->{
                openMapWithFallback(jsn.optDouble("event_lieu_lat"),jsn.optDouble("event_lieu_long"),jsn.optString("event_zone"));
            });

        }
        if(!jsn.optString("event_tel").isEmpty()){
            vue.findViewById(R.id.block_tel).setOnClickListener(v->{
                dialPhoneNumber(jsn.optString("event_tel"));

            });

        }




        // Each tap flips btn_in inside jsn, retints the button and reports "add" or "remove" to
        // the server. Only the "add" direction also opens event_url through openContent, and any
        // failure there is only logged.
        inter_act.setOnClickListener(v->{
            try {
                if(jsn.optBoolean("btn_in")){
                    jsn.put("btn_in",false);
                    ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.defaultforcebtn));
                    ViewCompat.setBackgroundTintList(inter_act, colorStateList);
                    setInter_act("remove");
                }else {
                    jsn.put("btn_in",true);
                    ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gren_def));
                    ViewCompat.setBackgroundTintList(inter_act, colorStateList);
                    setInter_act("add");
                    try {
                        openContent(this.jsn.optString("event_url"));
                    } catch (Exception err) {

                        Log.d("event_er",err.toString());
                    }

                }
            } catch (JSONException e) {

            }
        });

        // Deploy mode clears the carousel on every bind and inflates one cell per content entry,
        // so cells never pile up across recycled bindings.
        if(isdeploy){
            vue.findViewById(R.id.img_block).setVisibility(View.GONE);
            vue.findViewById(R.id.plus_text).setVisibility(View.GONE);
            LinearLayout carou = vue.findViewById(R.id.liste_media);
            carou.removeAllViews();

            try {
                JSONArray dt= new JSONArray(jsn.optString("content"));
                for(int p=0;p<dt.length();p++){
                    LayoutInflater inflater = LayoutInflater.from(vue.getContext());
                    View element = inflater.inflate(R.layout.item_carousel_2, carou, false);
                    carou.addView(element);
                    ImageView coverView=element.findViewById(R.id.cel_cover);
                    CardView card_view=element.findViewById(R.id.cel_card);
                    TextView car_title=element.findViewById(R.id.car_title);
                    CardView add=element.findViewById(R.id.add);


                    car_title.setText(dt.getJSONObject(p).getString("title"));
                    // Empty item titles are hidden so blank cells have no empty caption row.
                    if(car_title.getText().toString().isEmpty()){
                        car_title.setVisibility(View.GONE);
                    }

                    JSONObject jb= new JSONObject(dt.getJSONObject(p).getString("cover"));
                    String base= dt.getJSONObject(p).getString("base");



                        // The lambda needs an effectively final copy of the loop index.
                        int l=p;
                        new Thread(() -> {
                            try {
                                QueueBitmapGen.getInstance(vue.getContext()).addImage(coverView,dt.getJSONObject(l).getString("base"),db);

                            } catch (JSONException err) {

                            }
                        }).start();
                    // The cell gets a background color and a full-screen click only when its cover
                    // JSON has "color"; a bad color string is logged and the click is still
                    // attached.
                    if(jb.has("color")){
                        try {
                            card_view.setCardBackgroundColor(Color.parseColor(jb.getString("color")));

                        }catch (Exception ex){
                            Log.d("carou",ex.toString());
                        }
                        card_view.setOnClickListener(v->{

                            try {
                                Intent i = new Intent(vue.getContext(), PictureVisio.class);
                                i.putExtra("image",db.getFile(base)[1]);

                                vue.getContext().startActivity(i);
                            }catch (Exception err){
                                try {
                                    Log.d("edrf",err.toString());
                                }catch (Exception r){
                                    Log.d("carou",r.toString());
                                }

                            }
                        });
                    }
                    // The link button stays hidden unless the item has a non-empty "url"; failures
                    // to open it are swallowed.
                    add.setVisibility(View.GONE);
                    if(dt.getJSONObject(p).has("url") && !dt.getJSONObject(p).getString("url").isEmpty()){
                        add.setVisibility(View.VISIBLE);
                        String url=dt.getJSONObject(p).getString("url");

                        add.setOnClickListener(v-> {
                            try{
                                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url) );
                                if (!(context instanceof Activity)) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
                                vue.getContext().startActivity(i);
                            }catch (Exception w){

                            }

                        });
                    }


                }

            }catch (JSONException err){

            }


        }
        // Runs last, after all of this holder's own fields are bound.
        givData.setBottomData();
    }



    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call, so no call permission is needed.
     */
    public void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        if (!(context instanceof Activity)) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }
    /**
     * NaN in either coordinate switches to a text search on the label. Otherwise the point is
     * pinned with the label; for example lat 5.3, lng -4.0 and label "Plateau" give
     * geo:0,0?q=5.3,-4.0(Plateau).
     */
    public void openMapWithFallback(double lat, double lng, String label) {

        Log.d("event-","input"+lat);
        String geoUri = (Double.isNaN(lat) || Double.isNaN(lng)) ? "geo:0,0?q=" + Uri.encode(label)
                : "geo:0,0?q=" + lat + "," + lng + "(" + Uri.encode(label) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
        if (!(context instanceof Activity)) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
        // Vérifie si une app supporte l’Intent GEO
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // Ouvre Google Maps Web comme fallback
            String mapsUrl = "https://www.google.com/maps?q=" + ((Double.isNaN(lat) || Double.isNaN(lng)) ? Uri.encode(label) : lat + "," + lng);
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
            if (!(context instanceof Activity)) { fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
            context.startActivity(fallbackIntent);
        }
    }
    /**
     * Chooses an action by testing the trimmed text in order: phone number, messaging link, web
     * address, then plain web search. Blank or null input does nothing. If starting the chosen
     * activity throws, a browser search for the text is opened instead; that fallback is not
     * guarded.
     */
    public void openContent(String contentLabel) {
        Log.d("event-",contentLabel);
        if (contentLabel == null || contentLabel.trim().isEmpty()) return;

        String input = contentLabel.trim();
        Intent intent = new Intent();
        if (!(context instanceof Activity)) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }

        try {
            // Si c’est un numéro de téléphone
            if (input.matches("^[*#0-9+\\-\\(\\)\\s]{8,}$")) {
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + input));
            }
            // Si c’est un lien WhatsApp
            else if (input.toLowerCase().contains("whatsapp") ||
                    input.startsWith("https://wa.me/") ||
                    input.startsWith("https://api.whatsapp.com/") ||
                    input.startsWith("whatsapp://")) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(input));
            }
            // Si c’est une URL valide
            else if (input.startsWith("http://") || input.startsWith("https://") || input.startsWith("www.") || input.matches("^[a-zA-Z0-9-]+\\.[a-zA-Z]{2,}.*$")) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(input.startsWith("http") ? input : "https://" + input));
            }

            // Sinon, effectuer une recherche web
            else {
                intent.setAction(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, input);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            // Fallback recherche Google dans le navigateur
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://www.google.com/search?q=" + Uri.encode(input)));
            if (!(context instanceof Activity)) { browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
            context.startActivity(browserIntent);
        }
    }

    /**
     * A post without "key" throws inside the try, so nothing opens.
     */
    private void  open_post(){
        try {
            Intent i = new Intent(context, com.telrator.idspace.OpenPost.class);
            i.putExtra("key",jsn.getString("key"));
            if (!(context instanceof Activity)) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
            context.startActivity(i);
        } catch (JSONException e) {

        }
    }
    /**
     * Sends the post key as "ckey" and the direction ("add" or "remove") to the interaction
     * endpoint. All three callbacks are empty, so the result is ignored and the local tint stays
     * as set even if the request fails.
     */
    public void setInter_act(String type) {
        JSONObject p = new JSONObject();
        try {
            p.put("ckey", jsn.optString("key"));
            p.put("type", type);
        } catch (JSONException e) {

        }
        xHttp.getContent(context, "https://events.example/data/actu/api//set/set_event_interact.php", db.getConfig(), p, new sReq.xhr() {
            @Override
            public void onerror(VolleyError err) {

            }

            @Override
            public void onresponse(String message) {
            }

            @Override
            public void out() {

            }
        });
    }

    private void switchToSoftwareDecoder() {
    }

    // Affiche le temps restant au format mm:ss ou hh:mm:ss
    private void struct_time(long l) {
        // Integer division drops partial seconds; for example 3,725,000 ms gives h=1, m=2, s=5 and
        // "01:02:05", while 65,000 ms gives "01:05".
        long s = l / 1000 % 60;
        long m = l / (1000 * 60) % 60;
        long h = l / (1000 * 60 * 60);
        String time = (h > 0) ? String.format("%02d:%02d:%02d", h, m, s)
                : String.format("%02d:%02d", m, s);
        countdownText.setText(time);
    }

    /**
     * The first tap on a holder loads its video into the shared player; later taps while that file
     * is still current only pause or resume. The cover is hidden and the player view shown in both
     * cases.
     */
    private void init_video(){
        Log.d("file_type",this.file_pointer);
        this.cover.setVisibility(View.GONE);
         this.playerView.setVisibility(View.VISIBLE);
        // A match means this holder's file is already the one loaded in the shared player, so only
        // pause or resume is needed and the read button follows the new state.
        if(videoProvider.current_file.equals(this.file_pointer)){
            if(videoProvider.exoPlayer.isPlaying()){
                videoProvider.exoPlayer.pause();
                read_btn.setVisibility(View.VISIBLE);
            }else {
                videoProvider.exoPlayer.play();
                read_btn.setVisibility(View.GONE);
            }


            return;
        }

        read_btn.setVisibility(View.GONE);

        loader.setVisibility(View.VISIBLE);
        // Detaches the player from the previously active view so exactly one PlayerView renders
        // it, then claims the player for this view.
        if (videoProvider.currentPlayerView != null) {
            videoProvider.currentPlayerView.setPlayer(null);
        }
        videoProvider.currentPlayerView = playerView;


        // When playback ends, the player pauses and seeks back to the start of the current item,
        // so the next play restarts the video.
        final AnalyticsListener   analyticsLr = new AnalyticsListener() {

            @Override
            public void onPlaybackStateChanged(EventTime eventTime, int state) {
                if (state == Player.STATE_ENDED) {
                    Log.d("ExoPlayer", "Vidéo terminée !");
                    videoProvider.exoPlayer.pause();
                    videoProvider.exoPlayer.seekTo(videoProvider.exoPlayer.getCurrentWindowIndex(),0);

                }
            }
        };

        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Decoder initialization failures are logged; any error then calls
                // switchToSoftwareDecoder.
                if (error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                    Log.e("ExoPlayer", "Problème avec le codec matériel. Passage au codec logiciel.");
                }
                switchToSoftwareDecoder();
                // When the error code equals 1, the shared player is released and replaced with a
                // fresh one built from this item's context. This block does not give the new
                // player media, listeners or a view.
                if (error.errorCode == 1){
                    try {
                        Log.d("exoplayer-2",jsn.getString("commentaire"));
                    } catch (Exception e) {
                    }

                    if (videoProvider.exoPlayer != null) {
                        videoProvider.exoPlayer.release();
                        videoProvider.exoPlayer=null;
                    }
                    videoProvider.exoPlayer = new ExoPlayer.Builder(itemView.getContext()).build();
                }
            }
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // The read button mirrors playWhenReady: hidden while playback is requested, shown
                // while it is not.
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                if (playWhenReady) {
                    Log.d("ExoPlayer", "Le lecteur est prêt à jouer");
                    read_btn.setVisibility(View.GONE);
                }else {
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

                // Refreshes the seek bar right after seeks and other position jumps instead of
                // waiting for the next one-second tick.
                updateSeekBar();

            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                switch (state) {

                    case Player.STATE_BUFFERING:
                        Log.d("ExoPlayer", "Chargement des données (buffering)...");
                        loader.setVisibility(View.VISIBLE) ;
                        break;

                    // The bar maximum is the duration in milliseconds, so the bar's progress and
                    // the seekTo calls use the same unit.
                    case Player.STATE_READY:
                        bar.setMax((int) videoProvider.exoPlayer.getDuration());
                        Log.d("ExoPlayer", "Le lecteur est prêt à lire.");
                        loader.setVisibility(View.GONE) ;
                        if(cover.getVisibility()==View.VISIBLE) {
                            cover.setVisibility(View.GONE);
                        }
                        break;

                    case Player.STATE_ENDED:
                        Log.d("ExoPlayer", "La fin");
                        try {
                            // Clearing playWhenReady makes the read button reappear through
                            // onPlayWhenReadyChanged.
                            videoProvider.exoPlayer.setPlayWhenReady(false);
                        }catch (Exception ex){

                        }

                        // Lecture terminée
                        break;
                }
            }

            // Le lecteur est-il en lecture ?
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isPlaying && videoProvider.exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                    Log.d("ExoPlayer", "Vidéo terminée !");
                }
                // Hides a spinner still showing once playback has actually started.
                if(isPlaying && loader.getVisibility()==View.VISIBLE) {
                    loader.setVisibility(View.GONE);
                }

            }

            // Remet le mode de redimensionnement quand la taille de la vidéo change
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
                int videoWidth = videoSize.width;
                int videoHeight = videoSize.height;
                // Each new video size resets the view to fit mode, showing the whole frame with
                // letterboxing.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }

        };
        // Removes the listeners that the previously loaded holder registered, so its callbacks
        // stop updating views that may now show another post.
        if(videoProvider.exoPlayer!=null) {
            if(videoProvider.activeListener!=null) videoProvider.exoPlayer.removeListener(videoProvider.activeListener);
            if(videoProvider.activeAnalyticsListener!=null) videoProvider.exoPlayer.removeAnalyticsListener(videoProvider.activeAnalyticsListener);
        }
        // Order: clear old items, record the file as current, add and prepare the new source,
        // register and remember this holder's listeners, request play, then attach the player to
        // this view.
        videoProvider.exoPlayer.clearMediaItems();
        videoProvider.current_file=this.jsn.optString("file");
        Uri videoUri = Uri.parse(this.jsn.optString("file"));
        MediaSource mediaSource = videoProvider.buildMediaSource(videoUri);
        videoProvider.exoPlayer.addMediaSource(mediaSource);
        videoProvider.exoPlayer.prepare();
        videoProvider.exoPlayer.addListener(listener);
        videoProvider.exoPlayer.addAnalyticsListener(analyticsLr);
        videoProvider.activeListener=listener;
        videoProvider.activeAnalyticsListener=analyticsLr;
        videoProvider.exoPlayer.setPlayWhenReady(true);

        videoProvider.currentPlayerView.setPlayer(videoProvider.exoPlayer);
        // Removing before posting keeps a single polling chain even when this holder loads several
        // videos in turn.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 1000);
        // Seeking happens live while the thumb moves, since the bar shares milliseconds with the
        // player; isSeeking keeps the poller from moving the thumb back meanwhile.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    isSeeking = true; // L'utilisateur est en train d'utiliser la SeekBar
                    videoProvider.exoPlayer.seekTo(progress); // Déplacer le lecteur à la position choisie
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true; // L'utilisateur commence à déplacer la SeekBar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false; // L'utilisateur a fini de déplacer la SeekBar
            }
        });

    }

    /**
     * Acts only while the player exists, is attached to this holder's view and is playing, so
     * holders that lost the player stop updating. Remaining time is duration minus position; for
     * example 90,000 minus 30,000 ms shows "01:00".
     */
    private void updateSeekBar() {
        if (videoProvider.exoPlayer != null && videoProvider.currentPlayerView == playerView && videoProvider.exoPlayer.isPlaying()) {
            bar.setProgress((int) videoProvider.exoPlayer.getCurrentPosition());
            int p=(int) videoProvider.exoPlayer.getCurrentPosition();
            long reste=videoProvider.exoPlayer.getDuration()-p;
            struct_time(reste);
        }

    }


}
