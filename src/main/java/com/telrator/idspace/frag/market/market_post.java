package com.telrator.idspace.frag.market;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpEcPost;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getXc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment listing posts, first from the local ec_post0.json, then in network pages of 20 as the
 * list nears its end.
 */
public class market_post  extends Fragment {
    RecyclerView page; // recycle des postes
    AdpEcPost adp; // adaptateur des page
    LinearLayout none_connection; // affiché quand aucune connexion
    TextView none_data; // afficher quand aucune données
    getXc xc; // request manager
    req_ec_post xh; // request handler
    DatabaseManager db; // database
    int cursor =0; // position de pagination
    private boolean isLoading; // loading
    private boolean isplain =false; // fin de liste atteinte
    ProgressBar bar;
    /**
     * Every "key" already listed. An entry with a known key is skipped, both in the local file and
     * on every network page.
     */
    List<String> pb = new ArrayList<>(); // clés déjà ajoutées
    List<JSONObject> list; // list
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vue =  inflater.inflate(R.layout.fragment_market_post, container, false);
        page = vue.findViewById(R.id.produit_post_page);
        xc = new getXc();
        db = ((All) this.getActivity().getApplication()).getDb();
        xh = new req_ec_post();
        none_connection = vue.findViewById(R.id.none_connection);
        none_data = vue.findViewById(R.id.none_data);
        bar = vue.findViewById(R.id.progressBar8);

        // ghet post ----
        try {
             list = new ArrayList<>();
            String file = "idspace/dataobjets/ec_post"+cursor+".json";
            String data = filecontent(file);
            // A missing file makes filecontent return null and this line throw. The catch then
            // skips the adapter and the scroll listener, so the list stays empty and never loads.
            JSONArray jsonArray = new JSONArray(data);

            // Ajoutez les nouveaux éléments à la liste
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!pb.contains(jsonArray.getJSONObject(i).getString("key"))){
                    pb.add(jsonArray.getJSONObject(i).getString("key"));
                    list.add( jsonArray.getJSONObject(i));
                }
            }
            // The offset moves past the local file only if it held entries. A file of 20 posts
            // makes the first network request start at 20, and an empty file leaves it at 0.
            if (jsonArray.length() > 0)cursor+=20;

            // Configuration du layout manager et de l'adaptateur
            LinearLayoutManager manager = new LinearLayoutManager(vue.getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            page.setLayoutManager(manager);
            adp = new AdpEcPost(list, vue.getContext());
            page.setAdapter(adp);
            // This pool never keeps a holder, so rows scrolled off are discarded and every row is
            // created anew instead of reused.
            page.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
                @Override
                public void putRecycledView(RecyclerView.ViewHolder scrap) {
                    // Ne rien faire pour empêcher la mise en cache
                }
            });
            adp.notifyDataSetChanged();



            page.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) return;

                    int totalItemCount = layoutManager.getItemCount(); // nombre total d'items
                    int lastVisible = layoutManager.findLastVisibleItemPosition(); // dernier item visible

                    // Si on approche de la fin de la liste et que rien n'est déjà en train de charger
                    if (!isplain && !isLoading && totalItemCount <= (lastVisible + 5)) {
                        if (((All)vue.getContext().getApplicationContext()).isconnect == 0) {
                            // Set before the request so further scroll callbacks do not send a
                            // duplicate. It is cleared in restruct or structerror.
                            isLoading = true;
                            chargerPlusDeDonnees();
                        }
                    }
                }
            });


        }catch (Exception s){Log.d("inti", s.toString());}

        return vue;
    }

    private void chargerPlusDeDonnees() {

        // Affichez votre indicateur de chargement
        bar.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
        // 3. On lance l'appel xc existant
        Log.d("market_post", String.valueOf(cursor));
        xc.getEcPost(getContext(), db.getConfig(), xh, cursor);
    }


    // ghet files
    public String filecontent(String name) {
        // The path is relative to the app's external files directory. Returns null when the file
        // is missing or cannot be read, and joins lines without their breaks.
        File file = new File(getContext().getExternalFilesDir(null), name);

        if (!file.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }

        StringBuilder content = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
            return content.toString();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
        }
        return null;
    }//

    public class req_ec_post{

        public void restruct(String r, int cursor) {
            // 1. Incrémenter le curseur pour la prochaine fois
            market_post.this.cursor += 20;

            try {
                // 2. Mémoriser la taille actuelle pour l'animation d'insertion
                int oldSize = adp.list.size();

                JSONArray jsonArray = new JSONArray(r);

                    Log.d("market_post", String.valueOf(cursor));

                // 3. Ajouter seulement les nouveaux éléments uniques
                int addedItems = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Utilisez la même logique de dédoublonnage que dans onCreate
                    if (!pb.contains(jsonArray.getJSONObject(i).getString("key"))) {
                        pb.add(jsonArray.getJSONObject(i).getString("key"));
                        adp.list.add(jsonArray.getJSONObject(i));
                        addedItems++;
                    }
                }

                // 4. Notifier l'adaptateur pour mettre à jour l'interface
                adp.notifyItemRangeInserted(oldSize, addedItems);

                isLoading = false;
                // Cachez votre indicateur de chargement

                bar.setVisibility(View.GONE);
                none_connection.setVisibility(View.GONE);
                none_data.setVisibility(View.GONE);

                // Only an empty response ends paging. none_data appears only when no post was ever
                // listed.
                if (jsonArray.length() == 0){
                    // fin de liste
                    if (adp.list.isEmpty()) {
                        // afficher qu'il y'a rien
                        none_data.setVisibility(View.VISIBLE);
                    } // affcher
                    isplain =true;
                }

            } catch (Exception s) {
                Log.d("market_post", s.toString());
                adp.notifyDataSetChanged();
                isLoading = false;
                bar.setVisibility(View.GONE);
            }
        } // restruct

        /**
         * cursor is left unchanged, so the next scroll retries the same offset.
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
