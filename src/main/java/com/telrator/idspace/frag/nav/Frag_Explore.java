/*
 * Shows a category menu above a vertical list of explore items, loading the items page by page for
 * the selected menu entry through getUc. Choosing an entry through the WoSelect listener or
 * buttonsel, or tapping the no-connection view, calls restorList, which clears the list, resets
 * cursor and asks for the first page. Scrolling near the end asks for the next page. getPage
 * receives the recup instance, whose restruct appends a page and adds 10 to cursor, and whose
 * structerror shows the no-connection view. Both act only when their page is the same String
 * reference as currentpage, so answers for a page the user has left are ignored.
 */
package com.telrator.idspace.frag.nav;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.tools.WoSelect;
import com.telrator.idspace.adp.AdpEcExploreCateg;
import com.telrator.idspace.adp.AdpPageExploreCateg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getUc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_Explore extends Fragment {

    AdpEcExploreCateg categ_adp;
    AdpPageExploreCateg rcp_adp;
    WoSelect menu_select;
    LinearLayout menu_cycle,none_connection;
    RecyclerView rcp;
    ProgressBar bar;
    TextView none_data;
    LinearLayoutManager rcp_manager,menu_manager;
    List<JSONObject> obj;
    JSONObject menudata;
    String[] menuList;
    DatabaseManager db;
    buttonsel selected;
    recup dr;
    getUc xhr;
    /**
     * Compared by reference with == and !=; its values always come from menuList, so the same
     * entry gives the same instance.
     */
    String currentpage;
    Context context;
    /**
     * Offset of the next page to request; restorList sets it to 0 and each matching restruct adds
     * 10.
     */
    int cursor = 0;
    /**
     * Set before each request and cleared by restruct, so scroll events do not send duplicate page
     * requests.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty, after which chargerPlusDeDonnees sends nothing; selecting
     * a different page resets it.
     */
    private boolean isplain = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vue = inflater.inflate(R.layout.fragment_frag__explore, container, false);
        this.context = vue.getContext();
        this.menuList = getResources().getStringArray(R.array.explore_menulist);
        ArrayList<String> menuLister = new ArrayList<String>(Arrays.asList(menuList));

        this.db  = ((All) getActivity().getApplication()).getDb();

        this.selected = new buttonsel();
        this.dr = new recup();
        this.xhr = new getUc();
        List<JSONObject> obj = new ArrayList<JSONObject>();
        this.obj = obj;
        this.menudata = new JSONObject();
        menu_cycle = vue.findViewById(R.id.list_menu_btn);
        bar = vue.findViewById(R.id.progressBar6);
        none_connection = vue.findViewById(R.id.none_connection);
        none_data = vue.findViewById(R.id.none_data);
        rcp = vue.findViewById(R.id.list_page);

        rcp_manager = new LinearLayoutManager(vue.getContext());
        rcp_manager.setOrientation(RecyclerView.VERTICAL);
        rcp_adp = new AdpPageExploreCateg(obj,vue.getContext());

        rcp.setLayoutManager(rcp_manager);
        rcp.setAdapter(rcp_adp);
        rcp_adp.notifyDataSetChanged();
        menu_select = new WoSelect(context, menuLister, "", new WoSelect.Listener() {
            @Override
            public void onSelect(int index) {
                // Choosing the entry already shown does not reload, because the strings are
                // compared by reference and currentpage holds the same array element.
                if (menuList[index] != currentpage) {
                     isplain = false;
                    restorList(menuList[index]);
                }
            }
        });


        rcp.setItemViewCacheSize(3);

        // With an empty putRecycledView, scrapped holders are never pooled, so rows past the 3
        // cached views are created again.
        rcp.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
            @Override
            public void putRecycledView(@NonNull RecyclerView.ViewHolder scrap) {
            }
        });

        menu_cycle.addView(menu_select);
        menu_select.setSelect(0);
        // currentpage starts at the first menu entry, matching the entry selected just above.
        this.currentpage = this.menuList[0];
        // Tapping the no-connection view retries the current page from the beginning.
        none_connection.setOnClickListener(view -> {
            restorList(this.currentpage);
        });

        rcp.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    // isLoading is set before the call, so further scroll events send nothing
                    // until restruct clears it. If isplain is set, no request is sent and
                    // isLoading stays true until the next restruct.
                    if (!isLoading && totalItemCount <= (lastVisibleItemPosition + 5) && ((All)vue.getContext().getApplicationContext()).isconnect == 0 ) {
                        isLoading = true;
                        chargerPlusDeDonnees();
                    }
                }
            }
        });
        return vue;
    }

    private void chargerPlusDeDonnees() {
            // Once the last page was empty, no further request is sent.
            if(!isplain){
                bar.setVisibility(View.VISIBLE);
                none_connection.setVisibility(View.GONE);
                none_data.setVisibility(View.GONE);
                xhr.getPage(this.context, db.getConfig(), this.dr, cursor, this.currentpage);
            }

    }

    /**
     * Starts a page over: clears the shown items, resets cursor to 0 and requests the first page,
     * showing the progress bar meanwhile.
     */
    public void restorList(String page) {
            bar.setVisibility(View.VISIBLE);
            none_connection.setVisibility(View.GONE);
            none_data.setVisibility(View.GONE);
            this.currentpage = page;
            this.rcp_adp.list.clear();
            this.rcp_adp.notifyDataSetChanged();
            cursor =0;
            isLoading = true;
            xhr.getPage(this.context, db.getConfig(), this.dr, cursor, page);
    }
    public class buttonsel {
        public void setClique(String page) {
            if (page != currentpage) {
                isplain = false;
                restorList(page);
            }
        }
    }

    public class recup {
        /**
         * Appends one answered page. cursor and isLoading are updated before parsing, so a
         * response that is not a valid array still moves cursor forward by 10.
         */
        public void restruct(String contents, String page) {

            if (page == currentpage) {
                cursor += 10;
                isLoading = false;
                bar.setVisibility(View.GONE);
                try {
                    JSONArray jsoncontents = new JSONArray(contents);
                    int largeur = rcp_adp.list.size();
                    for (int i = 0; i < jsoncontents.length(); i++) {
                        JSONObject object = jsoncontents.getJSONObject(i);
                        rcp_adp.list.add(object);
                    }
                    rcp_adp.notifyItemRangeInserted(largeur, jsoncontents.length());
                    // When the first page leaves the list empty, a full refresh and a relayout are
                    // forced.
                    if (rcp_adp.list.size() == 0 && cursor == 10){
                        rcp_adp.notifyDataSetChanged();
                        rcp.requestLayout();
                    }
                    // An empty page ends paging for this category, and the none_data view appears
                    // only if nothing has been shown at all.
                    if(jsoncontents.length() == 0){
                        if(rcp_adp.list.size() == 0){
                         none_data.setVisibility(View.VISIBLE);
                        }
                        isplain = true;
                    }
                    // Lays out and redraws the list again one second after each page is added.
                    rcp.postDelayed(() -> {
                        rcp.requestLayout();
                        rcp.invalidate();
                    }, 1000);
                } catch (Exception e) {
                    Log.d("frage_explore", e.toString());
                }

            }

        }


        /**
         * On a failed request for the current page, the progress bar is hidden and the retry view
         * is shown; isLoading is left set.
         */
        public void structerror(VolleyError error, String page) {
            if (page == currentpage) {
                none_connection.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }
        }

        public void out() {

        }
    }

}
