/*
 * Shows one account's watch profile, chosen by the "ipost" intent extra, as a header filled from
 * JSON above paged post lists for tabs 0 to 3, all inside one NestedScrollView. The header is
 * drawn first from a JSON file cached on external storage, then requested through getUc; recapdata
 * binds the reply with setView and rewrites the cache. Post pages are requested through
 * getIpostWatch with an offset per tab, and recappost callbacks append the returned rows to that
 * tab's list in the adapter and advance its cursor. Scrolling near the bottom, selecting a tab, or
 * a refresh from the options sheet sends the next request, while isLoading and isplain hold back
 * overlapping or pointless ones.
 */
package com.telrator.idspace.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpPageWatch;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ContactOptionPage;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.getAb;
import com.telrator.idspace.xhr.getUc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity stores itself and its scroll view on the All application object as watch_page and
 * watch_page_col, so its public fields and methods can be reached from outside this class.
 */
public class page_watch extends AppCompatActivity {

    private TabLayout menu;
    private ViewPager2 page;
    LinearLayout cont_page, playlist,loading;
    public LinearLayout connect_panel;
    ConstraintLayout index;
    List<Fragment> page_all;
    /**
     * Index of the selected tab, 0 to 3. The tab listener sets it and onrefresh resets it to 0;
     * loadMoreData uses it to pick which list to extend, and the height adjustments use it to pick
     * the page.
     */
    int pointer;
    /**
     * cursor, cursor_repost and cursor_musique are the offsets sent with the next request for tabs
     * 0, 1 and 2. A value still at 0 tells the tab listener that the tab has loaded nothing yet.
     */
    public int cursor = 0;
    /**
     * The statut_* fields are only written in this class: restruct sets them to 0 after a page,
     * and onrefresh resets them to 0.
     */
    public int statut_all = 0;
    public int cursor_repost = 0;
    public int statut_repost = 0;
    public int cursor_musique = 0;
    public int statut_musique = 0;
    public int cursor_promo = 0;
    public int statut_promo = 0;
    String ipost;
    AdpPageWatch adapter;
    NestedScrollView col;
    /**
     * True while a list request is pending. The scroll listener fires many times per gesture, and
     * this flag keeps those calls from sending the same page again.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty, which stops scroll-triggered loading. onPageSelected
     * clears it, so changing tab allows a new try.
     */
    private boolean isplain = false;
    private getUc requester;
    ProgressBar progressBar6,progressBar8,progressBar19;
    DatabaseManager database;
    getAb followApi;
    return_follow followReturn;
    recapdata profileRecap;
    recappost postRecap;
    TextView error_tag;
    ImageButton option;

    /**
     * Builds the screen and wires the listeners, then sends the profile and first-page requests
     * before binding any cached profile. The cached copy therefore shows at once, and the network
     * reply redraws it when it arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_page_watch);
        // The top padding stays 0 because the head bar is sized to the status bar height instead.
        // Only the sides and the bottom get system bar padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),page_watch.this);
        ipost = getIntent().getStringExtra("ipost");
        cursor = 0;cursor_repost=0;cursor_promo=0;cursor_musique=0;
        pointer = 0;
        progressBar19 = findViewById(R.id.progressBar19);
        option = findViewById(R.id.post_head_option);
        index = findViewById(R.id.from_page);
        cont_page = findViewById(R.id.from_ext);
        playlist = findViewById(R.id.from_playlist);
        loading = findViewById(R.id.from_loading);
        connect_panel = findViewById(R.id.btn_action_follow);
        progressBar6 = findViewById(R.id.progressBar6);
        progressBar8 = findViewById(R.id.progressBar8);
        error_tag = findViewById(R.id.notconnecterror);

        // initialisation des composant
        menu = findViewById(R.id.tabLayout);
        page = findViewById(R.id.post_page);

        adapter = new AdpPageWatch(this,page);
        // Swiping is disabled, so the page changes only through setCurrentItem in the tab
        // listener, and the page index always equals the tab index.
        page.setUserInputEnabled(false);
        page.setAdapter(adapter);


        col = findViewById(R.id.crollview);
        col.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int limitDp = 1500;
                // The 1500 dp margin is converted to pixels. At density 2.0 the margin is 3000 px,
                // so with a 10000 px child and a 2000 px viewport, loading starts once scrollY
                // reaches 10000 - 2000 - 3000 = 5000.
                int thresholdPx = (int) (limitDp * getResources().getDisplayMetrics().density);

                if (scrollY >= (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() - thresholdPx) && !isplain) {
                    loadMoreData();
                }
            }
        });
        page.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                isplain = false;
                // The height of the new page is recomputed so that the scroll view can measure its
                // real content.
                new Thread(() -> LinkUtils.adjustViewPagerHeight(page,position)).start();
                // The one-pixel scroll makes the scroll listener run its threshold check again,
                // now for the newly shown page.
                col.post(() -> col.smoothScrollBy(0, 1));
            }
        });
        // Sizes page 0 at once. The posted runnable then forces a fresh layout of both views after
        // the first layout pass.
        LinkUtils.adjustViewPagerHeight(page,0);
        col.post(new Runnable() {
            @Override
            public void run() {
                page.requestLayout();
                page.invalidate();
                col.invalidate();
                col.requestLayout();
            }
        });

        ((All) getApplication()).watch_page = this;
        ((All) getApplication()).watch_page_col = col;

        menu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Records the new tab in pointer before any request is sent, because later
                // callbacks use pointer to resize the page.
                page.setCurrentItem(tab.getPosition());
                progressBar8.setVisibility(View.GONE);
                pointer = tab.getPosition();

                try {
                    // Music playback is paused only once something has loaded on tab 2. Any
                    // exception, such as an adapter list that does not exist yet, is ignored.
                    if(cursor_musique!=0){
                        adapter.musique.adp.pausewatch();
                    }
                }catch (Exception ignored){}

                // Tabs 1 and 2 fetch their first page only while their cursor is 0. A first page
                // that comes back empty leaves the cursor at 0, so selecting the tab again asks
                // once more.
                if((tab.getPosition()==1) && (cursor_repost==0)){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_repost();
                    isLoading = true;
                }
                if((tab.getPosition()==2) && (cursor_musique==0)){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_zik();
                    isLoading = true;
                }if((tab.getPosition()==3) && (cursor_promo==0)){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_promo();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });



        database = ((All) getApplication()).getDb();
        followApi = new getAb();
        followReturn = new return_follow(page_watch.this, database);
        // The follow panel is hidden when this ipost is already in the application's contact_ip
        // list.
        if(((All) getApplication()).contact_ip.contains(ipost)){
            connect_panel.setVisibility(View.GONE);
        }

        requester = new getUc();

        Log.d("lodx",String.valueOf(((All) getApplication()).contact_ip));

        // postRecap keeps the default tab value of 0 and serves every tab 0 request. Tabs 1 and 2
        // get a new callback for each request through postFor.
        profileRecap = new recapdata(ipost,page_watch.this);
        postRecap = new recappost(ipost,page_watch.this);
        xhr_ipostdata();

        try {
            // getProfildata returns null when there is no cached file or it cannot be read. Any
            // exception thrown while binding that result is caught and logged here, and the
            // activity then waits for the network profile.
            setView(getProfildata(ipost));
        }catch (Exception e){
            Log.e("lod",e.toString());
        }


    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation with the slide pair.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Callback for post-list requests. Each of its methods hides the spinners, shows the options
     * button again, and recomputes the page height for the selected tab.
     */
    public class recappost {

        String ip;
        Context context;

        public recappost(String ip, Context context) {
            this.ip = ip;
            this.context = context;
        }

        /**
         * Shows the error tag and clears isLoading, so a later scroll can send the request again.
         */
        public void structerror(VolleyError e) {

            new Thread(() -> LinkUtils.adjustViewPagerHeight(page, pointer)).start();
            progressBar6.setVisibility(View.GONE);
            progressBar8.setVisibility(View.GONE);
            error_tag.setVisibility(View.VISIBLE);
            progressBar19.setVisibility(View.GONE);
            option.setVisibility(View.VISIBLE);
            isLoading = false;
        }
        public void out() {

            progressBar6.setVisibility(View.GONE);
            progressBar8.setVisibility(View.GONE);
            error_tag.setVisibility(View.VISIBLE);
            progressBar19.setVisibility(View.GONE);
            option.setVisibility(View.VISIBLE);
            new Thread(() -> LinkUtils.adjustViewPagerHeight(page, pointer)).start();
        }

        /** The tab whose list request this callback answers. */
        int tab;

        /**
         * Response rows go to the tab that sent the request (tab), whichever tab is selected when
         * the reply arrives.
         */
        public void restruct(String ok) {
            // The spinners and the loading flag are cleared before parsing, so a reply that cannot
            // be parsed still lets the next scroll retry.
            progressBar6.setVisibility(View.GONE);
            progressBar8.setVisibility(View.GONE);
            error_tag.setVisibility(View.GONE);
            isLoading = false;
            try {
                JSONArray profil_json = new JSONArray(ok);
                Log.d("lanc",ok);
                // Each row is added, and the list is notified, one row at a time. A 12-row page on
                // tab 0 causes 12 calls to notifyDataSetChanged and 12 calls to updategrid.
                for (int i = 0; i < profil_json.length(); i++) {

                    if(tab==0){
                        statut_all=0;
                        if(profil_json.length()==0){
                            statut_all=11;
                        }
                        adapter.all.adp.list.add(profil_json.getJSONObject(i));
                        adapter.all.adp.notifyDataSetChanged();
                        Log.d("lodf","init"+i);
                        if(profil_json.length()>0){
                            adapter.all.notdata.setVisibility(View.GONE);
                        }
                        adapter.all.updategrid();
                    }

                    if(tab==1){
                        statut_repost=0;
                        if(profil_json.length()==0){
                            statut_repost=11;
                        }
                        adapter.repost.adp.list.add(profil_json.getJSONObject(i));
                        adapter.repost.adp.notifyDataSetChanged();
                        if(profil_json.length()>0){
                            adapter.repost.notdata.setVisibility(View.GONE);
                        }
                        adapter.repost.updategrid();
                    }
                    if(tab==2){
                        statut_musique=0;
                        if(profil_json.length()==0){
                            statut_musique=11;
                        }
                        // Tab 2 rows go through AddtoList on the music page instead of being added
                        // to an adapter list directly.
                        adapter.musique.AddtoList(profil_json.getJSONObject(i));
                    }
                }
                // The cursor for the request's tab grows by 12 per non-empty page, whatever the row
                // count. After two pages on tab 0, cursor is 24. Tab 3 has no cursor step here.
                if(profil_json.length()>0){
                    if(tab==0){
                        cursor = cursor+12;
                    }
                    if(tab==1){
                        cursor_repost = cursor_repost+12;
                    }
                    if(tab==2){
                        cursor_musique = cursor_musique+12;
                    }
                    new Thread(() -> LinkUtils.adjustViewPagerHeight(page,pointer)).start();
                }
                else {
                    // An empty page means the end of the list, so scroll loading stops until the
                    // next page change.
                    isplain = true;
                }

            }catch (Exception e){
                new Thread(() -> LinkUtils.adjustViewPagerHeight(page,pointer)).start();
                Log.d("lodf",e.toString());
            }
            progressBar19.setVisibility(View.GONE);
            option.setVisibility(View.VISIBLE);

        }
    }

    public void loadMoreData(){
        try {
            // isLoading is set only when a request is sent, so tab 3, which sends none, leaves it
            // clear. Only restruct and structerror in recappost clear it again.
            if (isLoading) {
                return;
            }
            // Loading goes ahead only while the application's isconnect value is 0.
            if(((All) getApplicationContext()).isconnect!=0){
                return;
            }

            try {
                progressBar19.setVisibility(View.VISIBLE);
                option.setVisibility(View.GONE);
                // The tab 0 request uses the shared postRecap and the current cursor.
                if(pointer==0){
                    Log.d("lanc","lanement");
                requester.getIpostWatch(this,database.getConfig(),postRecap,ipost,cursor,"watch");
                isLoading = true;
                }
                if(pointer==1){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_repost();
                    isLoading = true;
                }
                if(pointer==2){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_zik();
                    isLoading = true;
                }if(pointer==3){
                    progressBar8.setVisibility(View.VISIBLE);
                    xhr_promo();
                }
            }catch (Exception e){
                Log.d("Excep",e.toString());
            }

        }catch (Exception e){
            Log.e("ex",e.toString());
        }
    }

    /**
     * A new callback for each request tags the reply with tab 2, so the reply goes to the music
     * list even if the user has switched tabs.
     */
    private void xhr_zik() {
        requester.getIpostWatch(this,database.getConfig(),postFor(2),ipost,cursor_musique,"watch_zik");
    }

    private void xhr_promo() {
    }

    /**
     * The same as xhr_zik, but for tab 1, with cursor_repost as the offset.
     */
    private void xhr_repost() {
        requester.getIpostWatch(this,database.getConfig(),postFor(1),ipost,cursor_repost,"watch_x");
    }

    /**
     * Builds a recappost whose restruct routes the rows to the given tab.
     */
    private recappost postFor(int tab){
        recappost callback = new recappost(ipost,this);
        callback.tab = tab;
        return callback;
    }

    /**
     * Called from onCreate and from onrefresh. It sends the profile request and the tab 0 page
     * request one after the other.
     */
    private void xhr_ipostdata() {
        requester.getIpostDataWatch(this,database.getConfig(),profileRecap,ipost);
        // Loads page 1 of tab 0 with the current cursor, right after the profile request; the
        // scroll listener waits for it rather than asking for the same page again.
        isLoading = true;
        requester.getIpostWatch(this,database.getConfig(),postRecap,ipost,cursor,"watch");
        Log.d("lodf",String.valueOf(pointer));
    }


    /**
     * Binds the profile JSON to both the large header and the compact head bar, and wires the
     * follow, navigation, contact and options actions. It runs again each time a profile reply
     * arrives, replacing the earlier listeners.
     */
    public void setView(JSONObject profil){

        ImageView post_cover =findViewById(R.id.account_cover);
        ImageView post_profil = findViewById(R.id.account_profil);
        ImageView verfiedAccount = findViewById(R.id.post_head_badge);
        LinearLayout locationCont = findViewById(R.id.account_location);
        TextView NomIpost = findViewById(R.id.account_nom);
        TextView IdIpost = findViewById(R.id.account_ipost);
        TextView PaysIpost = findViewById(R.id.account_pays);
        TextView VilleIpost = findViewById(R.id.account_ville);
        TextView FollowIpost = findViewById(R.id.account_inconnect);
        TextView FolloneIpost = findViewById(R.id.account_outconnect);
        TextView watch_likes = findViewById(R.id.account_watch_like);

        Button follow_api = findViewById(R.id.sub_follow_btn);
        ProgressBar follow_loading = findViewById(R.id.progressBar5);
        LinearLayout connexion_btn = findViewById(R.id.btn_action_follow);
        
        // followReturn receives the spinner, the button and the panel so that it can update them
        // when the follow reply comes back.
        followReturn.setMarketResponse(follow_loading,follow_api);
        followReturn.setData(ipost,"0");
        followReturn.setLayout(connexion_btn);

        // Swaps the button for the spinner before sending the follow request, so the button cannot
        // be pressed again while the request is pending.
        follow_api.setOnClickListener(view -> {
            follow_loading.setVisibility(View.VISIBLE);
            follow_api.setVisibility(View.GONE);
            followApi.follow_contact(this,database.getConfig(),followReturn,ipost,"0");
        });

                // Opens the activity class named page for the same ipost.
                findViewById(R.id.open_page).setOnClickListener(view -> {
                    Intent j1 = new Intent(this, page.class);
                    j1.putExtra("ipost",ipost);
                    startActivity(j1);
                }
        );
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });

        // Options sheet built from this profile in "watch" mode.
        ContactOptionPage myNewPage = new ContactOptionPage(page_watch.this,profil,database);
        myNewPage.setType("watch");
        myNewPage.setEvent(new ContactOptionPage.Event() {
            @Override
            public void onrefresh() {
                col.smoothScrollTo(0,0);
                // Resets every cursor, status and the selected tab, so the next requests start
                // again from offset 0.
                cursor =0;cursor_repost=0;cursor_promo=0;cursor_musique=0;pointer=0;statut_all = 0;statut_repost = 0;statut_musique = 0;statut_promo = 0;
                // The lists loaded so far are emptied, so the first pages fetched again are not added
                // twice.
                for (PageWatch_Post grid : new PageWatch_Post[]{adapter.all, adapter.repost}) if (grid.adp != null) {grid.adp.list.clear(); grid.adp.notifyDataSetChanged();}
                // The music list is cleared from its records and notified only if its adapter
                // exists.
                adapter.musique.records.clear();
                if (adapter.musique.adp != null) adapter.musique.adp.notifyDataSetChanged();
                progressBar6.setVisibility(View.VISIBLE);progressBar8.setVisibility(View.VISIBLE);
                xhr_ipostdata();
                // Selecting tab 0 moves the pager back to the first list, which xhr_ipostdata has
                // just reloaded.
                menu.getTabAt(0).select();
            }

            @Override
            public void ontopscroll() {
                col.smoothScrollTo(0,0);
            }
        });
        // When the ipost is already a contact, the options sheet is told so before its contact
        // adapter is set up.
        if(((All) getApplication()).contact_ip.contains(ipost)){
            myNewPage.isconnect(1);
        }
        myNewPage.setAdpContact();


        // Dials the profile's "tel" value. If the key is missing, getString throws, and the
        // exception is ignored, so nothing happens.
        findViewById(R.id.open_page_tel).setOnClickListener(view -> {try{
            String uri = "tel:"+profil.getString("tel");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } catch (Exception ignored){}

        });
        // Opens the WhatsApp web link for the same "tel" value and ignores failures in the same
        // way.
        findViewById(R.id.open_page_wa).setOnClickListener(view -> {
            try{String uri = "https://wa.me/"+profil.getString("tel");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }catch (Exception ignored){}
        });

        findViewById(R.id.post_head_option).setOnClickListener(view -> {
            myNewPage.show();
        });



        // The first failure in this block, such as a missing "nom" or "profil" key or an
        // unparsable count, skips every binding after it in the block.
        try {
            NomIpost.setText(profil.getString("nom"));
            IdIpost.setText(profil.getString("ipost"));
            
            // A non-empty "pays" is preferred. Otherwise "pays_location" is used, and an empty one
            // hides the whole location row. An empty "pays" with no "pays_location" leaves the
            // text unchanged.
            if(profil.has("pays")&& !profil.getString("pays").isEmpty()){
                    PaysIpost.setText(profil.getString("pays"));
            } else if (profil.has("pays_location")) {
                PaysIpost.setText(profil.getString("pays_location"));
                if(profil.getString("pays_location").equals("")){
                    locationCont.setVisibility(View.GONE);
                }
            }
            // The city line is hidden when "ville" is missing or empty.
            if(profil.has("ville")){
                if(profil.getString("ville").equals("")){
                    VilleIpost.setVisibility(View.GONE);
                }else{
                    VilleIpost.setText(profil.getString("ville"));
                }
            }
            else
            {
                VilleIpost.setVisibility(View.GONE);
            }

            String connectString = getString(R.string.connecter);
            if(profil.has("insuivre")){
            // The counts arrive as strings and are parsed with Long.parseLong before formatting. A
            // non-numeric value throws and ends the block at this point.
            FollowIpost.setText(LinkUtils.formatNumber(Long.parseLong(profil.getString("insuivre"))));
            }else {
                FollowIpost.setText("0 ");
            }
            if(profil.has("outsuivre")){
                FolloneIpost.setText(LinkUtils.formatNumber(Long.parseLong(profil.getString("outsuivre"))));

            }
            else {
                FolloneIpost.setText("0");
            }
            if(profil.has("watch_like")){
                watch_likes.setText(LinkUtils.formatNumber(Long.parseLong(profil.getString("watch_like"))));

            }
            else {
                watch_likes.setText("0");
            }

            // A cover image is loaded only when "cover" is present and non-empty. The profile
            // image below is always requested.
            if(profil.has("cover")) {
                if (!profil.getString("cover").equals("")) {
                    new ImageGen(page_watch.this, post_cover, profil.getString("cover"), database);
                }
            }
        new ImageGen(page_watch.this,post_profil,profil.getString("profil"),database);
        // The badge stays visible only when "certifier" is present and is not "0".
        verfiedAccount.setVisibility(View.VISIBLE);
        if(profil.has("certifier")){
        if(profil.getString("certifier").equals("0")){
            verfiedAccount.setVisibility(View.GONE);
          }
        }
        else
            {verfiedAccount.setVisibility(View.GONE);}

        }catch (Exception e){
            Log.d("logf",e.toString());
        }
        // The head bar is bound in its own try block, so a failure in the block above does not
        // stop it.
        try {
            TextView NomIpost2 = findViewById(R.id.post_head_title);
            TextView IdPost2 = findViewById(R.id.post_head_title_date);
            ImageView post_profil2 = findViewById(R.id.post_head_profil);
            ImageView verfiedAccount2 = findViewById(R.id.post_head_badge_);
            verfiedAccount2.setVisibility(View.VISIBLE);
            if(profil.has("certifier")){
                if(profil.getString("certifier").equals("0")){
                    verfiedAccount2.setVisibility(View.GONE);
                }
            }
            else
            {verfiedAccount2.setVisibility(View.GONE);}

            NomIpost2.setText(profil.getString("nom"));
            IdPost2.setText(profil.getString("ipost"));
            IdIpost.setText(profil.getString("ipost"));
            LinearLayout comment_page = findViewById(R.id.page_ln_comment);
            comment_page.setVisibility(View.GONE);

            // The comment section is hidden first and shown only for a non-empty "commentaire".
            if(profil.has("commentaire") && !profil.getString("commentaire").equals("")){
                comment_page.setVisibility(View.VISIBLE);
            }
            new ImageGen(page_watch.this,post_profil2,profil.getString("profil"),database);
            TextView post_comment= findViewById(R.id.commentaire_info);
            // optString gives an empty string for a missing key. A non-empty comment is cut to 3
            // lines with a "voir plus" link.
            if (!profil.optString("commentaire").isEmpty()) {
                post_comment.setText(profil.optString("commentaire"));
                LinkUtils.makeTextViewResizable(post_comment, 3,getString(R.string.voir_plus), true);
            } else {
                post_comment.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.d("logf",e.toString());
        }

    }


    /**
     * Callback for the profile request. Only restruct acts: it parses the object, binds it, swaps
     * the loading panel for the profile layout, and caches it.
     */
    public class recapdata {
        String ip;
        Context context;
        public recapdata(String ip, Context context) {
            this.ip = ip;
            this.context= context;
        }
        public void structerror(VolleyError e) {
        }
        public void out(){

        }
        public void restruct(String ok) {
            try {

                JSONObject jsonObject = new JSONObject(ok);
                setView(jsonObject);
                cont_page.setVisibility(View.GONE);
                index.setVisibility(View.VISIBLE);
                // The reply is saved only after setView, so the next visit starts from this
                // profile.
                save_ipost_data(ip, jsonObject);

            } catch (Exception e) {
                Log.d("Ecx", e.toString());
            }
        }

    }
    /**
     * Reads <ipost>.json from idspace/dataobjets/profils under the app's external files directory,
     * and returns null when the file is missing or reading fails.
     */
    public JSONObject getProfildata(String ipost) {
        File customDir = new File(getExternalFilesDir(null), "idspace/dataobjets/profils/");
        File targetFile = new File(customDir, ipost+".json");

        if(!targetFile.exists()) {
            Log.d("rl","fichier 404");
            return null;
        }

        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(targetFile))) {
            String line;
            // readLine drops the line breaks, so the lines are joined without separators before
            // parsing.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            // The loading panel is swapped for the profile layout once the file has been read,
            // before the JSON is parsed.
            cont_page.setVisibility(View.GONE);
            index.setVisibility(View.VISIBLE);

            return new JSONObject(String.valueOf(content));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl",e.toString());

        }

        return null;
    }



    /**
     * Overwrites <ipost>.json in the same directory that getProfildata reads. The directory is not
     * created here; if it is absent, FileWriter fails and the error is only logged.
     */
    public void save_ipost_data(String ipost, JSONObject data) {
        File customDir = new File(getExternalFilesDir(null), "idspace/dataobjets/profils/");
        File targetFile = new File(customDir, ipost+".json");

        try (FileWriter writer = new FileWriter(targetFile)) {
            writer.write(data.toString());
            writer.flush();
            System.out.println("Fichier JSON enregistré : " + targetFile.getAbsolutePath());
            Log.d("rl","json enregistrer ");

        } catch (Exception e) {
            Log.d("rl",e.toString());

        }
    }

    /**
     * Back goes through finish, so the slide animation is used here too.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
