/*
 * Shows products in a grid, first from a cached JSON page, then from network pages fetched as the
 * grid nears its end. onCreateView fills the adapter's list from the cached file, using pb to drop
 * repeated keys, then wires up the grid and a scroll listener and fires a first request at once.
 * chargerPlusDeDonnees passes the cursor and the inner req_ec_post handler to getXc. restruct
 * appends unseen items, starts background SuperDownload work for their image fields and clears
 * isLoading; structerror clears it and shows the no-connection view. An empty response sets
 * isplain, which stops paging.
 */
package com.telrator.idspace.frag.market;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpEcProduit;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GridSpacingEcDecoration;
import com.telrator.idspace.log.SuperDownload;
import com.telrator.idspace.xhr.getXc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class market_produit extends Fragment {
    RecyclerView grd; // recycle des produits
    GridLayoutManager manager; // mananger des products
    AdpEcProduit adp; // adaptateur des produits
    LinearLayout none_connection; // affiché quand aucune connexion
    TextView none_data; // afficher quand aucune données
    getXc xc; // request manager
    req_ec_post xh; // request handler
    DatabaseManager db; // database
    /**
     * Advanced by 20 after a non-empty cached page and by 20 on each restruct call, so the first
     * request asks for offset 20 when the cache had entries and 0 when it had none.
     */
    int cursor =0; // position de pagination
    private boolean isLoading; // loading
    private boolean isplain =false; // fin de liste atteinte
    ProgressBar bar;
    List<String> pb = new ArrayList<>(); // clés déjà ajoutées
    List<JSONObject> list; // list
    /**
     * Kept as a field so the download threads started in restruct can take its context.
     */
    View vue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("act", "dddd");
         vue =  inflater.inflate(R.layout.fragment_market_produit, container, false);
        grd = vue.findViewById(R.id.produit_ex);
        // Configuration orientation 1 is portrait, which gives 2 columns; any other value gives 4,
        // and the same count goes to the spacing decoration so gaps match the columns.
        int orientate = getResources().getConfiguration().orientation;
        int column = orientate == 1 ? 2 : 4;
        manager = new GridLayoutManager(vue.getContext(), column);
        // applyDimension returns a float that the cast truncates: at density 2.625, 7 dp is
        // 18.375, which becomes 18 px.
        int margin = dpToPx(7);
        xh = new req_ec_post();
        xc = new getXc();
        db = ((All) this.getActivity().getApplication()).getDb();
        none_connection = vue.findViewById(R.id.none_connection);
        none_data = vue.findViewById(R.id.none_data);
        bar = vue.findViewById(R.id.progressBar8);

        adp = new AdpEcProduit(vue.getContext());
        list = new ArrayList<>();
        // Only the cached read is guarded, so if the file is missing or malformed the grid,
        // listener and first request are still set up with an empty list.
        try{

            String file = "idspace/dataobjets/ec_produit"+cursor+".json";
            String data = filecontent(file);
            JSONArray jsonArray = new JSONArray(data);
            // Ajoutez les nouveaux éléments à la liste
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!pb.contains(jsonArray.getJSONObject(i).getString("key"))){
                    pb.add(jsonArray.getJSONObject(i).getString("key"));
                    adp.list.add(jsonArray.getJSONObject(i));
                }
            }
            if (jsonArray.length() > 0)cursor+=20;
        }catch (Exception s){
            Log.d("intic", s.toString());
        }
        // Discarding every scrapped holder means none is reused; each item scrolled into view gets
        // a newly created holder.
        grd.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
            @Override
            public void putRecycledView(RecyclerView.ViewHolder scrap) {
                        // Ne rien faire pour empêcher la mise en cache
            }
        });
        grd.setAdapter(adp);
        grd.setLayoutManager(manager);
        grd.addItemDecoration(new GridSpacingEcDecoration(column, margin, true));
        adp.notifyDataSetChanged();


        // liste   lisner
        grd.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                // Vérifier si c'est un GridLayoutManager
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int visibleItemCount = gridLayoutManager.getChildCount();
                    int totalItemCount = gridLayoutManager.getItemCount();
                    int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                    // Si on approche de la fin de la liste
                    if (!isplain && !isLoading) {
                        // With 40 items, the first visible at 30 and 6 visible, 36 is at least 35,
                        // so loading starts within 5 items of the end.
                        if (firstVisibleItemPosition + visibleItemCount >= totalItemCount - 5) {
                            // Requests are made only while the application's isconnect equals 0;
                            // the first request from onCreateView skips this check.
                            if (((All)grd.getContext().getApplicationContext()).isconnect == 0) {
                                isLoading = true;
                                chargerPlusDeDonnees();

                            }
                        }
                    }
                }
            }
        });

        // Requests the next page right away, without the isconnect check. isLoading is set so the
        // scroll listener waits for this response. Duplicate keys from the cached page are
        // dropped by pb.
        isLoading = true;
        chargerPlusDeDonnees(); // chargement
        return vue;
    }

    private void  chargerPlusDeDonnees(){
        // Affichez votre indicateur de chargement
        bar.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
        // 3. On lance l'appel xc existant
        Log.d("market_post", String.valueOf(cursor));
        // Passing xh routes the reply to restruct or structerror, the only places that clear
        // isLoading.
        xc.getEcProduit(getContext(), db.getConfig(), xh, cursor);
    }

    // Convertir dp en pixels
    private int dpToPx(int dp) {
        // Converts density-independent pixels to pixels using this device's display metrics.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
    public // ghet files
    String filecontent(String name){
        // Returns null when the file is absent or unreadable; lines are joined without separators,
        // which valid JSON tolerates.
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
            Log.d("rl",e.toString());
        }
        return null;
    }//


    public class req_ec_post{

        /**
         * The cursor parameter shadows the field and is only logged; the field is advanced before
         * parsing, so an unparsable reply still moves the next offset on by 20.
         */
        public void restruct(String r, int cursor) {
            // 1. Incrémenter le curseur pour la prochaine fois
            market_produit.this.cursor += 20;
            try {
                int oldSize = adp.list.size();
                JSONArray jsonArray = new JSONArray(r);
                    Log.d("market_post", String.valueOf(cursor));

                        // 3. Ajouter seulement les nouveaux éléments uniques
                int addedItems = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The key is read before anything is added, so an entry without "key" throws
                    // into the catch; earlier entries stay in the list and are shown by the full
                    // refresh there.
                    String key = jsonArray.getJSONObject(i).getString("key");

                    if (!pb.contains(key)) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        pb.add(key);
                        adp.list.add(item);
                        addedItems++;

                        // 4. Téléchargement asynchrone en arrière-plan
                        new Thread(() -> {
                            // Each new item gets its own thread, which builds one SuperDownload
                            // for each of profil, img, cover and poster that is present. A
                            // JSONException stops the remaining fields of that item only.
                            try {
                                if (item.has("profil")) {
                                    new SuperDownload(vue.getContext(), item.getString("profil"));
                                }
                                if (item.has("img")) {
                                    new SuperDownload(vue.getContext(), item.getString("img"));
                                }
                                if (item.has("cover")) {
                                    new SuperDownload(vue.getContext(), item.getString("cover"));
                                }
                                if (item.has("poster")) {
                                    new SuperDownload(vue.getContext(), item.getString("poster"));
                                }
                            } catch (JSONException e) {
                                Log.d("superdownload", e.toString());
                            }
                        }).start();
                    }
                }

                // 5. Notifier l'adaptateur
                if (addedItems > 0) {
                    // With 8 items shown and 4 added, this announces positions 8 to 11.
                    adp.notifyItemRangeInserted(oldSize, addedItems);
                } else {
                    // Garde ce notifyDataSetChanged pour rafraîchir même si aucun nouvel
                    // élément n'a été ajouté, forçant le binding des vues.
                        adp.notifyDataSetChanged();
                }

                isLoading = false;
                // Cachez votre indicateur de chargement

                bar.setVisibility(View.GONE);
                none_connection.setVisibility(View.GONE);
                none_data.setVisibility(View.GONE);

                // An empty reply ends paging and shows the empty-data view if nothing was ever
                // listed; an all-duplicate reply keeps paging.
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
                // Refreshes the whole list because the loop may have stopped partway after adding
                // items that were never announced.
                adp.notifyDataSetChanged();
                isLoading = false;
                bar.setVisibility(View.GONE);
            }
        } // restruct

        /**
         * Unlike the explore screen, this shows the no-connection view; the cursor is left as it
         * was, so the next scroll trigger retries the same offset.
         */
        public void structerror(VolleyError error) {
            // Fin du chargement
            isLoading = false;


            // Cachez votre indicateur de chargement
            bar.setVisibility(View.GONE);
            none_connection.setVisibility(View.VISIBLE);
            none_data.setVisibility(View.GONE);
        }

        public void out(){

        }
    } // req_ec_post
}
