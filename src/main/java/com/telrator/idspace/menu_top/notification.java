/*
 * Shows a notification list that loads page by page as the user scrolls. recup requests the page
 * at offset cursor through getXc.getNotification, and the recv_data callbacks append the returned
 * JSON objects to the adapter's list, move cursor by 20 and clear isLoading. An empty page sets
 * isplain, after which recup sends nothing more. When the first page is empty or fails, the log
 * layout with its no-data or no-connection view replaces the list, and tapping the no-connection
 * view retries the same offset.
 */
package com.telrator.idspace.menu_top;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpNotification;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.getXc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class notification extends AppCompatActivity {

    /**
     * cursor is the offset of the next page to request; isplain becomes 1 once a page comes back
     * empty and stops further requests.
     */
    int cursor = 0, isplain = 0;
    getXc xhr;
    AdpNotification adp;
    RecyclerView page;
    ImageButton ico;
    DatabaseManager db;
    LinearLayoutManager manager;
    LinearLayout log,none_connection;
    ProgressBar bar;
    TextView none_data;
    recv_data rcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_notification);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);

        db = ((All) getApplicationContext()).getDb();
        page=findViewById(R.id.notfi_panel);
        ico=findViewById(R.id.search_btn);
        log=findViewById(R.id.log);
        bar=findViewById(R.id.progressBar8);
        none_data=findViewById(R.id.none_data);
        rcv=new recv_data();
        none_connection=findViewById(R.id.none_connection);

        findViewById(R.id.back_finish).setOnClickListener((v)->{
            finish();
        });

         xhr=new getXc();

        // Starts empty; recv_data appends straight to adp.list, so that list holds every loaded
        // notification.
        adp = new AdpNotification(new ArrayList<>(), this,db);

        // The adapter already exists at this point, so the response callback can append to it.
        recup();


        // Retries with the unchanged cursor, so the page that failed is requested again.
        none_connection.setOnClickListener((c)->{
            recup();
        });






        manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        page.setLayoutManager(manager);
        page.setAdapter(adp);

        // Optimisation de la performance
        page.setItemViewCacheSize(10); // Limite la mise en cache des éléments
        // Pool qui ne conserve aucune vue recyclée
        page.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
            @Override
            public void putRecycledView(RecyclerView.ViewHolder scrap) {

            }
        });

        page.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Requests the next page once the last visible row is within 5 of the end;
                    // e.g. with 40 rows loaded, showing row 35 triggers it. isLoading then blocks
                    // more requests until recv_data clears it.
                    if (!isLoading && (lastVisibleItem + 5) >= totalItemCount & !isLoading) {
                            recup();
                            isLoading = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            }
        });



    }

    /**
     * Does nothing once isplain is set; otherwise shows the progress bar, hides the search icon
     * and status views, and asks for the page at the current cursor.
     */
    public void recup(){

        if(isplain==0){
            bar.setVisibility(View.VISIBLE);
            ico.setVisibility(View.GONE);
            none_connection.setVisibility(View.GONE);
            none_data.setVisibility(View.GONE);

            xhr.getNotification(notification.this, db.getConfig(),rcv,cursor);
        }
    }

    private boolean isLoading = false; // Empêche les appels répétitifs





    public class recv_data{
        public void restruct(String data){
            bar.setVisibility(View.GONE);
            ico.setVisibility(View.VISIBLE);
            none_connection.setVisibility(View.GONE);
            none_data.setVisibility(View.GONE);

            // On the first page the list replaces the log layout and RecupNotif is called on the
            // application's index; any exception from that call is ignored.
            if(cursor==0){
                log.setVisibility(View.GONE);
                page.setVisibility(View.VISIBLE);
                try{
                    ((All) getApplication()).index.RecupNotif();
                }catch (Exception e){}
            }

        try{
            JSONArray obj= new JSONArray(data);

            // Any empty page, first or later, marks the end of the feed.
            if(obj.length()==0){isplain=1;}
            // Empty first page: shows the no-data message and returns before cursor and isLoading
            // are changed.
            if(cursor == 0  && obj.length()==0){
                 
                log.setVisibility(View.VISIBLE);
                page.setVisibility(View.GONE);
                none_data.setVisibility(View.VISIBLE);
                return;
                
            }else{
                // New rows go after the current ones and only that range is announced; e.g. with
                // 20 rows, a page of 20 inserts positions 20 to 39.
                int pos = adp.list.size();
                for (int i = 0; i < obj.length(); i++) {
                    try{
                        JSONObject js= obj.getJSONObject(i);
                        adp.list.add(js);
                    }catch (Exception e){}
                }
                adp.notifyItemRangeInserted(pos, obj.length());  // Mise à jour optimisée
            }
        }catch (Exception e){

        }

            // Reached after an appended page and also when data is not a JSON array, so the offset
            // moves by 20 in both cases, e.g. from 0 to 20 after the first page.
            cursor=cursor+20;
            isLoading = false;

        }
        /**
         * cursor is left unchanged so a retry asks for the same page; only a failure on the first
         * page hides the list behind the log layout.
         */
        public void structerror(VolleyError arr) {
            bar.setVisibility(View.GONE);
            ico.setVisibility(View.VISIBLE);
            none_connection.setVisibility(View.VISIBLE);
            none_data.setVisibility(View.GONE);
            isLoading = false;
            if(cursor==0){
                
                log.setVisibility(View.VISIBLE);
                page.setVisibility(View.GONE);



            }

        }
        public void out(){}
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
