/*
 * Runs a search screen that sends a typed query to a remote search and shows the results as posts
 * or pages in one RecyclerView, depending on which of six menu entries is current. The search
 * method, the menu listener and search_categ.setClique reset paging, clear both adapters and call
 * at_post or at_page, which install a fresh Xhr and the matching adapter and then send the request
 * through getSh. Xhr.restruct parses the JSON array reply, advances cursor by ten and appends rows
 * through by_post or by_page, while structerror shows the no-connection view. The scroll listener
 * asks for the next ten only after a first reply has arrived and until an empty reply sets
 * isplain. Fields currentpage, cursor, isplain, isLoading and xhr are the state these paths share.
 */
package com.telrator.idspace.menu_top;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.tools.WoSelect;
import com.telrator.idspace.adp.AdpEcExploreCateg;
import com.telrator.idspace.adp.AdpPageExploreCateg;
import com.telrator.idspace.adp.Adp_panel_actu;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.getSh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class search extends AppCompatActivity {

    Context context;
    WoSelect menu_select;
    String[] menuList;
    LinearLayout menu_cycle;
    LinearLayoutManager menu_manager;
    LinearLayout pre,sec;
    EditText entry;
    TextView none_data;
    LinearLayout none_connection;
    RecyclerView search_panel;
    String currentpage;

    search_categ selected;

    Adp_panel_actu adp_post;
    AdpPageExploreCateg adp_page;
    AdpEcExploreCateg categ_adp;

    ProgressBar bar;
    ProgressBar bax;
    ProgressBar bar2;

    DatabaseManager db;
    List<String> menulist;
    getSh sh;
    /**
     * The Xhr that current replies must belong to; at_post and at_page replace it, and callbacks
     * on any older instance return at once.
     */
    Xhr xhr;

    ImageButton searchbtn;

    String search_content;

    /**
     * One layout manager shared by both result kinds, created when the first adapter of either
     * kind is built.
     */
    LinearLayoutManager manager_post;
    /**
     * Offset sent with each request; restruct adds 10 per reply, so it is 0 before the first
     * reply, 10 after it, 20 after the second.
     */
    int cursor = 0;
    /**
     * Becomes 1 after the first non-empty query is submitted; until then a category change only
     * records the new entry and fetches nothing.
     */
    int is_search = 0;
    /**
     * Set to 1 once a reply holds an empty array, which stops further scroll loading until the
     * next reset.
     */
    int isplain = 0;
    /**
     * True from the moment a scroll-triggered request starts until restruct or structerror runs,
     * so one scroll burst sends only one request.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_search);
        // Left, right and bottom padding follow the system bars while the top stays 0; the head
        // bar is sized separately on the next step.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);

        findViewById(R.id.back_finish).setOnClickListener(view-> finish());

        xhr = new Xhr();
        sh = new getSh();
        bar2 = findViewById(R.id.progressBar19);
        entry = findViewById(R.id.editTextTextMultiLine);
        pre = findViewById(R.id.search_pre);
        sec = findViewById(R.id.search_sec);
        searchbtn = findViewById(R.id.search_btn);
        search_panel = findViewById(R.id.notfi_panel);
        search_panel.setItemViewCacheSize(10);
        // Recycled views are discarded instead of being pooled
        search_panel.setRecycledViewPool(new RecyclerView.RecycledViewPool(){
            @Override
            public void putRecycledView(RecyclerView.ViewHolder holder) {
                return;
            }
        });
        db = ((All)getApplication()).getDb();

        selected = new search_categ();

//        menu
        menuList = getResources().getStringArray(R.array.search_menulist);
        // The menu array must hold at least six entries, since every dispatch below reads
        // menulist.get(0) to get(5).
        currentpage = menuList[0];

        // Arrays.asList wraps menuList itself, so menulist.get(i) returns the same String object
        // as menuList[i]; the == checks below depend on that identity.
        menulist = Arrays.asList(menuList);
        menu_cycle = findViewById(R.id.list_menu_btn);
        bar = findViewById(R.id.progressBar8);
        bax = findViewById(R.id.progressBar6);
        none_connection = findViewById(R.id.none_connection);
        none_data = findViewById(R.id.none_data);
        ArrayList list = new ArrayList<>(Arrays.asList(menuList));
        menu_select = new WoSelect(this, list, "", new WoSelect.Listener() {
            @Override
            public void onSelect(int index) {
                String action = menuList[index];
                // Picking the entry that is already current changes nothing; with an empty query
                // only the category is recorded.
                if(entry.getText().toString().isEmpty()){
                    currentpage = action;
                }
                // The identity test works because action and currentpage both come from menuList;
                // a different entry with a non-empty query resets cursor and isplain and empties
                // both lists before any refetch.
                if(action != currentpage && !entry.getText().toString().isEmpty()){
                    currentpage = action;
                    cursor = 0;
                    isplain = 0;
                    try{
                        if(adp_page != null){
                            adp_page.list.clear();
                            adp_page.notifyDataSetChanged();
                        }
                        if(adp_post != null){
                            adp_post.list.clear();
                            adp_post.notifyDataSetChanged();
                        }
                    }catch (Exception ignored){}
                    if(is_search == 1){
                        // Entries 1 and 4 load pages and entries 0, 2, 3 and 5 load posts;
                        // xhr_post and xhr_Page later map the entry to a type number.
                        if(action == menulist.get(0)){
                            at_post();
                        }
                        if(action == menulist.get(1)){
                            at_page();
                        }
                        if(action == menulist.get(2)){
                            at_post();
                        }
                        if(action == menulist.get(3)){
                            at_post();
                        }
                        if(action == menulist.get(4)){
                            at_page();
                        }
                        if(action == menulist.get(5)){
                            at_post();
                        }
                    }
                }

            }
        });
        // Selecting entry 0 matches the initial currentpage, so both start on the same category.
        menu_select.setSelect(0);
        menu_cycle.addView(menu_select);

        entry.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });

        searchbtn.setOnClickListener(view ->{
            search();
        });

        search_panel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm != null) {
                    int totalItem = lm.getItemCount();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    // Loading more needs a first reply already counted (cursor not 0) and no empty
                    // reply yet; for example with 10 items and the last visible at position 7, 10
                    // <= 10 triggers the next request.
                    if(cursor != 0 && isplain == 0) {
                        if (!isLoading) {
                            if (totalItem <= lastVisible + 3) {
                                isLoading = true;
                                // No new Xhr is made here, so the reply passes the this == xhr
                                // check and is appended to the current list.
                                String action = currentpage;
                                Log.d("search",String.valueOf(isplain));
                                bax.setVisibility(View.VISIBLE);
                                bar2.setVisibility(View.VISIBLE);
                                searchbtn.setVisibility(View.GONE);
                                if(action == menulist.get(0)){
                                    xhr_post();
                                }
                                if(action == menulist.get(1)){
                                    xhr_Page();
                                }
                                if(action == menulist.get(2)){
                                    xhr_post();
                                }
                                if(action == menulist.get(3)){
                                    xhr_post();
                                }
                                if(action == menulist.get(4)){
                                    xhr_Page();
                                }
                                if(action == menulist.get(5)){
                                    xhr_post();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
//        amin lede sot
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void search(){
        // An empty field does nothing; otherwise the query is saved in search_content, which later
        // scroll requests reuse even if the field is edited.
        if (!entry.getText().toString().isEmpty()) {
            is_search = 1;
            String action = currentpage;
            search_content = String.valueOf(entry.getText());
            Log.d("search",search_content);
            // pre is shown and sec hidden while waiting; restruct and structerror swap them back.
            pre.setVisibility(View.VISIBLE);
            sec.setVisibility(View.GONE);
            bax.setVisibility(View.VISIBLE);
            bar2.setVisibility(View.VISIBLE);
            searchbtn.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(entry.getWindowToken(), 0);
            // Paging restarts at offset 0 and the end-of-results flag is cleared, since the
            // request below sends cursor as its offset.
            cursor = 0;
            isplain = 0;
            try{
                if(adp_page != null){
                    adp_page.list.clear();
                    adp_page.notifyDataSetChanged();
                }
                if(adp_post != null ){
                    adp_post.list.clear();
                    adp_post.notifyDataSetChanged();
                }
            }catch (Exception ignored){}
            if(action == menulist.get(0)){
                at_post();
            }
            if(action == menulist.get(1)){
                at_page();
            }
            if(action == menulist.get(2)){
                at_post();
            }
            if(action == menulist.get(3)){
                at_post();
            }
            if(action == menulist.get(4)){
                at_page();
            }
            if(action == menulist.get(5)){
                at_post();
            }
        }
    }
    /**
     * Inner class that changes the category by name; it refetches only when name is the same
     * String object as a menu entry and a search has already been run.
     */
    public class search_categ{

        public void setClique(String name){
            if(name != currentpage){
                currentpage = name;
                cursor = 0;
                isplain = 0;
                try{
                    if(adp_page != null){
                        adp_page.list.clear();
                        adp_page.notifyDataSetChanged();
                    }
                    if(adp_post != null){
                        adp_post.list.clear();
                        adp_post.notifyDataSetChanged();
                    }
                }catch (Exception ignored){}
                if(is_search == 1){
                    if(name == menulist.get(0)){
                        at_post();
                    }
                    if(name == menulist.get(1)){
                        at_page();
                    }
                    if(name == menulist.get(2)){
                        at_post();
                    }
                    if(name == menulist.get(3)){
                        at_post();
                    }
                    if(name == menulist.get(4)){
                        at_page();
                    }
                    if(name == menulist.get(5)){
                        at_post();
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner, hides both empty-state views, and sends the post search with the current
     * offset and query.
     */
    public void xhr_post(){
        bar.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
        String critere = menulist.get(0);
        // Type follows the entry: entry 0 gives 0, entry 2 gives 1, entry 3 gives 2, entry 5 gives
        // 3.
        int type = 0;
        if(currentpage == menulist.get(2)){
            type = 1;
        }
        if(currentpage == menulist.get(3)){
            type = 2;
        }
        if(currentpage == menulist.get(5)){
            type = 3;
        }
        Log.d("search",currentpage);
        sh.getSearchPost(this,db.getConfig(),xhr, cursor, type, search_content);
    }
    public void xhr_Page(){
        bar.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        none_data.setVisibility(View.GONE);
        String critere = menulist.get(1);
        // Entry 1 gives type 0 and entry 4 gives type 1.
        int type = 0;
        if(currentpage == menulist.get(4)){
            type = 1;
        }
        sh.getSearchPage(this,db.getConfig(),xhr, cursor, type, search_content);
    }

    /**
     * Callback target for one request sequence; at_post and at_page replace the field, so replies
     * to superseded requests are dropped.
     */
    public class Xhr{
        public Xhr(){}
        public void restruct(String rex){
            // A reply to a request made before the last category or query change arrives on an old
            // Xhr and is ignored here.
            if(this != xhr){
                return;
            }
            bar.setVisibility(View.GONE);
            none_connection.setVisibility(View.GONE);
            none_data.setVisibility(View.GONE);
            bax.setVisibility(View.GONE);
            pre.setVisibility(View.GONE);
            sec.setVisibility(View.VISIBLE);
            bar2.setVisibility(View.GONE);
            searchbtn.setVisibility(View.VISIBLE);
            // currentpage is read now, at reply time, to choose which adapter receives the rows.
            String action = currentpage;
            try {
                JSONArray array = new JSONArray(rex);
                // An empty array at offset 0 means no results at all, so the no-data view is
                // shown; an empty array at any offset ends paging.
                if(cursor == 0 && array.length() == 0){
                    isplain = 1;
                    none_data.setVisibility(View.VISIBLE);
                }
                if(array.length() == 0){
                    isplain = 1;
                }

            } catch (Exception e){
                Log.d("search",e.toString());
            }
            // Advances by 10 whatever the reply held, including a reply that failed to parse.
            cursor += 10;
            if(action == menulist.get(0)){
                by_post(rex);
            }
            if(action == menulist.get(1)){
                by_page(rex);
            }
            if(action == menulist.get(2)){
                by_post(rex);
            }
            if(action == menulist.get(3)){
                by_post(rex);
            }
            if(action == menulist.get(4)){
                by_page(rex);
            }
            if(action == menulist.get(5)){
                by_post(rex);
            }
            // Cleared last so the scroll listener cannot start a new request while the rows are
            // still being appended.
            isLoading = false;
        }

        /**
         * On a Volley error the loading views are hidden and the no-connection view is shown;
         * cursor is left as it was, so a later scroll retries the same offset.
         */
        public void structerror(VolleyError error){
            if(this != xhr){
                return;
            }
            bar.setVisibility(View.GONE);
            none_connection.setVisibility(View.VISIBLE);
            none_data.setVisibility(View.GONE);
            bax.setVisibility(View.GONE);
            pre.setVisibility(View.GONE);
            sec.setVisibility(View.VISIBLE);
            bar2.setVisibility(View.GONE);
            searchbtn.setVisibility(View.VISIBLE);
            isLoading = false;
        }
        /**
         * Empty; does nothing when called.
         */
        public void out(){}
    }

    /**
     * A new Xhr is installed before the request so that any reply still pending from an older
     * request is ignored.
     */
    private void at_post(){

        xhr = new Xhr();
        // The post adapter is built once and reused; search and the menu listener clear its list
        // before reaching this point.
        if(adp_post == null){
            adp_post = new Adp_panel_actu(new ArrayList<JSONObject>(), this);
            manager_post = new LinearLayoutManager(this);
            manager_post.setOrientation(RecyclerView.VERTICAL);
        }
        xhr_post();
        search_panel.setLayoutManager(manager_post);
        search_panel.setAdapter(adp_post);
    }

    /**
     * Appends each object of the reply to the post list; size is taken before appending, so 10
     * existing rows plus 10 new ones gives an insert of 10 rows at position 10.
     */
    public void by_post(String json){
        try {
            JSONArray array = new JSONArray(json);
            int size = adp_post.list.size();
            for(int i = 0; i < array.length(); i++){
                adp_post.list.add(array.getJSONObject(i));
            }

            if(cursor == 0){
                adp_post.notifyDataSetChanged();
            }else{
                adp_post.notifyItemRangeInserted(size,array.length());
            }
        } catch (Exception e){
            // A reply that is not a JSON array, or holds a non-object element, is logged and
            // leaves the rows parsed up to that point in place.
            Log.d("search-2",e.toString());
        }
    }

    /**
     * Same flow as at_post for page results, except the adapter is attached before the request is
     * sent.
     */
    private void at_page(){
        xhr = new Xhr();
        if(adp_page == null){
            adp_page = new AdpPageExploreCateg(new ArrayList<JSONObject>(), this);
            manager_post = new LinearLayoutManager(this);
            manager_post.setOrientation(RecyclerView.VERTICAL);
        }
        search_panel.setLayoutManager(manager_post);
        search_panel.setAdapter(adp_page);
        xhr_Page();
    }

    /**
     * Appends page objects the same way as by_post; parse failures are dropped without logging.
     */
    public void by_page(String json){
        try {
            JSONArray array = new JSONArray(json);
            int size = adp_page.list.size();
            for(int i = 0; i < array.length(); i++){
                adp_page.list.add(array.getJSONObject(i));
            }

            if(cursor == 0){
                adp_page.notifyDataSetChanged();
            }else{
                adp_page.notifyItemRangeInserted(size,array.length());
            }

        } catch (Exception e){

        }
    }



//    pause rls
    @Override
    protected void onDestroy() {
        // If no post search ever ran, adp_post is null and the exception from these calls is
        // swallowed so onDestroy still reaches super.
        try{
            adp_post.pausewatch();
            adp_post.clearw();
        }catch (Exception ignored){}
        super.onDestroy();
    }
}
