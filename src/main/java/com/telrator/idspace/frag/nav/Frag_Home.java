/*
 * Builds the home screen: a tab bar that drives a ViewPager2 of pages from MenuAdp, with a
 * horizontal bar of status entries above it that is shown only on the first tab. At creation the
 * bar is filled from the cached statutlist.json, and getStatut.logApp is given the config and a
 * structstatut instance. That inner class's restruct rebuilds the bar from a fresh JSONArray,
 * rewrites the cache and requests per-post data through sestatutdata, which stores each post's
 * object in its own file. Both inner classes share the fragment's views and lists, while the
 * progress methods drive a panel whose cancel button calls cancelPost.
 */
package com.telrator.idspace.frag.nav;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.new_statut_button;
import com.telrator.idspace.adp.AdpStatutBar;
import com.telrator.idspace.adp.MenuAdp;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.xhr.getStatut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_Home extends Fragment {
    private ViewPager2 page;
    private TabLayout menu;
    private MenuAdp adp;
    LinearLayout statut_block;

    RecyclerView statutpanel;
    DatabaseManager db;
    new_statut_button statutButton;
    LinearLayout progr;
    ProgressBar bar;
    TextView bartext;
    AdpStatutBar statutpaneladp;

    ImageView statut_prf;
    ImageView statut_cover;

    private LinearLayoutManager panel_manager;
    /**
     * Status objects in display order, replaced by a new list on each rebuild. postIds holds their
     * ipost values and can be shorter when an entry lacks ipost.
     */
    private List<JSONObject> stautlist;
    List<String> postIds;

    /**
     * Shared by onCreateView and structstatut.restruct. The inner classes reach it, and the fields
     * above, through the outer instance.
     */
    getStatut getStatut;
    structstatut statutclass;
    sestatutdata statutdata;

    JSONObject user_info;
    ProgressBar loader;
    NestedScrollView actu_scroll;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frag__home, container, false);
        menu = view.findViewById(R.id.tabLayout);
        page = view.findViewById(R.id.home_pager);
        // Swiping is disabled, so pages change only through the tab listener below.
        page.setUserInputEnabled(false);
        statut_block = view.findViewById(R.id.horizontalScrollView);
        statutpanel = view.findViewById(R.id.statut_bar);
        statut_prf = view.findViewById(R.id.statut_img_prf);
        statut_cover = view.findViewById(R.id.profil_cover);
        actu_scroll = view.findViewById(R.id.actu_scroll);
        loader = view.findViewById(R.id.progressBar4);

        // The database must be set before the status button, the config read and the ImageGen
        // calls below, because all of them use it.
        db = ((All)getActivity().getApplication()).getDb();

        progr = view.findViewById(R.id.index_progress);
        statutButton = new new_statut_button(view.getContext(),db);
        bar = progr.findViewById(R.id.progressBar9);
        bartext = progr.findViewById(R.id.textbar);
        // Values passed to updateProgress are therefore percentages from 0 to 100.
        bar.setMax(100);
       JSONObject conf = db.getConfig();
        statutclass = new structstatut(getContext());
        statutdata = new sestatutdata(getContext());
        getStatut = new getStatut();

           // Both callback objects must exist before this call, since statutclass is passed here
           // and its restruct later uses statutdata.
           getStatut.logApp(getContext(),conf, statutclass);

        view.findViewById(R.id.btn_statut).setOnClickListener(V->{
           statutButton.show();
        });

        ///pour les information personelle
        try {
            // If profil is missing, neither image is loaded. If only cover is missing, the profile
            // image still is. Either way the failure is only logged.
            user_info = db.getConfig();
            new ImageGen(getContext(),statut_prf,user_info.getString("profil"),db);
            new ImageGen(getContext(),statut_cover,user_info.getString("cover"),db);
        }
        catch (Exception rl){
            Log.d("imagen",rl.toString());
        }

        //adapter le menu entre fragment ----
        adp = new MenuAdp(getActivity());
        adp.setParent( actu_scroll);
        page.setAdapter(adp);
        menu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                statut_block.setVisibility(View.GONE); // on suprime le statut ;
                if (tab.getPosition() == 0){
                    statut_block.setVisibility(View.VISIBLE); // on ajoute le statut le menu ;
                }
                else{
                    statut_block.setVisibility(View.GONE); // on suprime le statut le menu ;
                }

                page.setCurrentItem(tab.getPosition());
                // The relayout is posted so that the status block, pager and scroll view remeasure
                // after the visibility change and the page switch have taken effect.
                page.post(()->{
                    statut_block.invalidate();
                    statut_block.requestLayout();
                    page.invalidate();
                    page.requestLayout();
                    actu_scroll.invalidate();
                    actu_scroll.requestLayout();

                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        page.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the tab bar in step when the page changes. Selecting a tab that is already
                // selected goes to the empty onTabReselected, so this callback and the tab
                // listener do not keep calling each other.
                menu.getTabAt(position).select();
                page.post(()->{
                    page.requestLayout();
                });

            }
        });


        try {
            // Shows the cached list at once. If the file is missing or unreadable the method
            // returns null, and the exception that structlocal then raises is only logged, which
            // leaves the bar without an adapter.
            JSONArray dataarray = getStatutListData();
            structlocal(dataarray);
        } catch (Exception rl) {
            Log.d("rl", String.valueOf(rl));

        }
        // Cancel asks the application to stop the pending post and hides the progress panel right
        // away.
        view.findViewById(R.id.post_cancel).setOnClickListener(V->{
            ((All)getActivity().getApplication()).cancelPost();
            progr.setVisibility(View.GONE);
        });
        return view;
    }

    /**
     * Fills the status bar from cached data only. Unlike structstatut.restruct, it makes no
     * request, writes no file and leaves the loader alone.
     */
    public void structlocal(JSONArray datejson){
        panel_manager = new LinearLayoutManager(getContext());
        panel_manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Attacher le gestionnaire au RecyclerView
        statutpanel.setLayoutManager(panel_manager);
        postIds = new ArrayList<>();
        stautlist = new ArrayList<>();
        for (int i = 0; i < datejson.length(); i++) {
            try {
                JSONObject jsonObject = datejson.getJSONObject(i);
                // Ajout de l'objet JSON dans la liste
                    stautlist.add(jsonObject);
                    // The object is added before ipost is read, so an entry without ipost still
                    // shows in the bar but gets no id. An element that is not an object is skipped
                    // entirely.
                    postIds.add(jsonObject.getString("ipost"));
                Log.d("rl", String.valueOf(i));

            }catch (Exception r){}
        }

        statutpaneladp = new AdpStatutBar(stautlist);
        statutpanel.setAdapter(statutpaneladp);
        statutpaneladp.notifyDataSetChanged();
        // Each item is given 550 pixels, so 3 statuses make the list 1650 pixels wide.
        adjustRecyclerViewWidth(statutpanel,stautlist.size(),550);

    }
    /**
     * Reads statutlist.json, the file that save_contact_data writes, joining lines without
     * separators, which JSON parsing tolerates. It returns null when the file is absent or is not
     * a valid JSON array.
     */
    public JSONArray getStatutListData() {
        // specifier le le directory ou sont stocker les donnees des statuts
        File jsonFile = new File(getContext().getExternalFilesDir(null),
                "idspace/dataobjets/statutlist.json");

        // si le fichier n'existe pas retorner null
        if (!jsonFile.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }
        // si le fichier exister
        else {
            StringBuilder contentBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    contentBuilder.append(line);
                }
                return new JSONArray(contentBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("rl", e.toString());
                return null;
            }
        }
    }
    /**
     * For example, 42 moves the bar to 42 of 100 and shows "42%".
     */
    public void updateProgress(int prog){
        bar.setProgress(prog);
        bartext.setText(prog+"%");
    }
    public void setGoneBar(){
        progr.setVisibility(View.GONE);
    }
    public void setVisibleBar(){
        progr.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the context used for the layout manager and the toast. Its methods work on the
     * fragment's own fields.
     */
    public class structstatut{
        Context context ;

        public structstatut(Context context){
            this.context = context;
        }
        /**
         * Rebuilds both lists from scratch, then hands postIds to statutdata before requesting
         * per-post data, so the reply can be matched to those ids. Afterwards it installs a new
         * adapter, hides the loader and writes the array to statutlist.json for the next start.
         */
        public void restruct(JSONArray datejson){



            panel_manager = new LinearLayoutManager(context);
            panel_manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Attacher le gestionnaire au RecyclerView
            statutpanel.setLayoutManager(panel_manager);
            stautlist = new ArrayList<>();
            postIds = new ArrayList<>();
            for (int i = 0; i < datejson.length(); i++) {
                try {
                    JSONObject jsonObject = datejson.getJSONObject(i);
                    // Ajout de l'objet JSON dans la liste
                    stautlist.add(jsonObject);
                    postIds.add(jsonObject.getString("ipost"));
                    Log.d("rl", String.valueOf(i));

                }catch (Exception r){}
            }
            //setList statuts data voir les commantaires et les like de la bar de statut
            statutdata.setList(postIds);
            getStatut.logStatutdata(context, db.getConfig(), statutdata);
            statutpaneladp = new AdpStatutBar(stautlist);
            statutpanel.setAdapter(statutpaneladp);
            statutpaneladp.notifyDataSetChanged();
            loader.setVisibility(View.GONE);
            save_contact_data(context,datejson);
            adjustRecyclerViewWidth(statutpanel,stautlist.size(),550);

        }
        /**
         * Any request error is handled like out: the loader is hidden and the user is told that
         * refreshing failed.
         */
        public void structerror(VolleyError err){
            out();
        }
        public void out(){
            loader.setVisibility(View.GONE);
            Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Receives per-post data for the ids given by setList and writes each post's object to its own
     * file.
     */
    public class sestatutdata{
        Context context ;
        List<String> list;
        public sestatutdata(Context context){
           this.context = context;
        }
        /**
         * Expects a JSON object keyed by post id. The first id without a matching object throws,
         * the rest of the list is skipped and the error is only logged.
         */
        public void restruct(String data){
          try {
              JSONObject jsonObject = new JSONObject(data);
              for (int i = 0; i < list.size(); i++) {
                  JSONObject datastatutin = jsonObject.getJSONObject((list.get(i)));
                  save_statutdata(context, datastatutin,list.get(i));

              }
          }catch (Exception r){
              Log.d("rl", r.toString());
          }
        }
        public void structerror(VolleyError err){

        }
        public void setList(List<String> list){
            this.list = list;
        }
        public void out(){
        }
        public void save_statutdata(Context cote, JSONObject jsonObject, String idpost) {
            File statutDir = new File(cote.getExternalFilesDir(null),
                    "idspace/dataobjets/statut");
            File jsonFile = new File(statutDir, idpost+".json");

            try {
                // Canonical paths are compared so that an id containing separators or ".." which
                // resolves outside the statut directory is refused instead of written.
                if (!jsonFile.getCanonicalPath().startsWith(statutDir.getCanonicalPath() + File.separator)) {
                    Log.d("rl", "identifiant de statut invalide "+idpost);
                    return;
                }
            } catch (Exception e) {
                Log.d("rl", e.toString());
                return;
            }

            // The file is overwritten on each call. FileWriter does not create the statut
            // directory, so a missing directory only produces a logged error.
            try (FileWriter writer = new FileWriter(jsonFile)) {
                writer.write(jsonObject.toString());
                writer.flush();
                Log.d("rl", "json enregistrer "+idpost);
            } catch (Exception e) {
                //l'or de l'alocation l'do du ficher il ya une eurreru
                Log.d("rl", e.toString());

            }
        }
    }

    /**
     * Overwrites the cached list that getStatutListData reads at the next onCreateView. A failed
     * write is only logged, so the older cache, if any, stays in place.
     */
    public void save_contact_data(Context cote, JSONArray jsonObject) {
        // specifier l el directory ou sont stocker la list des statuts  du fichier json
        File jsonFile = new File(cote.getExternalFilesDir(null),
                "idspace/dataobjets/statutlist.json");

        try (FileWriter writer = new FileWriter(jsonFile)) {
            writer.write(jsonObject.toString());
            writer.flush();
            System.out.println("Fichier JSON enregistré : " + jsonFile.getAbsolutePath());
            Log.d("rl", "json enregistrer ");
        } catch (Exception e) {
            //l'or de l'alocation l'do du ficher il ya une eurreru
            Log.d("rl", e.toString());

        }
    }
    /**
     * Sets the width in pixels to itemCount times size, and zero items give width 0. Both callers
     * pass 550 as the size.
     */
    public void adjustRecyclerViewWidth(RecyclerView recyclerView, int itemCount, int size) {
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        int newWidth = itemCount * size; // Largeur totale
        layoutParams.width = newWidth;
        recyclerView.setLayoutParams(layoutParams);
    }
}
