/*
 * Shows a list of entries in a RecyclerView, first from a cached JSON file and then from a network
 * request. onCreateView loads the cache through getData and structlocal, then startxhr fetches
 * fresh data. A successful response is written back to the same file and replaces the rows when it
 * is not empty. On failure a toast is shown, and the no-connection panel appears only when no row
 * was loaded.
 */
package com.telrator.idspace.frag.home;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.adpHomeApp;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.reqEE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_watch extends Fragment {
    View vue;
    public DatabaseManager db;
    private RecyclerView panel_contact;
    private LinearLayoutManager panel_manager;
    private com.telrator.idspace.xhr.reqEE request;
    adpHomeApp adp;
    LinearLayout none_connection;

    List<JSONObject> lst;
    JSONArray data;
    Context context;

    @Override
    public  View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment

        vue= inflater.inflate(R.layout.fragment_frag_watch, container, false);
        context=vue.getContext();
        panel_contact=vue.findViewById(R.id.myapplist);
        none_connection= vue.findViewById(R.id.none_connection);
        request=new reqEE();
        db=((All)vue.getContext().getApplicationContext()).getDb();
        data=new JSONArray();
        lst= new ArrayList<>();
        adp= new adpHomeApp(lst,vue.getContext());
        panel_manager=new LinearLayoutManager(context);
        panel_manager.setOrientation(LinearLayoutManager.VERTICAL);

        panel_contact.setLayoutManager(panel_manager);

        panel_contact.setAdapter(adp);
        try {
            // A missing or unreadable cache is ignored, and the network request below is sent
            // either way.
            data=((All)vue.getContext().getApplicationContext()).getData("idspace/dataobjets/homeapp.json");
            structlocal(data);
        }catch (Exception e){

        }
        startxhr(vue);



        ajust();
        return vue;
    }

    private void startxhr(View vue) {
        request.getSimpleContent(context, db.getConfig(),"https://host.example/data/actu/api/config/v1/get_home_app.php" , new reqEE.xhr() {
            @Override
            public void onresponse(String response) {
                try {
                    JSONArray responseArray = new JSONArray(response);
                    ((All) vue.getContext().getApplicationContext()).save_file_data(response, "idspace/dataobjets/homeapp.json");
                    // An empty array keeps the cached rows instead of clearing them.
                    if(responseArray.length()>0){
                        adp.list.clear();
                    }
                    // An element that is not an object throws mid-loop, which keeps the rows added
                    // so far and shows the failure toast.
                    for (int i = 0; i < responseArray.length(); i++) {
                        adp.list.add(responseArray.getJSONObject(i));
                    }
                }catch (Exception e) {
                    Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();
                    if (adp.list.size()==0){
                        none_connection.setVisibility(View.VISIBLE);
                    }
                }
                // Runs after both success and parse failure, so the RecyclerView always reflects
                // whatever adp.list now holds.
                adp.notifyDataSetChanged();
            }
            @Override
            public void onerror(VolleyError response) {
                Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();
                if (adp.list.size()==0){
                    none_connection.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void out() {

            }
        });

    }
    /**
     * Appends each object of the array to the adapter list without clearing the rows already
     * there. Elements that are not objects are skipped, and the list is refreshed once at the end.
     */
    public void structlocal(JSONArray responseArray){
        for (int i = 0; i < responseArray.length(); i++) {
            try{
                JSONObject jsonObject = responseArray.getJSONObject(i);
                adp.list.add(jsonObject);
                Log.d("rl",String.valueOf(i));
            }catch (Exception e){}

        }
        adp.notifyDataSetChanged();
    }
    private void ajust() {
    }

}
