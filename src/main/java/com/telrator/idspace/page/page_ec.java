/*
 * Shows a shop page for one account, picked by the "ipost" intent extra: a header with profile
 * fields, contact shortcuts and opening status, and a paged grid of products. On creation it asks
 * getUc for fresh profile data with a recapdata callback, starts loading the first product page,
 * and renders any profile JSON cached on external storage. When fresh data arrives, recapdata
 * renders it again and overwrites the cache. Product pages come from sReq as the scroll view nears
 * its end, with the offset advancing by 20 per response; isLoading prevents overlapping requests
 * and isplain stops loading once an empty page comes back.
 */
package com.telrator.idspace.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.AdpEcProduit;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ContactOptionPage;
import com.telrator.idspace.log.GridSpacingEcDecoration;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.getAb;
import com.telrator.idspace.xhr.getUc;
import com.telrator.idspace.xhr.sReq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class page_ec extends AppCompatActivity {
    List<JSONObject> list= new ArrayList<>();
    /**
     * Keys of every product already added to the adapter, used to skip duplicates across pages and
     * refreshes; it is never cleared here.
     */
    List<String> loadedKeys = new ArrayList<>();
    AdpEcProduit adapter;
    GridLayoutManager manager;
    RecyclerView grid;
    String ipost;
    /**
     * cursor is the offset sent to sReq.getShopData and advances by 20 after each successful
     * response, whatever the number of items returned.
     */
    public int cursor,cursor_watch,cursor_promo,cursor_categ;
    NestedScrollView col ;
    ProgressBar progressBar6,progressBar8,progressBar19;
    TextView none_data,error_tag;
    public LinearLayout connect_panel;
    DatabaseManager database;
    getAb accountRequest;
    return_follow followHandler;
    recapdata recap;
    /**
     * True while a product request is in flight, so scroll events cannot start a second one.
     */
    private boolean isLoading=false;
    /**
     * Set once the server returns an empty page, which stops scroll-triggered loading until the
     * contact page's refresh clears it.
     */
    private boolean isplain=false;
    ImageButton option;
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_page_ec);
        // Pads the left, right and bottom for system bars but leaves the top at 0, so the layout
        // draws under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        ipost = getIntent().getStringExtra("ipost");
        cursor=0;
        cursor_watch=0;
        cursor_promo=0;
        cursor_categ=0;
        progressBar19 = findViewById(R.id.progressBar19);
        option=findViewById(R.id.post_head_option);
        connect_panel=findViewById(R.id.btn_action_follow);
        progressBar6 = findViewById(R.id.progressBar6);
        progressBar8 = findViewById(R.id.progressBar8);
        error_tag= findViewById(R.id.notconnecterror);
        none_data= findViewById(R.id.none_data);
        grid = findViewById(R.id.produit_ex);
        // Two columns in portrait and four otherwise; the spacing decoration below must get the
        // same count to lay out its gaps.
        int spanCount;
// Récupérer l'orientation actuelle de l'écran
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2; // Mode portrait
        } else {
            spanCount = 4; // Mode paysage
        }
        manager=new GridLayoutManager(this, spanCount);
        grid.setLayoutManager(manager);
        grid.setLayoutManager(manager);
        int spacing = dpToPx(7);
        grid.addItemDecoration(new GridSpacingEcDecoration(spanCount, spacing, true));
        adapter=new AdpEcProduit(this);
        grid.setAdapter(adapter);
        database= ((All)getApplication()).getDb();
        accountRequest = new getAb();
        followHandler=new return_follow(this,database);
        // The follow panel is hidden when the application's contact_ip collection already holds
        // this ipost.
        if(((All)getApplication()).contact_ip.contains(ipost))
        {
            connect_panel.setVisibility(View.GONE);
        }
        ipostRequest=new getUc();
        // Log.d is passed ipost straight from the intent and has no null guard, so a missing extra
        // fails here.
        Log.d("lod",ipost);
        recap= new recapdata(ipost,this);
        // The request is started before the cached profile is rendered; whenever the response
        // arrives, recapdata.restruct calls setView again with the fresh data.
        xhr_ipostdata();
        try {
            // getProfildata returns null when there is no cache file, in which case setView fails
            // partway through; the catch logs that and lets onCreate go on.
            setView(getProfildata(ipost));
        }catch (Exception e) {
            Log.e("lod",e.toString());
        }
        col = findViewById(R.id.crollview);
// Listener de scroll
        col.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int distanceInDp = 1500;  // Définir la distance souhaitée en dp
                // Example: on a device with density 2.0 this gives 3000 px. With 10000 px of
                // content and a 2000 px viewport, loading begins once scrollY reaches 5000.
                int distanceInPx = (int) (distanceInDp * getResources().getDisplayMetrics().density);  // Convertir en pixels

                // Vérifie si la position du défilement est proche de la fin
                if (scrollY >= v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() - distanceInPx) {
                    if(!isplain)loadMoreData();
                }
            }
        });
        // Posted so it runs after the current layout pass, forcing the RecyclerView and its
        // enclosing NestedScrollView to measure again once the grid has been attached.
        col.post(new Runnable() {
            @Override
            public void run() {
                // Force RecyclerView à recalculer son layout
                grid.requestLayout();
                grid.invalidate();
                col.invalidate();
                col.requestLayout();
            }
        });
    }
    /**
     * The float from applyDimension is truncated by the cast, so 7 dp at density 2.625 gives
     * 18.375 and then 18 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    private void loadMoreData() {
        try {
            // Loads only when no request is running and the application's isconnect field is 0;
            // any exception here is swallowed.
            if (!isLoading  && ((All)getApplicationContext()).isconnect==0) {
                progressBar19.setVisibility(View.VISIBLE);
                option.setVisibility(View.GONE);
                load_ec_data();
            }
        }catch (Exception e){}
    }
    private getUc ipostRequest;
    private void xhr_ipostdata() {
        // Fires the profile request through recap and then always loads the product page at the
        // current cursor, so a refresh reloads both.
        ipostRequest.getIpostDataEc(this,database.getConfig(),recap,ipost);
        load_ec_data();
    }
    @Override
    public void finish() {
        super.finish();
        // Plays the slide animation whenever the activity closes, including through the back
        // button and the back_finish view.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    private void load_ec_data() {
        isLoading=true;
        progressBar6.setVisibility(View.VISIBLE);
        sReq.getShopData(this,database.getConfig(),ipost,cursor,  new sReq.xhr()  {
            @Override
            public void onresponse(String response) {
                progressBar8.setVisibility(View.GONE);
                progressBar6.setVisibility(View.GONE);
                error_tag.setVisibility(View.GONE);
                cursor+=20;
                try {
                    // Captured before any items are added, so it marks where the new range starts.
                    // Example: with 20 products shown and a page of 20 of which 5 keys are already
                    // known, 15 are appended and notifyItemRangeInserted(20, 15) is sent.
                    int previousSize = adapter.list.size();
                    JSONArray jsonArray=new JSONArray(response);
                    int newItemsInserted = 0;
                    for(int i=0;i<jsonArray.length();i++) {
                        if (!loadedKeys.contains(jsonArray.getJSONObject(i).getString("key"))) {
                            loadedKeys.add(jsonArray.getJSONObject(i).getString("key"));
                            adapter.list.add(jsonArray.getJSONObject(i));
                            newItemsInserted++;
                        }
                    }
                    if (newItemsInserted > 0) {
                        adapter.notifyItemRangeInserted(previousSize, newItemsInserted);
                    } else {
                        // Nothing new was added, such as after a refresh that returns only known
                        // keys, so a full rebind is requested instead of a range insert.
                        adapter.notifyDataSetChanged();
                    }
                    isLoading=false;
                    // An empty page ends pagination; the "no data" label appears only if nothing
                    // has ever been loaded.
                    if (jsonArray.length() == 0){
                        if(adapter.list.isEmpty())none_data.setVisibility(View.VISIBLE);
                        isplain = true;

                    }
                }catch (Exception e){
                    Log.d("market_post",e.toString());
                    isLoading=false;
                }
                progressBar19.setVisibility(View.GONE);
                option.setVisibility(View.VISIBLE);
            }
            @Override
            public void onerror(VolleyError error) {
                progressBar8.setVisibility(View.GONE);
                progressBar6.setVisibility(View.GONE);
                // Unlike out(), a network error also shows the not-connected label, and that label
                // stays until a later response succeeds.
                error_tag.setVisibility(View.VISIBLE);
                isLoading=false;
                progressBar19.setVisibility(View.GONE);
                option.setVisibility(View.VISIBLE);
            }
            @Override
            public void out() {
                progressBar8.setVisibility(View.GONE);
                progressBar6.setVisibility(View.GONE);
                isLoading=false;
                progressBar19.setVisibility(View.GONE);
                option.setVisibility(View.VISIBLE);

            }
        });
    }
    public void setView(JSONObject user) {
        ImageView cover = this.findViewById(R.id.account_cover);
        ImageView info = this.findViewById(R.id.account_profil);
        ImageView certi=findViewById(R.id.post_head_badge);
        LinearLayout pays_field_= this.findViewById(R.id.account_location);
        TextView nom=this.findViewById(R.id.account_nom);
        // Inside setView, ipost is this local TextView and hides the field, so the account id is
        // read as this.ipost.
        TextView ipost=this.findViewById(R.id.account_ipost);
        TextView pays=this.findViewById(R.id.account_pays);
        TextView ville=this.findViewById(R.id.account_ville);
        TextView conn=this.findViewById(R.id.account_inconnect);
        Button follow_btn=findViewById(R.id.sub_follow_btn);
        ProgressBar follow_progress=findViewById(R.id.progressBar5);
        LinearLayout connect_panel=findViewById(R.id.btn_action_follow);
        followHandler.setMarketResponse(follow_progress,follow_btn);
        // The follow handler and the button below both use this.ipost with the flag "0", and the
        // panel and spinner are handed over so the handler can update them when the follow request
        // returns.
        followHandler.setData(this.ipost,"0");
        followHandler.setLayout(connect_panel);
        follow_btn.setOnClickListener(v->
        {
            follow_progress.setVisibility(View.VISIBLE);
            follow_btn.setVisibility(View.GONE);
            accountRequest.follow_contact(this,database.getConfig(),followHandler,this.ipost,"0");
        });
        ContactOptionPage contactPage=new ContactOptionPage(this,user,database);
        contactPage.setType("ec");
        contactPage.setEvent(new ContactOptionPage.Event() {
            @Override
            public void onrefresh() {
                col.smoothScrollTo(0, 0);
                cursor=0;
                isplain=false;
                progressBar6.setVisibility(View.VISIBLE);
                progressBar8.setVisibility(View.VISIBLE);
                xhr_ipostdata();
            }
            @Override
            public void ontopscroll() {
                col.smoothScrollTo(0, 0);
            }
        });
        if(((All)getApplication()).contact_ip.contains(this.ipost))
            contactPage.isconnect(1);
        contactPage.setAdpContact();
        findViewById(R.id.post_head_option).setOnClickListener(V->{
            contactPage.show();
        });
        // Each step in this block runs in order, and a missing key or a bad value stops all the
        // steps after it. For example, if "nom" is missing, the images, click listeners and back
        // button are never set up.
        try {
            nom.setText(user.getString("nom"));
            ipost.setText(user.getString("ipost"));
            // A non-empty "pays" wins. Otherwise "pays_location" is shown, and the location row is
            // hidden only when that value is empty.
            if(user.has("pays")&&!user.getString("pays").isEmpty())
                pays.setText(user.getString("pays"));
            else if(user.has("pays_location")) {
                pays.setText(user.getString("pays_location"));
                if(user.getString("pays_location").equals(""))
                {
                    pays_field_.setVisibility(View.GONE);
                }
            }
            if(user.has("ville")) {
                if(user.getString("ville").equals("")){
                    ville.setVisibility(View.GONE);
                }
                else
                    ville.setText(user.getString("ville"));}
            else {
                ville.setVisibility(View.GONE);
            }
            String word_c=this.getString(R.string.connecter);
            String in_connect;
            if(user.has("insuivre"))in_connect=user.getString("insuivre");
            else in_connect="0";
            // "insuivre" defaults to "0". A value that is not a whole number makes Long.parseLong
            // throw, which ends this block.
            conn.setText(LinkUtils.formatNumber(Long.parseLong(in_connect)) +"  "+ word_c);
            if(user.has("cover")&&!user.getString("cover").equals("")) {
                new ImageGen(this,cover,user.getString("cover"),database);
                cover.setOnClickListener(V->
                {
                    try {
                        Intent intent = new Intent(this, PictureVisio.class);
                        // getFile is indexed at [1] to obtain the value passed to PictureVisio as
                        // the "image" extra; any failure is only logged.
                        intent.putExtra("image", database.getFile(user.getString("cover"))[1]);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.d("edrf",e.toString());
                    }
                });
            }
            new ImageGen(this,info,user.getString("profil"),database);
            info.setOnClickListener(V->
            {
                try {
                    Intent intent = new Intent(this, PictureVisio.class);
                    intent.putExtra("image", database.getFile(user.getString("profil"))[1]);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("edrf",e.toString());
                }
            });
            // The badge shows unless "certifier" is missing or exactly "0"; the header badge below
            // follows the same rule.
            certi.setVisibility(View.VISIBLE);
            if(user.has("certifier"))
            {
                if (user.getString("certifier").equals("0")) certi.setVisibility(View.GONE);
            }
            else {
                certi.setVisibility(View.GONE);
            }
            findViewById(R.id.open_page_tel).setOnClickListener(V->
            {
                try {
                    String phoneNumber = user.getString("tel");
                    String encodedNumber = "tel:" + phoneNumber;

                    // A "tel:" URI with ACTION_VIEW opens the dialer with the number filled in,
                    // not a direct call.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedNumber));
                    startActivity(intent1);
                }catch (Exception e){}
            });
            findViewById(R.id.open_page_wa).setOnClickListener(V->
            {
                try {
                    String phoneNumber = user.getString("tel");
                    String encodedURL = "https://wa.me/" + phoneNumber;
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedURL));
                    startActivity(intent1);
                }catch (Exception e){}
            });
            findViewById(R.id.open_page).setOnClickListener(V->
            {
                Intent intent1=new Intent(this, page.class);
                intent1.putExtra("ipost",this.ipost);
                startActivity(intent1);
            });
            findViewById(R.id.back_finish).setOnClickListener(V-> {
                finish();
            });
        }catch (Exception e) {
            Log.d("logf",e.toString());
        }
        try {
            TextView title = this.findViewById(R.id.post_head_title);
            TextView d =this.findViewById(R.id.post_head_title_date);
            ImageView iv = this.findViewById(R.id.post_head_profil);
            ImageView certired = this.findViewById(R.id.post_head_badge_);
            certired.setVisibility(View.VISIBLE);
            if(user.has("certifier"))
            {
                if (user.getString("certifier").equals("0")) certired.setVisibility(View.GONE);
            }
            else {
                certired.setVisibility(View.GONE);
            }
            title.setText(user.getString("nom"));
            d.setText(user.getString("ipost"));
            ipost.setText(user.getString("ipost"));
            LinearLayout ln_web=this.findViewById(R.id.page_ln_web);
            LinearLayout ln_tel=this.findViewById(R.id.page_ln_tel);
            LinearLayout ln_email=this.findViewById(R.id.page_ln_email);
            LinearLayout ln_zone=this.findViewById(R.id.page_ln_zone);
            LinearLayout ln_comment=this.findViewById(R.id.page_ln_comment);
            // Each contact row starts hidden and is shown only when its key exists with a
            // non-empty value, so rows set by an earlier call are reset.
            ln_web.setVisibility(View.GONE);
            if(user.has("web")&&
                    !user.getString("web").equals(""))
            {
                ln_web.setVisibility(View.VISIBLE);
                TextView tv=this.findViewById(R.id.page_ln_web_value);
                tv.setText(user.getString("web"));
            }
            ln_tel.setVisibility(View.GONE);
            if(user.has("tel")&&
                    !user.getString("tel").equals("")){
                ln_tel.setVisibility(View.VISIBLE);
                TextView tv=this.findViewById(R.id.page_ln_tel_value);
                tv.setText(user.getString("tel"));
            }
            ln_email.setVisibility(View.GONE);
            if(user.has("email")&&
                    !user.getString("email").equals("")){
                ln_email.setVisibility(View.VISIBLE);
                TextView tv=this.findViewById(R.id.page_ln_email_value);
                tv.setText(user.getString("email"));
            }
            ln_comment.setVisibility(View.GONE);
            if(user.has("commentaire")&&!
                    user.getString("commentaire").equals("")){
                // Only the row is shown here; the comment text itself is set near the end of
                // setView.
                ln_comment.setVisibility(View.VISIBLE);
            }
            new ImageGen(this,iv,user.getString("profil"),database);
        } catch (Exception e) {
            Log.d("logf",e.toString());
        }
        CardView statuscard=findViewById(R.id.open_statut);
        TextView ouvertle=findViewById(R.id.open_timing);
        try {
            if(user.has("time_in")&&
                    !user.getString("time_in").isEmpty()&&user.has("time_out")&&
                    !user.getString("time_out").isEmpty()) {
                // A result of "0" from verifierEtatOuverture shows the open label. Any other
                // result tints the card red and shows the closed label; missing times or an
                // exception hide the card.
                if (LinkUtils.verifierEtatOuverture(user.getString("time_in"), user.getString("time_out")).equals("0"))
                    ouvertle.setText(getString(R.string.ouvert));
                else {
                    statuscard.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_or)));
                    ouvertle.setText(getString(R.string.ferme));
                }
            }
            else
            {
                statuscard.setVisibility(View.GONE);
            }
        }catch (Exception e){
            statuscard.setVisibility(View.GONE);
        }
        TextView c_info=findViewById(R.id.commentaire_info);
        // optString returns an empty string for a missing key, so no exception can happen here.
        // Long text is cut to 3 lines with a "see more" link.
        if(!user.optString("commentaire").isEmpty()){
            c_info.setText(user.optString("commentaire"));
            LinkUtils.makeTextViewResizable(c_info, 3, getString(R.string.voir_plus), true);
        }
        else {
            c_info.setVisibility(View.GONE);
        }
    }
    public void save_ipost_data(String ipost,JSONObject map){
        // Writes to the app's external files directory. Parent folders are not created here, so if
        // they are missing the write throws and the error is only logged.
        File outp; outp = new File(this.getExternalFilesDir(null),  "idspace/dataobjets/profils/"+ipost+".json");
        try{ try (FileWriter fileWriter = new FileWriter(outp)) {
            fileWriter.write(map.toString());
            fileWriter.flush();
            System.out.println("Fichier JSON enregistré : " + outp.getAbsolutePath());
            Log.d("rl","json enregistrer ");
        }}catch (Exception e){
            Log.d("rl",e.toString());
        }
    }
    /**
     * Reads the file written by save_ipost_data. It returns null when the file is missing,
     * unreadable or not valid JSON.
     */
    public JSONObject getProfildata(String ipost) {
        File inputFile = new File(this.getExternalFilesDir(null),  "idspace/dataobjets/profils/"+ipost+".json");
        if(!inputFile.exists()){
            Log.d("rl","fichier 404");
            return null;
        }
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which keeps the JSON valid because the file
                // was written as a single toString line.
                contentBuilder.append(line);
            }
            JSONObject restaurantsObjects=new JSONObject(String.valueOf(contentBuilder));
            return restaurantsObjects;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl",e.toString());
        }
        return null;
    }
    /**
     * An inner class, so restruct can call the activity's setView and save_ipost_data. out and
     * structerror do nothing, so a failed request leaves whatever view the cache produced.
     */
    public class recapdata{
        String ip;
        Context context;
        public recapdata(String ip,Context context){
            this.ip=ip;
            this.context=context;
        }
        public void out() {
        }
        public void structerror(VolleyError error) {
        }
        public void restruct(String data) {
            try {
                JSONObject json=new JSONObject(data);
                setView(json);
                save_ipost_data(this.ip,json);
            }catch (Exception e){
                Log.d("Ecx",e.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish() runs first so the slide-out animation is applied before the default back
        // handling.
        finish();
        super.onBackPressed();
    }
}
