/*
 * Binds one post's JSON to an already-inflated post view: counters, author header, like state,
 * reshare header with a follow button, and handlers for the menu, comments, like and repost. The
 * constructor looks up every view once, and setDatat fills them on its first call only. Like and
 * repost clicks change the stored JSON and the counters on screen before handing the JSON to
 * setLike or setLike.setRepost. setBottomData reads the same JSON, so setDatat must have run
 * first.
 */
package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.setter.setLike;
import com.telrator.idspace.xhr.getAb;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GivData {
    Context context;
    JSONObject json;
    ImageGen profileImageGen, shareImageGen;
    /**
     * Guard flag: 0 until the first setDatat call, then 1, so later calls swap the JSON but rebind
     * nothing.
     */
    int loaded = 0;
    getAb accountApi;
    com.telrator.idspace.setter.return_follow followResult;
    DatabaseManager database;
    View rootView;
    TextView pageTitle, pageInlike, pageIncomment, pageInshare, pageInvue, pageTime, shareTitle, shareDate;
    ImageView badge, profileImage, postLikeIcon, shareProfile, playerBack, shareBadge;
    /**
     * Ids of contacts already followed, read from the application object on the first bind and
     * used to hide the follow button of a reshared author.
     */
    List<String> contactIps;

    /**
     * Looks up the views from rootView once, so every later method writes to these fields rather
     * than searching the tree again.
     */
    public GivData (Context context,View rootView,DatabaseManager database){
        this.context = context;
        this.database = database;
        accountApi = new getAb();
        this.rootView = rootView;

        this.pageTitle = rootView.findViewById(R.id.post_head_title);
        this.pageInlike = rootView.findViewById(R.id.post_bottom_like);
        this.pageIncomment = rootView.findViewById(R.id.post_bottom_comment);
        this.pageInshare = rootView.findViewById(R.id.post_bottom_share);
        this.pageInvue = rootView.findViewById(R.id.post_bottom_invue);
        this.followResult = new return_follow(context, database);
        this.pageTime = rootView.findViewById(R.id.post_head_title_date);

        this.badge = rootView.findViewById(R.id.post_head_badge);
        this.profileImage = rootView.findViewById(R.id.post_head_profil);
        this.postLikeIcon = rootView.findViewById(R.id.post_like_ico);

        this.shareProfile = rootView.findViewById(R.id.share_head_profil);
        this.shareBadge = rootView.findViewById(R.id.post_share_badge);
        this.shareTitle = rootView.findViewById(R.id.share_head_title);
        this.shareDate = rootView.findViewById(R.id.share_head_date);

        // The share header is shown by default and hidden later for posts that were not shared; if
        // the view is missing, findViewById returns null and the exception is swallowed.
        try {
            rootView.findViewById(R.id.post_share_type).setVisibility(View.VISIBLE);
        }catch (Exception e ){
        }


    }

    /**
     * Inside this method, json means the parameter, so the click listeners hold the object from
     * the first call, while action_like and action_repost read the field.
     */
    public void setDatat(JSONObject json){
        this.json = json;
        Log.d("giv","sss");
        if(this.loaded == 0){
            this.loaded = 1;

            contactIps = ((All) context.getApplicationContext()).contact_ip;

            // The counters share one try, so the first missing or non-numeric value stops the ones
            // after it; "inevent" is skipped when it holds the text "null".
            try {
                if(json.has("like")) pageInlike.setText(LinkUtils.formatNumber(Long.parseLong(json.getString("like"))));
                if(json.has("inshare")) pageInshare.setText(LinkUtils.formatNumber(Long.parseLong(json.getString("inshare"))));
                if(json.has("incomment")) pageIncomment.setText(LinkUtils.formatNumber(Long.parseLong(json.getString("incomment"))));
                if(json.has("inevent")){
                    if(!json.getString("inevent").equals("null"))pageInvue.setText(LinkUtils.formatNumber(Long.parseLong(json.getString("inevent"))));
                }
            }catch (Exception ignored){}

            try {
                // The profile image loader is created off the UI thread, so profileImageGen is set
                // asynchronously and may still be null right after setDatat returns.
                new Thread(() -> {
                    //On affiche l'image
                    try {
                        profileImageGen = new ImageGen(rootView.getContext(),profileImage,json.getString("x_profil"),database);
                    } catch (JSONException ignored) {}
                }).start();

                profileImage.setOnClickListener(view -> {
                    try{
                        Intent intent1 = new Intent(rootView.getContext(), page.class);
                        intent1.putExtra("ipost",json.getString("x_ipost"));
                        rootView.getContext().startActivity(intent1);
                    }catch (JSONException ignored) {}

                });

                // The badge is hidden first, so it shows only when "certifier" is exactly 1.
                badge.setVisibility(View.GONE);
                if(json.has("certifier")){
                    if(json.getInt("certifier") == 1) badge.setVisibility(View.VISIBLE);
                }

                //like
                Log.d("like_in",json.getString("like_in"));
                // The like icon follows the text value of "like_in": only "true" shows the filled
                // thumb.
                if(json.getString("like_in").equals("true")){
                    //Like
                    postLikeIcon.setImageResource(R.drawable.hand_thumbs_up_fill);
                }else{
                    postLikeIcon.setImageResource(R.drawable.hand_thumbs_up);
                }
                postLikeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            action_like();
                        } catch (JSONException ignored) {}
                    }
                });

                // The whole like row and the icon both call action_like, so a tap on either
                // toggles the same state.
                rootView.findViewById(R.id.ln_like).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            action_like();
                        } catch (JSONException ignored) {}
                    }
                });

                //On définit l'image de partage
                try {
                    // When share_type is 1, pageTime shows when it was reshared and the share
                    // header shows the resharer; otherwise the header is hidden and pageTime shows
                    // the post's own timestamp.
                    if(json.has("share_type") && json.getInt("share_type") == 1){
                            String typePost = json.getString("type");
                            // Only these four post types get the original post's relative time
                            // plus "Officiel" in the share date.
                            if(typePost.equals("vid") || typePost.equals("carousel_1") || typePost.equals("event_1") || typePost.equals("article_1")){
                                String timeOriginal = new GetInfoTime().getRelativeTime(Long.parseLong(json.getString("timestamp")));
                                shareDate.setText(timeOriginal +" "+"Officiel");
                            }
                            pageTime.setText(new GetInfoTime().getRelativeTime(Long.parseLong(json.getString("share_date"))));

                            shareImageGen = new ImageGen(rootView.getContext(),shareProfile,json.getString("share_profil"),database);
                            shareTitle.setText(json.getString("share_nom"));

                            shareBadge.setVisibility(View.GONE);
                            if(json.has("share_certifier")){
                                if(json.getInt("share_certifier") == 1) shareBadge.setVisibility(View.VISIBLE);
                            }

                            //Follow
                            LinearLayout actionFollow = rootView.findViewById(R.id.btn_action_follow);

                            shareProfile.setOnClickListener(view -> {
                                try {
                                    Intent intent1 = new Intent(rootView.getContext(), page.class);
                                    intent1.putExtra("ipost",json.getString("share_ipost"));
                                    rootView.getContext().startActivity(intent1);
                                } catch (JSONException ignored) {}
                            });

                            // A resharer already in contactIps needs no follow button, so the
                            // whole follow layout is hidden.
                            if(contactIps.contains(json.getString("share_ipost"))){
                                //Le follow a déjà été fait
                                actionFollow.setVisibility(View.GONE);
                            }else{

                                //Le folow est possible
                                actionFollow.setVisibility(View.VISIBLE);

                                ProgressBar progressBar = rootView.findViewById(R.id.progressBar5);
                                Button button = rootView.findViewById(R.id.sub_follow_btn);

                                // followResult is given the progress bar, button and layout before
                                // any tap, because follow_contact receives it as its callback.
                                followResult.setMarketResponse(progressBar,button);
                                followResult.setData(json.getString("share_ipost"),"0");
                                followResult.setLayout(actionFollow);
                                Log.d("inid-giv_data","e.toString()");

                                button.setOnClickListener(view -> {
                                    try {
                                        // The spinner replaces the button at once, so the request
                                        // cannot be sent twice from this view while it runs.
                                        progressBar.setVisibility(View.VISIBLE);
                                        button.setVisibility(View.GONE);
                                        accountApi.follow_contact(rootView.getContext(),database.getConfig(),followResult,json.getString("share_ipost"),"0");

                                    } catch (JSONException e) {
                                        Log.d("inid-giv_data",e.toString());
                                    }
                                });


                            }

                    }else{
                        //Ce message n'a pas été partagé
                        rootView.findViewById(R.id.post_share_type).setVisibility(View.GONE);
                        pageTime.setText(new GetInfoTime().getRelativeTime(Long.parseLong(json.getString("timestamp"))));
                    }
                }catch (Exception e){
                    // A failure in the share block is logged here and the rest of the bind (title,
                    // menu, comments) still runs.
                    Log.d("inid-giv_data",e.toString());
                }

                this.pageTitle.setText(json.getString("x_name"));
                String type = json.getString("type");


                //el menu
                ImageButton menu = rootView.findViewById(R.id.post_head_option);
                    // A JSONException while opening the post menu is rethrown as a
                    // RuntimeException, unlike the other handlers, which ignore it.
                    menu.setOnClickListener(view -> {
                        try {
                            congigoption();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    });

                //action
                LinearLayout comment,share;
                comment=rootView.findViewById(R.id.bottom_comment);
                share=rootView.findViewById(R.id.bottom_repost);

                comment.setOnClickListener(view -> {
                    try {
                        getopencomment(rootView.getContext(),json.getString("key"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
                //autres actions
                share.setOnClickListener(view -> {
                    try{
                        action_repost();
                    }catch (Exception ignored) {}

                });

            }catch (Exception e){
                Log.d("givdata",e.toString());
            }
        }
    }

    /**
     * Builds one summary line from the raw counter strings, without formatNumber. Example: inevent
     * "12", like "3", no incomment, inshare "1" gives "12 chargements • 3 like • 0 commentaires •
     * 1 republications", using the string resources. It expects json to be set by setDatat.
     */
    public void setBottomData(){
        TextView description = rootView.findViewById(R.id.bottom_info_det);
        try {
            String line1="";

            if(json.has("inevent")){
                // The plural resource is used when "inevent" has a value, and the singular one
                // when it is "null" or absent.
                if(!json.getString("inevent").equals("null")) line1 = json.getString("inevent")+" "+context.getString(R.string.chargements);
                else{
                    line1 = "0"+" "+context.getString(R.string.chargement);
                }

            }else{
                line1 = "0"+" "+ context.getString(R.string.chargement);
            }
            if(json.has("like")){
                line1 += (" • "+json.getString("like")+" "+context.getString(R.string.like));
            }else line1 += (" • "+"0 "+context.getString(R.string.like));

            if(json.has("incomment")){
                line1 += (" • "+json.getString("incomment")+" "+context.getString(R.string.commentaires));
            }else line1 += (" • "+"0 "+context.getString(R.string.commentaires));

            if(json.has("inshare")){
                line1 += (" • "+json.getString("inshare")+" "+context.getString(R.string.republications));
            }else line1 += (" • "+"0 "+context.getString(R.string.republications));

            description.setText(line1);
        } catch (JSONException ignored) {}
    }

    private void getopencomment(Context mcontext ,String key){
        new getCommentData(mcontext,key,json);
    }

    private void congigoption() throws JSONException {
        new getPostOPtion(rootView.getContext(), json).load();
    }

    /**
     * Toggles "like_in" and adjusts "like" in the shared JSON before sending it. Example: like "5"
     * while liked gives "4" and the hollow icon; like "0" while liked stays "0" through the clamp.
     * A non-numeric count jumps to the catch, so setLike is not called.
     */
    private void action_like() throws JSONException {
        try {
            if(json.getString("like_in").equals("true")){
                json.put("like_in","false");
                int oldlike = Integer.parseInt(json.getString("like"))-1;
                if(oldlike<0) oldlike = 0;
                json.put("like",String.valueOf(oldlike));
                postLikeIcon.setImageResource(R.drawable.hand_thumbs_up);
                pageInlike.setText(String.valueOf(oldlike));
            }else{
                int oldlike = Integer.parseInt(json.getString("like"))+1;
                Log.d("like ",String.valueOf(oldlike));
                pageInlike.setText(String.valueOf(oldlike));
                json.put("like_in","true");
                json.put("like",String.valueOf(oldlike));
                postLikeIcon.setImageResource(R.drawable.hand_thumbs_up_fill);
            }
            // setLike is created after the JSON is updated, so it sees the new "like_in" and
            // count.
            new setLike(rootView.getContext(), json.getString("key"),database);
        } catch (JSONException e) {
            Log.d("like",e.toString());
        }
    }

    /**
     * setRepost is created before the count is touched, so it runs even when "inshare" is missing
     * or not a number; in that case the counter stays as it was.
     */
    private void action_repost(){
        new setLike.setRepost(rootView.getContext(),json);
        TextView pageInshare = rootView.findViewById(R.id.post_bottom_share);
        try{
            int oldshare = Integer.parseInt(json.getString("inshare"))+1;
            json.put("inshare",String.valueOf(oldshare));
            pageInshare.setText(String.valueOf(oldshare));
            LinearLayout bottomRepost = rootView.findViewById(R.id.bottom_repost);
            // Disabling the repost row allows one repost per bind of this view.
            bottomRepost.setEnabled(false);
        }catch (Exception ignored){}
    }
}
