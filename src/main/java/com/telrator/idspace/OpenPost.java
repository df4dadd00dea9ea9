/*
 * Shows one post, named by the "key" intent extra, in a RecyclerView backed by Adp_panel_actu in
 * deploy mode. xhrdata switches to the loading state and asks getUc for the post, passing the
 * stored config and a recup object. recup.restruct fills the adapter from a JSON array body and,
 * for comment actions, opens the comment view through getCommentData. process, success and error
 * toggle four panels between loading, content and retry states.
 */
package com.telrator.idspace;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.adp.Adp_panel_actu;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.getUc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenPost extends AppCompatActivity {
    String key;
    LinearLayout loading,panel,none_connection,chargement;
    private RecyclerView panel_actu;
    private LinearLayoutManager panel_manager;
    List<JSONObject> actu_list;
    DatabaseManager db;
    Adp_panel_actu adp;
    /**
     * Passed to getKeyPost in xhrdata; its methods hold what happens with a response body or a
     * Volley error.
     */
    recup cv;
    Context context;
    private getUc uc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_open_post);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // N'ajoute pas de padding en haut, mais garde les bords gauche, droite, bas
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        context = this;
        // Gives the header bar the status bar's height, which replaces the top padding that the
        // insets listener leaves out.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        View back =  findViewById(R.id.back_finish);
        back.setOnClickListener(v -> {
            finish();
        });
        uc = new getUc();
        key = getIntent().getStringExtra("key");
        db = ((All)getApplication()).getDb();
        cv = new recup();
        actu_list = new ArrayList<>();
        panel_actu = findViewById(R.id.recup_data);
        panel_manager = new LinearLayoutManager(this);
        panel_manager.setOrientation(RecyclerView.VERTICAL);
        panel_actu.setLayoutManager(panel_manager);
        adp = new Adp_panel_actu(actu_list, this);
        adp.setDeploy(true);
        panel_actu.setAdapter(adp);
        adp.notifyDataSetChanged();

        loading = findViewById(R.id.loading);
        panel = findViewById(R.id.panel);
        chargement= findViewById(R.id.chargement);
        none_connection = findViewById(R.id.none_connection);
        // The request runs only for a non-null, non-empty key; otherwise nothing is fetched on
        // open.
        if(key != null && !key.equals("")) xhrdata();

        // Retry re-runs the same request with the same key.
        none_connection.setOnClickListener(v -> {
            xhrdata();
        });
        View back_finish =  findViewById(R.id.back_finish);
        back_finish.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Shows the loading state first, then starts the request with the stored config, the callback
     * object and the post key.
     */
    public void xhrdata(){
        process();
        uc.getKeyPost(this, db.getConfig(), cv,key);
    }

    public class recup{
        /**
         * Switches to the content state before parsing, then appends each array element to the
         * adapter's list. A parse or lookup failure is swallowed, which leaves the content state
         * with whatever rows were already added.
         */
        public void restruct(String body){
            success();
            try{
                JSONArray bodyJson = new JSONArray(body);
                for(int i=0;i<bodyJson.length();i++){
                    adp.list.add(bodyJson.getJSONObject(i));
                }
                adp.notifyDataSetChanged();
                // An empty array means the post is gone, so the error state is shown with a
                // message saying the page is disabled or deleted.
                if(bodyJson.length() == 0){
                    error();
                    TextView repose =  findViewById(R.id.repose);
                    TextView repose_with =  findViewById(R.id.repose_with);
                    repose.setText("La page demander est désactiver ou Supprimer");
                    repose_with.setText("Aucun Donné");
                } else if("comment".equals(getIntent().getStringExtra("action"))|| "comment_mention".equals(getIntent().getStringExtra("action")) || "comment_rep".equals(getIntent().getStringExtra("action"))){
                    if("ans".equals(getIntent().getStringExtra("action2"))){
                        getCommentData GD = new getCommentData(context, key );
                        // The data extra must be a JSON object with emet, comment and nom, copied
                        // as ipost, key and nom. A missing field throws, and processing stops here
                        // without a reply.
                        JSONObject dataJson = new JSONObject(getIntent().getStringExtra("data"));
                        JSONObject dataJsonFinal = new JSONObject();
                        dataJsonFinal.put("ipost", dataJson.getString("emet"));
                        dataJsonFinal.put("key", dataJson.getString("comment"));
                        dataJsonFinal.put("nom", dataJson.getString("nom"));
                        GD.cmtresponse(dataJsonFinal);
                    } else {
                        // Built without a reply target and not used afterwards, so anything it
                        // does happens in its constructor.
                        getCommentData GD = new getCommentData(context, key );
                    }
                }
            }
            catch (Exception ignored){

            }
        }

        /**
         * Any request error shows the none_connection view, and tapping it retries.
         */
        public  void  structerror(VolleyError e){
            error();
        }
        public  void  out(){

        }
    }

    /**
     * Loading state: panel and none_connection hidden, loading and chargement shown. success
     * instead shows panel and chargement; error shows loading and none_connection and hides
     * chargement.
     */
    public void process(){
        panel.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        chargement.setVisibility(View.VISIBLE);
    }

    public void success(){
        panel.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        none_connection.setVisibility(View.GONE);
        chargement.setVisibility(View.VISIBLE);
    }

    public void error(){
        panel.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.VISIBLE);
        chargement.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // pausewatch runs on every pause and again in onDestroy, where clearw follows it.
        adp.pausewatch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adp.pausewatch();
        adp.clearw();
        finish();
        super.onDestroy();
    }
}
