/*
 * Shows one contact's profile page, identified by the "ipost" intent extra, with a header, contact
 * rows and a four-tab pager of posts (all, ecom, watch, doc). onCreate first sends the live
 * requests through xhr_ipostdata, then draws any profile cached on disk by getProfildata. When the
 * replies come back, recapdata redraws with setView and re-caches the JSON, and recappost appends
 * records to the tab that asked. Later pages are pulled by loadMoreData when the scroll view nears
 * its bottom, or on the first selection of tabs 1 to 3. The per-tab offsets, the statut_* flags,
 * isLoading, isplain and pointer are state that these callbacks and listeners share and reset
 * between them.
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
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.AdpPagePost;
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

public class page extends AppCompatActivity {


    DatabaseManager database;
    /**
     * Callback for the profile request, created once in onCreate and reused by every xhr_ipostdata
     * call, including refreshes.
     */
    recapdata profileResponse;
    /**
     * Callback for tab 0 requests: its tab field keeps its default 0, so its replies fill the
     * "all" list. Tabs 1 to 3 get a fresh callback from postFor instead.
     */
    recappost postResponse;
    getAb accountApi;

     NestedScrollView col;
     private TabLayout menu;
     ProgressBar progressBar6;
    ProgressBar progressBar19;
    TextView error_tag;
    ProgressBar progressBar8;
     /**
      * Paging state per tab: cursor (all), cursor_ecom, cursor_watch and cursor_doc are the
      * offsets sent with each request, and each grows by 10 per non-empty reply. statut_* are the
      * per-tab request flags described in loadMoreData.
      */
     public int cursor,cursor_doc,cursor_watch,cursor_ecom,statut_all=0,statut_ecom=0,statut_watch=0,statut_doc=0;
     /**
      * Index of the selected tab, 0 to 3; loadMoreData uses it to choose which tab to page.
      */
     int pointer;
     private  getUc ipostLoader;
    private ViewPager2 page_2;
    AdpPagePost postAdapter;
     /**
      * Same list object as the adapter's list, so each Page_Post reached here is a page the pager
      * shows, and records added to it appear there.
      */
     List<Page_Post> page_all;
     /**
      * True from a scroll-triggered request until its reply or failure, so loadMoreData does not
      * stack a second request on top of it.
      */
     private boolean isLoading = false;
    /**
     * Contact id from the launching intent; it keys every request and the cache file name.
     */
    String ipost;

    /**
     * Set when any reply holds no records. It blocks scroll loads until onPageSelected clears it.
     */
    private boolean isplain=false;
    ImageButton  option;
    return_follow followResult;
    public LinearLayout connect_panel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_page);
        // System bar insets become padding on the left, right and bottom only. The top stays 0
        // because head_bar is sized to the status bar just below.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);

        findViewById(R.id.back_finish).setOnClickListener(v -> {
            try {
                finish();
            }catch (Exception err){}
        });

        // Every tab starts at offset 0, with tab 0 selected.
        cursor=0;cursor_doc=0;cursor_watch=0;cursor_ecom=0;pointer=0;
        ipost =getIntent().getStringExtra("ipost");

        progressBar19 = findViewById(R.id.progressBar19);
        option=findViewById(R.id.post_head_option);
        connect_panel=findViewById(R.id.btn_action_follow);


        progressBar6 = findViewById(R.id.progressBar6);
        progressBar8 = findViewById(R.id.progressBar8);
        error_tag = findViewById(R.id.notconnecterror);

        menu=findViewById(R.id.tabLayout);
        page_2=findViewById(R.id.post_page);
        postAdapter= new AdpPagePost(this);
        page_2.setAdapter(postAdapter);
        // Swiping is off, so pages change only through setCurrentItem in the tab listener, which
        // keeps pointer in step with the shown page.
        page_2.setUserInputEnabled(false);
        page_all=postAdapter.list;

        database = ((All)this.getApplication()).getDb();
        accountApi=new getAb();


        followResult = new  return_follow(this, database);



        // The follow panel is hidden when the application's contact_ip list already holds this id.
        if( ((All)this.getApplication()).contact_ip.contains(ipost) ) {connect_panel.setVisibility(View.GONE);}



         ipostLoader = new getUc();

        Log.d("lod",ipost);

        profileResponse = new recapdata(ipost,this);
        postResponse = new recappost(ipost,this);

        // Sends the profile request and the first "all" page. Only statut_all is marked pending;
        // isLoading stays false.
        xhr_ipostdata();

        try {

            // The cached profile is drawn at once. When getProfildata returns null, setView throws
            // partway and the catch logs it, leaving the views for recapdata.restruct to fill.
            setView(getProfildata(ipost));
        }catch (Exception e){
            Log.e("lod",e.toString());
        }

        menu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                page_2.setCurrentItem(tab.getPosition());
                pointer=tab.getPosition();

                // Playback in every tab's adapter is paused on each switch. Exceptions, such as an
                // adapter not built yet, are ignored.
                for(int i=0; i < page_all.size(); i++){try {page_all.get(i).adp.pausewatch();}catch (Exception err){ }}

                // Tabs 1 to 3 load a first page only while their offset is still 0; tab 0 is left
                // out because xhr_ipostdata loads it. For example, a watch tab whose first reply
                // was empty keeps cursor_watch at 0, so it is requested again each time it is
                // selected.
                if(tab.getPosition()==1){
                    if(cursor_ecom==0){  progressBar8.setVisibility(View.VISIBLE);progressBar19.setVisibility(View.VISIBLE);option.setVisibility(View.GONE);xhr_ecom();statut_ecom=1; }
                }
                if(tab.getPosition()==2){
                    if(cursor_watch==0){ progressBar8.setVisibility(View.VISIBLE);progressBar19.setVisibility(View.VISIBLE);option.setVisibility(View.GONE);xhr_watch();statut_watch=1;}
                }
                if(tab.getPosition()==3){
                    if(cursor_doc==0){progressBar8.setVisibility(View.VISIBLE);progressBar19.setVisibility(View.VISIBLE);option.setVisibility(View.GONE);xhr_doc();statut_doc=1;}
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        col = findViewById(R.id.crollview);

        col.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The 1500 dp margin is turned into pixels. At density 2.0 the threshold is 3000
                // px, so with content 12000 px tall in a 2000 px viewport, loads start once
                // scrollY reaches 7000.
                int threshold = (int) (1500 * getResources().getDisplayMetrics().density);
                if (scrollY >= (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() - threshold) && !isplain){loadMoreData();}
            }
        });


        page_2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                 // A new page may have more to load, so the empty-reply stop is lifted.
                 isplain = false;
                // Nudges the scroll by one pixel so onScrollChange can run again and check the
                // bottom threshold for the newly shown tab.
                col.post(() -> {col.smoothScrollBy(0, 1); });
            }
        });

        page_2.post(new Runnable() {
            @Override
            public void run() {
                // Once the first layout has run, both the pager and the scroll view are asked to
                // measure and draw again.
                page_2.requestLayout();
                page_2.invalidate();
                col.invalidate();
                col.requestLayout();
            }
        });

     }

    public void loadMoreData() {
        try {
            // Does nothing while a scroll request is pending or while the application's isconnect
            // is not 0.
            if(isLoading==false && ((All)this.getApplicationContext()).isconnect==0){
                 Log.d("fin","la fin");
                progressBar19.setVisibility(View.VISIBLE);
                option.setVisibility(View.GONE);
                // statut_* values: 0 means idle, 1 means a request is pending for that tab, and 11
                // means the last reply was empty. Any value other than 0 blocks further scroll
                // loads for the tab until restruct, onrefresh, structerror or out resets it.
                // isLoading is set only when a request is sent. restruct, structerror and out clear it.
                if(pointer==0){if(statut_all==0){ progressBar6.setVisibility(View.VISIBLE);ipostLoader.getIpostPub(this, database.getConfig(),postResponse,ipost,cursor,"all"); statut_all=1; isLoading = true; } } // Définir l'état de chargement pour éviter les doublons
                // Tabs 1 to 3 go through the xhr_* wrappers with their own offsets, while tab 0
                // reuses postResponse with cursor. Any exception on the way is dropped by the
                // catch below.
                if(pointer==1){if(statut_ecom==0){progressBar6.setVisibility(View.VISIBLE);xhr_ecom();statut_ecom=1; isLoading = true; }    }
                if(pointer==2){if(statut_watch==0){progressBar6.setVisibility(View.VISIBLE);xhr_watch();statut_watch=1; isLoading = true; }    }
                if(pointer==3){if(statut_doc==0){progressBar6.setVisibility(View.VISIBLE);xhr_doc();statut_doc=1; isLoading = true; }        }
            }
        }catch (Exception err){}
    }

    /**
     * Each wrapper sends the page request for one tab at that tab's offset, with the type string
     * getIpostPub receives; replies are filtered again by type in restruct.
     */
    public void xhr_ecom(){ ipostLoader.getIpostPub(this, database.getConfig(),postFor(1),ipost,cursor_ecom,"ecom");}
    public void xhr_watch(){ipostLoader.getIpostPub(this, database.getConfig(),postFor(2),ipost,cursor_watch,"watch"); }
    public void xhr_doc(){ipostLoader.getIpostPub(this, database.getConfig(),postFor(3),ipost,cursor_doc,"doc"); }

    /**
     * Builds a new callback for each request, tagged with the tab, so restruct fills that tab's
     * list and advances that tab's offset.
     */
    private recappost postFor(int tab){
        recappost callback = new recappost(ipost,this);
        callback.tab = tab;
        return callback;
    }



    //--------------------------------generation de la page du contact par le resultats de la requettes
    public  void  xhr_ipostdata(){
        /*chargement et traitement des donnees relatives au contact*/
        ipostLoader.getIpostData(this,database.getConfig(),profileResponse,ipost);

        /*chargement et traitement des donnees relatives aux publication de contact*/
        ipostLoader.getIpostPub(this,database.getConfig(),postResponse,ipost,cursor,"all");
        // Marks tab 0 as pending so a scroll does not send the same first page again. The profile
        // request has no flag of its own.
        statut_all=1;
    }

    /**
     * This is the callback for every post-list request. Each instance routes replies to the tab
     * held in its tab field.
     */
    public class recappost{


        String ip;
        Context context;
        /**
         * 0 all, 1 ecom, 2 watch, 3 doc; restruct compares it with each Page_Post's type.
         */
        int tab;

        public recappost(String val ,page con){
            ip=val;
            context=con;
        }

        public  void  restruct(String response){
            try {

                progressBar6.setVisibility(View.GONE); /*desactivation de la roulette running*/
                progressBar8.setVisibility(View.GONE); /*desactivation de la roulette running*/
                error_tag.setVisibility(View.GONE);
                // Cleared before parsing, so a malformed reply still lets the next scroll send a
                // request.
                isLoading = false;
                // A parse error, or a record without "type" in tabs 1 to 3, jumps to the catch.
                // The rest of the loop, the offset update and the progressBar19/option restore are
                // then skipped.
                JSONArray obj = new JSONArray(response);


                for(int i=0; i < page_all.size(); i++){
                    // Replies go to the tab that sent the request (tab), whichever tab is
                    // selected when the reply arrives.
                    if(page_all.get(i).type=="all" && tab==0){
                        statut_all=0;
                        if(obj.length()==0){statut_all=11;}
                        for (int a=0; a<obj.length(); a++) {
                            page_all.get(i).AddtoList(obj.getJSONObject(a));
                        }
                    }
                    if(page_all.get(i).type=="ecom" && tab==1){
                        statut_ecom=0;
                        if(obj.length()==0){statut_ecom=11;}
                        // Only records whose type is "ec" are kept. The watch and doc branches do
                        // the same with "vid" and "doc", while tab 0 keeps every record.
                        for (int a=0; a<obj.length(); a++) {JSONObject record = obj.getJSONObject(a);if(record.getString("type").equals("ec")){page_all.get(i).AddtoList(record);}}
                    }
                    if(page_all.get(i).type=="watch" && tab==2){
                        statut_watch=0;
                        if(obj.length()==0){statut_watch=11;}
                        for (int a=0; a<obj.length(); a++) {
                            JSONObject objfile=obj.getJSONObject(a);if(objfile.getString("type").equals("vid")){page_all.get(i).AddtoList(objfile);}
                        }

                    }
                    if(page_all.get(i).type=="doc" && tab==3){
                        statut_doc=0;
                        if(obj.length()==0){statut_doc=11;}
                        for (int a=0; a<obj.length(); a++) {JSONObject record = obj.getJSONObject(a);if(record.getString("type").equals("doc")){page_all.get(i).AddtoList(record);}}
                    }
                }

                  // The offset moves by 10 for any non-empty reply, however many records passed
                  // the filter. A reply of 10 with 3 "ec" records still takes cursor_ecom from 0
                  // to 10.
                  if(obj.length()>0){
                      if(tab==0){cursor+=10;}
                      if(tab==1){cursor_ecom+=10;}
                      if(tab==2){cursor_watch+=10;}
                      if(tab==3){cursor_doc+=10;}
                  }else {
                      // isplain is shared by all tabs, so an empty reply on one tab also stops
                      // scroll loads on the others until the pager changes page.
                      isplain=true;
                  }

                progressBar19.setVisibility(View.GONE);option.setVisibility(View.VISIBLE);

            }catch (Exception e){
                Log.d("idsv",e.toString());
            }
        }

        /**
         * A network error resets the flags of all four tabs, not only the one that asked. Offsets
         * are left unchanged, so the next request asks for the same page again.
         */
        public void structerror(VolleyError error) {
            Toast.makeText(context, "Impossible d'actualiser", Toast.LENGTH_SHORT).show();
            statut_all=0;statut_ecom=0;statut_watch=0;statut_doc=0;isLoading = false;
            progressBar19.setVisibility(View.GONE);
            option.setVisibility(View.VISIBLE);
            progressBar6.setVisibility(View.GONE);
            progressBar8.setVisibility(View.GONE);
            error_tag.setVisibility(View.VISIBLE);
        }

        /**
         * Same reset as structerror without the toast; offsets are likewise left as they were.
         */
        public void out() {
            progressBar6.setVisibility(View.GONE);
            progressBar8.setVisibility(View.GONE);
            error_tag.setVisibility(View.VISIBLE);
            progressBar19.setVisibility(View.GONE);
            option.setVisibility(View.VISIBLE);

            statut_all=0;statut_ecom=0;statut_watch=0;statut_doc=0;isLoading = false;
        }
    }

    /**
     * Callback for the profile request; ip is the id used for the cache file name.
     */
    public class recapdata {

        String ip;
        Context context;

        public recapdata(String val ,Context con){
            ip=val;
            context=con;

        }

        /**
         * Draws the live profile, then overwrites the cached copy that onCreate reads on the next
         * open. If parsing or setView throws, the catch skips the save.
         */
        public  void  restruct(String response){
            try {
                JSONObject obj = new JSONObject(response);
                setView(obj);
                save_ipost_data(ip,obj);

            }catch (Exception e){
                Log.d("Ecx", e.toString());
            }


        }

        /**
         * out and structerror do nothing, so on failure the screen keeps whatever the cached copy
         * drew.
         */
        public void out() {

        }

        public void structerror(VolleyError error) {

        }
    }

    /**
     * Usually runs at least twice per open, once with the cached object and once with the live
     * one, and again after each refresh. That is why each row is hidden first and every click
     * listener is set anew. Each try block stops at its first missing key or bad value, leaving
     * the later views in that block as they were.
     */
    public  void setView(JSONObject obj){

        //-----initialisation dees variables utiliser

        ImageView cover = findViewById(R.id.account_cover);
        ImageView profil = findViewById(R.id.account_profil);
        ImageView credibility = findViewById(R.id.post_head_badge);
        LinearLayout location_box = findViewById(R.id.account_location);
        TextView nom = findViewById(R.id.account_nom);
        TextView ipost_text = findViewById(R.id.account_ipost);
        TextView pays = findViewById(R.id.account_pays);
        TextView ville = findViewById(R.id.account_ville);
        TextView inst = findViewById(R.id.account_inconnect);


        try {

            // "nom" is required here and "profil" further down; if either is missing, the catch
            // skips the rest of this block.
            nom.setText(obj.getString("nom"));
            ipost_text.setText(obj.getString("ipost"));

            // Country prefers a non-empty "pays"; otherwise "pays_location" is shown and the
            // location box is hidden when it is empty. With neither key, nothing here changes.
            if(obj.has("pays") && obj.getString("pays").isEmpty()==false){ pays.setText(obj.getString("pays"));}
            else if(obj.has("pays_location")){
               pays.setText(obj.getString("pays_location"));
              if( obj.getString("pays_location").equals("")    ){location_box.setVisibility(View.GONE);}
            }

            if(obj.has("ville")){
                if(obj.getString("ville").equals("")){ville.setVisibility(View.GONE);}else { ville.setText(obj.getString("ville"));}
            }else {ville.setVisibility(View.GONE);}


            String tx1= getString(R.string.connecter);
            String tx2=getString(R.string.connexion);
            long contact_c=0,contact_s=0;
            // The counters arrive as strings and are parsed to long; missing keys show 0. A
            // non-numeric value throws and skips the cover, profile image and badge below.
            if(obj.has("insuivre")){contact_c=Long.parseLong(obj.getString("insuivre"));}
            if(obj.has("outsuivre")){contact_s=Long.parseLong(obj.getString("outsuivre"));}
            inst.setText( LinkUtils.formatNumber(contact_c)  + "  "+tx1+" • "+ LinkUtils.formatNumber(contact_s)  +tx2 );


            // The cover is loaded through ImageGen. A tap opens PictureVisio with the second
            // element of the array that database.getFile returns for the cover name; the profile
            // image below works the same way.
            if(obj.has("cover") && obj.getString("cover").equals("")==false){   new ImageGen(this,cover,obj.getString("cover"),database);
                cover.setOnClickListener(v -> {try {
                    Intent intent1 = new Intent(this, PictureVisio.class);intent1.putExtra("image",database.getFile(obj.getString("cover"))[1]);startActivity(intent1);
                }catch (Exception e){Log.d("edrf",e.toString());}});
            }

            new ImageGen(this,profil,obj.getString("profil"),database);
            profil.setOnClickListener(v -> {try {
                Intent intent1 = new Intent(this, PictureVisio.class);intent1.putExtra("image",database.getFile(obj.getString("profil"))[1]);startActivity(intent1);
            }catch (Exception e){Log.d("edrf",e.toString());}});

            // The badge is visible unless "certifier" is missing or equal to "0".
            credibility.setVisibility(View.VISIBLE);
            if(obj.has("certifier")==false){credibility.setVisibility(View.GONE);}
            else {if(obj.getString("certifier").equals("0")){ credibility.setVisibility(View.GONE); }}

        }catch (Exception e){
            Log.d("logf",e.toString());
        }


        try {

            TextView header_title=findViewById(R.id.post_head_title);
            TextView date=findViewById(R.id.post_head_title_date);
            ImageView profil_post=findViewById(R.id.post_head_profil);
            ImageView badge_profil=findViewById(R.id.post_head_badge_);

            // The header bar gets its own copy of the badge, name, id and profile image, using the
            // same certifier rule.
            badge_profil.setVisibility(View.VISIBLE);
            if(obj.has("certifier")==false){badge_profil.setVisibility(View.GONE);}
            else {if(obj.getString("certifier").equals("0")){ badge_profil.setVisibility(View.GONE); }}

            header_title.setText(obj.getString("nom"));
            date.setText(obj.getString("ipost"));
            ipost_text.setText(obj.getString("ipost"));

            LinearLayout ln_web=findViewById(R.id.page_ln_web);
            LinearLayout ln_tel=findViewById(R.id.page_ln_tel);
            LinearLayout ln_email=findViewById(R.id.page_ln_email);
            LinearLayout ln_zone=findViewById(R.id.page_ln_zone);
            LinearLayout ln_commentaire=findViewById(R.id.page_ln_comment);

            // Each row is hidden first, so a later call where the value is empty hides it again. A
            // tap opens the value with ACTION_VIEW, and a failure such as no app handling the URI
            // is ignored.
            ln_web.setVisibility(View.GONE);
            if(obj.has("web") && obj.getString("web").equals("")==false){
                ln_web.setOnClickListener(v -> {
                    try {
                        String url = obj.getString("web");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }catch (Exception err){ }

                });
                ln_web.setVisibility(View.VISIBLE);
                TextView ln_web_value=findViewById(R.id.page_ln_web_value);
                ln_web_value.setText(obj.getString("web"));
            }

            ln_tel.setVisibility(View.GONE);
            if(obj.has("tel") && obj.getString("tel").equals("")==false){
                ln_tel.setOnClickListener(v -> {
                    try {
                        // The number is sent as a tel: URI, and the address below as a mailto:
                        // URI.
                        String phoneNumber = "tel:"+obj.getString("tel");
                        Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(phoneNumber));
                        startActivity(callIntent);
                    }catch (Exception err){ }
                });
                ln_tel.setVisibility(View.VISIBLE);
                TextView ln_tel_value=findViewById(R.id.page_ln_tel_value);
                ln_tel_value.setText(obj.getString("tel"));
            }

            ln_email.setVisibility(View.GONE);
            if(obj.has("email") && obj.getString("email").equals("")==false){
                ln_email.setOnClickListener(v -> {
                    try {
                        String emailAddress = "mailto:"+obj.getString("email");
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailAddress));
                        startActivity(emailIntent);
                    }catch (Exception err){ }
                });
                ln_email.setVisibility(View.VISIBLE);
                TextView ln_email_value=findViewById(R.id.page_ln_email_value);
                ln_email_value.setText(obj.getString("email"));
            }



            ln_commentaire.setVisibility(View.GONE);
            // The comment row shows only for a non-empty "commentaire"; its text is filled further
            // down.
            if( obj.has("commentaire") && obj.getString("commentaire").isEmpty()==false ){ln_commentaire.setVisibility(View.VISIBLE); }


            new ImageGen(this,profil_post ,obj.getString("profil"),database);

        }catch (Exception e){
            Log.d("logf",e.toString());
        }



        // A new options sheet is built on every setView call and bound to post_head_option below,
        // so the menu always acts on the latest profile object.
        ContactOptionPage contact=new ContactOptionPage(this,obj,database);
        contact.setType("page");
        contact.setEvent(new ContactOptionPage.Event() {
            @Override
            public void onrefresh() {
                 // Resets all offsets and flags and returns to tab 0, so every tab fetches its
                 // first page again from offset 0.
                 col.smoothScrollTo(0, 0);
                cursor=0;cursor_doc=0;cursor_watch=0;cursor_ecom=0;pointer=0;statut_all=0;statut_ecom=0;statut_watch=0;statut_doc=0;
                // The lists loaded so far are emptied, so the first pages fetched again are not added twice.
                for(int i=0; i < page_all.size(); i++){page_all.get(i).records.clear(); if(page_all.get(i).adp != null) page_all.get(i).adp.notifyDataSetChanged();}
                 // The spinners shown here are hidden by restruct or by the error callbacks.
                 progressBar6.setVisibility(View.VISIBLE);progressBar8.setVisibility(View.VISIBLE);xhr_ipostdata();
                 menu.getTabAt(0).select();
            }

            @Override
            public void ontopscroll() {
                col.smoothScrollTo(0, 0);
            }
        });
        // isconnect(1) marks the contact as already in the application's contact_ip list.
        if(((All)getApplication()).contact_ip.contains(ipost)) {contact.isconnect(1);}
        contact.setAdpContact();


        Button follow = findViewById(R.id.sub_follow_btn);
        ProgressBar progressBarf5 = findViewById(R.id.progressBar5);
        LinearLayout connect_panel=findViewById(R.id.btn_action_follow);
        // followResult receives the spinner, button and panel so it can update them when the
        // follow reply arrives.
        followResult.setMarketResponse(progressBarf5,follow);
        followResult.setData(ipost,"0");
        followResult.setLayout(connect_panel);
        // A tap swaps the button for the spinner before follow_contact is sent with the "0" value
        // also given to setData.
        follow.setOnClickListener(v -> { progressBarf5.setVisibility(View.VISIBLE);follow.setVisibility(View.GONE);
            accountApi.follow_contact(this, database.getConfig(),followResult,ipost,"0");});



        findViewById(R.id.post_head_option).setOnClickListener(v -> {contact.show();});


        CardView card=findViewById(R.id.open_statut);
        TextView open_statut=findViewById(R.id.open_timing);
        String valuif="0";
        try {
            // The open/closed card needs both time_in and time_out; if either is missing or empty,
            // the card is hidden.
            if (obj.has("time_in")==false || obj.getString("time_in").isEmpty() ||  obj.has("time_out")==false || obj.getString("time_out").isEmpty() ){
                card.setVisibility(View.GONE);
            }else{
                // verifierEtatOuverture returning "0" means open. Any other value tints the card
                // red and shows the closed text, and an exception hides the card.
                valuif   = LinkUtils.verifierEtatOuverture(obj.getString("time_in"), obj.getString("time_out"));

                if(valuif.equals("0")){open_statut.setText(getString(R.string.ouvert));}else {
                    card.setBackgroundTintList(android.content.res.ColorStateList.valueOf( androidx.core.content.ContextCompat.getColor(this, R.color.red_or)));
                    open_statut.setText(getString(R.string.ferme));
                }
            }

        }catch (Exception err){card.setVisibility(View.GONE); }

        TextView domaine = findViewById(R.id.domaine_info);

        try {
            // optString gives an empty string for a null value, so a present but null "domaine"
            // also hides the view.
            if(obj.has("domaine") && obj.optString("domaine").isEmpty()==false) {

                domaine.setText(obj.getString("domaine"));

            }else {domaine.setVisibility(View.GONE);}
        }catch (Exception err){}

        TextView commentaire_info = findViewById(R.id.commentaire_info);
        // optString yields an empty string for a missing key, so a missing or empty comment hides
        // the view. Otherwise the text goes to makeTextViewResizable with 3 and the voir_plus
        // label. This line is outside any try, so a null obj throws out of setView here.
        if(obj.optString("commentaire").isEmpty()==false){
            commentaire_info.setText(obj.optString("commentaire"));
            LinkUtils.makeTextViewResizable(commentaire_info, 3, getString(R.string.voir_plus), true);
        }else{commentaire_info.setVisibility(View.GONE);}









    }

    /**
     * Writes the profile JSON as one line to idspace/dataobjets/profils/<ip>.json under the app's
     * external files directory, replacing any earlier copy. The folder is not created here: when
     * it is absent, FileWriter throws and the error is only logged.
     */
    public  void save_ipost_data(String ip,JSONObject data){
        // Chemin du fichier dans le répertoire externe privé
        File file = new File(getExternalFilesDir(null), "idspace/dataobjets/profils" + "/" + ip+".json");

        // Convertir l'objet JSON en chaîne et l'écrire dans le fichier
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(data.toString());
            writer.flush();
            System.out.println("Fichier JSON enregistré : " + file.getAbsolutePath());

            Log.d("rl","json enregistrer ");
        } catch (Exception e) {
            Log.d("rl",e.toString());
        }
    }

    /**
     * Reads back what save_ipost_data wrote. It returns null when the file is absent, unreadable
     * or not a JSON object.
     */
    public JSONObject getProfildata(String ip) {
        // Chemin du fichier dans le répertoire externe privé
        File file = new File(getExternalFilesDir(null), "idspace/dataobjets/profils" + "/" + ip+".json");

        // Vérifier si le fichier existe
        if (!file.exists()) {
            Log.d("rl","fichier 404");
            return null;
        }

        // Lire le contenu du fichier
        StringBuilder jsonContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; the single-line output of save_ipost_data
                // needs none.
                jsonContent.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl",e.toString());
            return null;
        }

        // Convertir le contenu en JSONObject
        try {
            return new JSONObject(jsonContent.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl",e.toString());
            return null;
        }
    }


    @Override
    public void onBackPressed() {
        // The overridden finish runs first, so its slide transition is applied before
        // super.onBackPressed.
        finish();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish(): it applies slide_in_left and slide_out_right in place of the
        // default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
