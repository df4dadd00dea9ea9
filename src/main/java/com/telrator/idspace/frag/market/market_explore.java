/*
 * Builds a market explore screen from cached JSON files, then pages more shops in from the network
 * as the user scrolls. onCreateView reads a preconfig file for a horizontal shop strip and a
 * category strip, then reads a first shop page into the vertical list, recording each ipost in pb.
 * A scroll listener on the NestedScrollView calls chargerPlusDeDonnees, which hands the cursor and
 * the inner req_ec_post handler to getXc. The handler's restruct or structerror then appends
 * results and clears isLoading. isLoading keeps requests from overlapping, and isplain stops
 * paging once an empty page arrives.
 */
package com.telrator.idspace.frag.market;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpEcExploreCateg;
import com.telrator.idspace.adp.AdpEcExplorebout;
import com.telrator.idspace.adp.AdpExBoutique;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getXc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class market_explore extends Fragment {
    public RecyclerView ec_explore_bout, ec_explore_categ, ec_explore_boutique; // recycle des boutique
    LinearLayoutManager manager,manager_boutique; // mananger des boutique
    AdpEcExplorebout bout_adp; // adaptateur des boutique
    AdpEcExploreCateg categ_adp; // adaptateur des catégories
    AdpExBoutique adp_boutique; // adaptateur des boutiques
    LinearLayout none_connection; // affiché quand aucune connexion
    TextView none_data; // afficher quand aucune données
    getXc xc; // request manager
    req_ec_post xh; // request handler
    DatabaseManager db; // database
    /**
     * Offset sent with each network request; it also names the first cached file,
     * ec_boutique0.json. The cached page does not advance it, so the first request asks for offset
     * 0 again and pb drops the overlap; restruct then adds 10 per response, giving 0, 10, 20.
     */
    int cursor =0; // position de pagination
    /**
     * Set true just before each request and cleared only in restruct or structerror, so the scroll
     * listener cannot start a second request while one is pending.
     */
    private boolean isLoading; // loading
    /**
     * Only set true, never reset here, so once an empty page has arrived the scroll listener stops
     * requesting for the life of this fragment.
     */
    private boolean isplain =false; // fin de liste atteinte
    /**
     * Shared by the cached load and restruct so a shop is listed once per ipost; contains() scans
     * the whole list on each check.
     */
    List<String> pb = new ArrayList<>(); // identifiants déjà ajoutés
    List<JSONObject> boutique_liste;
    ProgressBar bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vue =  inflater.inflate(R.layout.fragment_market_explore, container, false);

        // recycle
        ec_explore_bout = vue.findViewById(R.id.ec_explore_bout);
        ec_explore_categ = vue.findViewById(R.id.ec_explore_categ);
        ec_explore_boutique = vue.findViewById(R.id.ec_ex_bout);
        xh = new req_ec_post();
        xc = new getXc();
        db = ((All) this.getActivity().getApplication()).getDb();
        none_connection = vue.findViewById(R.id.none_connection);
        none_data = vue.findViewById(R.id.none_data);
        bar = vue.findViewById(R.id.progressBar8);
        try {
            // A missing file makes filecontent return null and the parse fail, jumping to the
            // catch at the end, so nothing after this point is set up, including the scroll
            // listener.
            JSONObject main = new JSONObject(filecontent("idspace/dataobjets/pre_ec_data.json")); // ghet preconfig
            // categ
            JSONArray categarr = main.getJSONArray("categorie");
            List<String> categ = new ArrayList<>();
            for (int i =0 ; i<categarr.length(); i++)categ.add(categarr.getString(i));

            // boutiques
            JSONArray jsonArray =  main.getJSONArray("boutiques");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)list.add(jsonArray.getJSONObject(i));
            Log.d("ferx", list.toString());
            bout_adp = new AdpEcExplorebout(list);
            categ_adp = new AdpEcExploreCateg(categ);
            // Configuration du layout manager et de l'adaptateur
             manager = new LinearLayoutManager(vue.getContext());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            ec_explore_bout.setLayoutManager(manager);
            ec_explore_bout.setAdapter(bout_adp);
            bout_adp.notifyDataSetChanged();

            // categ
            LinearLayoutManager managercat = new LinearLayoutManager(vue.getContext());
            managercat.setOrientation(LinearLayoutManager.HORIZONTAL);
            ec_explore_categ.setLayoutManager(managercat);
            ec_explore_categ.setAdapter(categ_adp);
            categ_adp.notifyDataSetChanged();
        categ_adp.select(0);



            // boutiques-------------------
            String file  = "idspace/dataobjets/ec_boutique"+cursor+".json";
            JSONArray boutique = new JSONArray(filecontent(file));
            boutique_liste = new ArrayList<>();
            for (int i =0 ; i < boutique.length(); i++){
                // An ipost already in pb is skipped; if the file lists the same ipost twice, only
                // the first entry is shown.
                if (!pb.contains(boutique.getJSONObject(i).getString("ipost"))){
                    pb.add(boutique.getJSONObject(i).getString("ipost")); // ajout d'un pb
                    boutique_liste.add(boutique.getJSONObject(i));
                } // si pb n'est pas repeter
            } // for boutique
            adp_boutique = new AdpExBoutique(boutique_liste, vue.getContext());
            manager_boutique = new LinearLayoutManager(vue.getContext());
            manager_boutique.setOrientation(LinearLayoutManager.VERTICAL);
            ec_explore_boutique.setLayoutManager(manager_boutique);
            ec_explore_boutique.setAdapter(adp_boutique);
            adp_boutique.notifyDataSetChanged();

            //listener
            NestedScrollView scroll = vue.findViewById(R.id.c_panel);
            scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Fires within 400 px of the bottom: with content 3000 px tall in a 1000 px
                // viewport it triggers once scrollY reaches 1600.
                if (scrollY >= (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() - 400)) { // <-- Déclenche à 400px du bas
                    // A request starts only when both flags are clear and the application's
                    // isconnect equals 0; otherwise this scroll event does nothing and the next
                    // one checks again.
                    if (!isLoading && !isplain) {
                        // Bas de la page atteint, charger plus de données
                        if(((All)vue.getContext().getApplicationContext()).isconnect == 0) {
                            // chargement
                            isLoading = true;
                            chargerPlusDeDonnees();
                        }
                        } // plain
                    } // pos
            }); // listener
        }catch (Exception s){Log.d("ferx", s.toString());}


        return vue;
    } // fonction



    private void chargerPlusDeDonnees() {
        // Affichez votre indicateur de chargement
        bar.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
        // 3. On lance l'appel xc existant
        Log.d("market_post", String.valueOf(cursor));
        // Passing xh routes the response to restruct or structerror, which are the only places
        // that clear isLoading and hide the progress bar.
        xc.getEcBoutique(getContext(), db.getConfig(), xh, cursor);
    }

    public// ghet files
    String filecontent(String name){
        // Reads from the app's external files directory; returns null when the file is absent or
        // reading fails.
        File file = new File(getContext().getExternalFilesDir(null), name);
        if (!file.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }

        StringBuilder content = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so lines are joined with nothing between them; valid
                // JSON allows line breaks only as whitespace between tokens, so parsing is
                // unaffected.
                content.append(line);
            }
            return content.toString();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl",e.toString());
        }
        return null;
    }//

    // reqhand
    public class req_ec_post{

        /**
         * The cursor parameter shadows the field, so the field is reached through
         * market_explore.this; the parameter is used only in the log line below.
         */
        public void restruct(String r, int cursor) {
            // 1. Incrémenter le curseur pour la prochaine fois
            market_explore.this.cursor += 10;
            // 2. Mémoriser la taille actuelle pour l'animation d'insertion
            int oldSize = adp_boutique.list.size();
            int addedItems = 0;

            try {

                JSONArray jsonArray = new JSONArray(r);

                Log.d("market_post", String.valueOf(cursor));

                // 3. Ajouter seulement les nouveaux éléments uniques
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Utilisez la même logique de dédoublonnage que dans onCreate
                    if (!pb.contains(jsonArray.getJSONObject(i).getString("ipost"))) {
                        pb.add(jsonArray.getJSONObject(i).getString("ipost"));
                        adp_boutique.list.add(jsonArray.getJSONObject(i));
                        addedItems++;
                    }
                }

                // 4. Notifier l'adaptateur pour mettre à jour l'interface
                adp_boutique.notifyItemRangeInserted(oldSize, addedItems);

                isLoading = false;
                // Cachez votre indicateur de chargement

                bar.setVisibility(View.GONE);
                none_connection.setVisibility(View.GONE);
                none_data.setVisibility(View.GONE);

                // Only an empty page ends paging; a non-empty page whose entries are all
                // duplicates adds nothing but keeps paging.
                if (jsonArray.length() == 0) {
                    // fin de liste
                    if (adp_boutique.list.isEmpty()) {
                        // afficher qu'il y'a rien
                        none_data.setVisibility(View.VISIBLE);
                    } // affcher
                    isplain =true;
                }

            } catch (Exception s) {
                Log.d("market_post", s.toString());
                // Items appended before the failing entry are still announced, so the adapter
                // stays in step with its list.
                adp_boutique.notifyItemRangeInserted(oldSize, addedItems);
                isLoading = false;
                bar.setVisibility(View.GONE);
            }
        } // restruct

        /**
         * The cursor is not advanced and isplain is untouched, so the next trigger retries the
         * same offset.
         */
        public void structerror(VolleyError error) {
            // Fin du chargement
            isLoading = false;


            // Cachez votre indicateur de chargement
            bar.setVisibility(View.GONE);
            none_connection.setVisibility(View.GONE);
            none_data.setVisibility(View.GONE);
        }

        public void out(){

        }
    } // req_ec_post
}
