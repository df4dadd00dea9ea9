/*
 * Drives the status bar row at the top of the feed: the user's profile and cover images, buttons
 * for a new status, services and a new post, and a horizontal list of statuses. The constructor
 * reads the last saved list from app storage, and setData shows it at once through structlocal.
 * recup_statut then fetches the current list, rebuilds the adapter, saves the reply over the
 * cached file and calls recup_statut_data, which writes each status's data to its own file. Both
 * requests send user_info, which setData sets, and recup_statut_data relies on postIds filled by
 * the list fetch. A reload listener registered in AppSession repeats the fetch.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.act.services.MesAppServices;
import com.telrator.idspace.act.tools.IndexProgressBar;
import com.telrator.idspace.add_post.new_statut_button;
import com.telrator.idspace.adp.AdpStatutBar;
import com.telrator.idspace.adp.generate.StructDoc;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.setter.return_follow;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatutViewHolder extends RecyclerView.ViewHolder {

    int isNormal = 0;

    View itemView;

    return_follow returnFollow;
    new_statut_button statutButton;
    IndexProgressBar indexProgressBar;
    LinearLayout statut_block, progr;
    RecyclerView statutpanel;
    AdpStatutBar statutpaneladp;
    private LinearLayoutManager panel_manager;
    /**
     * stautlist and postIds are rebuilt together by structlocal and recup_statut. postIds holds
     * only the ids of entries that had an "ipost" value, so the two lists can differ in length.
     */
    private List<JSONObject> stautlist;
    ProgressBar loader;
    JSONArray data;
    Context context;
    DatabaseManager db;
    List<String> postIds;
    WindowManager windowManager;


    /**
     * Account config from the database, reused as the request parameters of both status requests.
     */
    JSONObject user_info;

    AppSession.FlashListener flashListener;
    JSONObject jsonData;

    ImageView statut_prf, statut_cover;


    StructDoc structDoc;

    public StatutViewHolder(View iten, Context con, DatabaseManager db) {
        super(iten);
        context = con;
        this.db = db;
        itemView = iten;
        // The view's context is cast to Activity, so this holder can only be built inside an
        // Activity.
        windowManager = ((Activity) itemView.getContext()).getWindowManager();
        statut_block = (LinearLayout) itemView.findViewById(R.id.horizontalScrollView);
        statutpanel = (RecyclerView) itemView.findViewById(R.id.statut_bar);
        statut_prf = (ImageView) itemView.findViewById(R.id.statut_img_prf);
        statut_cover = (ImageView) itemView.findViewById(R.id.profil_cover);
        loader = (ProgressBar) itemView.findViewById(R.id.progressBar4);
        // Null when the cache file is missing or unreadable. structlocal then throws on it, and
        // setData logs the error and skips the cached display.
        data = getStatutListData();
        indexProgressBar = new IndexProgressBar(itemView.findViewById(R.id.index_progress), con);
        All app = (All) context.getApplicationContext();
        app.setCurrentIndexProgressBar(indexProgressBar);

    }


    public void setData(JSONObject data, int position) {
        try {
            String type = data.getString("type");
            // Only the "statut_bar_init" row type is handled; any other type does nothing, and a
            // missing "type" key is swallowed by the outer catch.
            if (type.equals("statut_bar_init")) {

                try {

                    // A config missing "profil" or "cover" throws here. The catch at the end then
                    // skips the buttons, the cached list and the fetch.
                    JSONObject get_info = db.getConfig();
                    user_info = get_info;
                    new ImageGen(context.getApplicationContext(), statut_prf, get_info.getString("profil"), db);
                    new ImageGen(context.getApplicationContext(), statut_cover, get_info.getString("cover"), db);

                    // A new status button object is created on each bind, and the listener shows
                    // the latest one.
                    statutButton = new new_statut_button(itemView.getContext(), db);
                    itemView.findViewById(R.id.btn_statut).setOnClickListener(Onclick -> {
                        statutButton.show();
                    });

                    itemView.findViewById(R.id.mes_init).setOnClickListener(Onclick -> {
                        Intent app = new Intent(context, MesAppServices.class);
                        try {
                            if (!(context instanceof Activity)) {
                                app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            context.startActivity(app);

                        } catch (Exception e) {
                            Log.d("exx", e.toString());
                        }
                    });

                    itemView.findViewById(R.id.publier).setOnClickListener(Onclick -> {
                        try {
                            // The add-post dialog is reached through the app's index; if any link
                            // in that chain is null, the exception is swallowed and the tap does
                            // nothing.
                            All app = (All) context.getApplicationContext();
                            app.index.addpost.show();

                        } catch (Exception ee) {

                        }
                    });

                    // Affichage des donnees de la barre de statut

                    try {
                        structlocal(this.data);

                    } catch (Exception e) {
                        Log.d("rl", String.valueOf(e));
                    }


                    flashListener = new AppSession.FlashListener() {
                        @Override
                        public void reload() {
                            recup_statut();
                        }
                    };

                    // The session's single flashListener field is replaced, so a reload signal
                    // refetches through the most recently bound holder.
                    AppSession.Pointer().flashListener = flashListener;

                    // The fetch starts right after the cached list is shown, which stays visible
                    // until the reply replaces it.
                    recup_statut();


                } catch (Exception e) {
                    Log.d("imagen", e.toString());
                }

            }

        } catch (JSONException e) {
            // Une erreur est survenue et les donnees de la variable n'ont pas de cle avec le
            // nom correspondant
        }

    }

    private void recup_statut() {
        String url = "https://social.example/data/actu/api/getstatut.php";
        xHttp.getContent(context, url, user_info, new JSONObject(), new sReq.xhr() {
            @Override
            public void onresponse(String retour) {
                try {

                    // The reply must be a JSON array. Otherwise the catch hides the loader and
                    // reports the failure. Each reply rebuilds the
                    // lists and adapter from scratch.
                    JSONArray data_statut = new JSONArray(retour);
                    panel_manager = new LinearLayoutManager(context);
                    panel_manager.setOrientation(LinearLayoutManager.HORIZONTAL);

                    statutpanel.setLayoutManager(panel_manager);

                    stautlist = new ArrayList<>();
                    postIds = new ArrayList<>();
                    for (int i = 0; i < data_statut.length(); i++) {
                        try {
                            JSONObject data = data_statut.getJSONObject(i);
                            stautlist.add(data);
                            // The entry is added to the list before its id is read, so an entry
                            // without "ipost" is still shown but gets no id. Entries that are not
                            // objects are skipped entirely.
                            postIds.add(data.getString("ipost"));
                        } catch (Exception e) {
                            Log.d("save_", String.valueOf(i));
                        }

                    }
                    // Execution de la requete API
                    recup_statut_data();
                    // recup_statut_data, started just above, is asynchronous and reads postIds
                    // only when its reply arrives, by which time this loop has filled the list.
                    statutpaneladp = new AdpStatutBar(stautlist);
                    statutpanel.setAdapter(statutpaneladp);

                    statutpaneladp.notifyDataSetChanged();

                    loader.setVisibility(View.GONE);


                    // Save
                    save_contact_data(context, data_statut);
                    // The whole reply is cached, including entries the loop skipped. Width is the
                    // count times 550 pixels: 4 statuses give 2200, and an empty reply gives 0.
                    adjustRecyclerViewWidth(statutpanel, stautlist.size(), 550);
                } catch (Exception ex) {
                    Log.d("recup_statut", ex.toString());
                    loader.setVisibility(View.GONE);
                    Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onerror(VolleyError out) {
                loader.setVisibility(View.GONE);
                Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {

            }
        });
    }

    private void recup_statut_data() {
        String url = "https://social.example/data/actu/api/get/getstatutdata.php";
        xHttp.getContent(context, url, user_info, new JSONObject(), new sReq.xhr() {
            @Override
            public void onresponse(String retour) {

                // The field is read when the reply arrives, so if a newer list fetch has replaced
                // postIds in the meantime, its ids are used.
                List<String> data_post = postIds;
                try {
                    JSONObject datas = new JSONObject(retour);
                    for (int i = 0; i < data_post.size(); i++) {
                        // An id absent from the reply is skipped; the ids after it are still
                        // saved.
                        JSONObject data = datas.optJSONObject(data_post.get(i));
                        if (data == null) {
                            continue;
                        }
                        // Save local data
                        save_statutdata(context, data, data_post.get(i));
                    }
                } catch (Exception er) {
                    Log.d("recup_statut_data", er.toString());
                }

            }

            // A failed data request is ignored, and files saved earlier stay as they are.
            @Override
            public void onerror(VolleyError out) {

            }

            @Override
            public void out() {

            }
        });
    }

    /**
     * Builds the list the same way as recup_statut, but from the cached array, with no network
     * call or save. A null array throws at length() after the layout manager is set and both lists
     * are emptied, but before the adapter is replaced.
     */
    public void structlocal(JSONArray data_local) {

        panel_manager = new LinearLayoutManager(context);
        panel_manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        statutpanel.setLayoutManager(panel_manager);
        postIds = new ArrayList<>();
        stautlist = new ArrayList<>();
        for (int i = 0; i < data_local.length(); i++) {
            try {
                JSONObject data = data_local.getJSONObject(i);
                stautlist.add(data);
                postIds.add(data.getString("ipost"));
                Log.d("rl", String.valueOf(i));
            } catch (Exception e) {
            }

        }
        statutpaneladp = new AdpStatutBar(stautlist);
        statutpanel.setAdapter(statutpaneladp);

        statutpaneladp.notifyDataSetChanged();

        adjustRecyclerViewWidth(statutpanel, stautlist.size(), 550);
    }

    public JSONArray getStatutListData() {
        File file = new File(context.getExternalFilesDir(null), "idspace/dataobjets/statutlist.json");

        // Returns null for a missing file, a read error or text that is not a JSON array, so
        // callers must handle null.
        if (!file.exists()) {
            Log.d("rl", "fichier 404");
            return null; // Fichier non trouve
        }

        StringBuilder content = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Lines are joined without separators, which a JSON array does not need.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
            return null;
        }
        JSONArray data = null;
        try {
            data = new JSONArray(content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
        }
        return data;
    }

    public void save_contact_data(Context context, JSONArray updatedData) {
        // Ton tableau que tu veux ecrire

        File file = new File(context.getExternalFilesDir(null), "idspace/dataobjets/statutlist.json");

        // FileWriter overwrites the previous cache but does not create missing folders; if
        // idspace/dataobjets does not exist, the write fails and is only logged.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(updatedData.toString());
            writer.flush();
            System.out.println("Fichier JSON enregistr\u00e9 : " + file.getAbsolutePath());
            Log.d("save_contact_data", "json enregistrer ");
        } catch (Exception e) {
            Log.d("save_contact_data", e.toString());
        }
    }

    public void adjustRecyclerViewWidth(RecyclerView recyclerView, int itemCount, int itemWidth) {
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The width is in raw pixels, not scaled for screen density.
        layoutParams.width = itemCount * itemWidth; // Largeur totale en fonction des enfants
        recyclerView.setLayoutParams(layoutParams);
    }

    public void save_statutdata(Context context, JSONObject updatedData, String id) {
        // Ton tableau que tu veux ecrire


        File dir = new File(context.getExternalFilesDir(null), "idspace/dataobjets/statut");
        // The id comes from the server reply and becomes the file name.
        File file = new File(dir, id + ".json");

        try {
            // The resolved path must sit inside the statut folder. An id like "../x" resolves to
            // dataobjets/x.json, outside it, so nothing is written. A failure to resolve the path
            // also stops the save.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                Log.d("save_statutdata", "chemin invalide " + id);
                return;
            }
        } catch (Exception e) {
            Log.d("save_statutdata", e.toString());
            return;
        }

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(updatedData.toString());
            writer.flush();
            Log.d("save_statutdata", "json enregistrer " + id);
        } catch (Exception e) {
            Log.d("save_statutdata", e.toString());
        }
    }

}
