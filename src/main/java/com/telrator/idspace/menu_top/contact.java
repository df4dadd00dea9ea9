/*
 * Shows the user's contacts, or the follow list when the launching intent carries a non-empty
 * "type" extra, and keeps a local JSON copy of that list. onCreate picks the cache file, then on a
 * worker thread calls getStatut().logContact with a structcontact whose restruct and structerror
 * methods receive the fetched array or the Volley error, and right after renders the cached file
 * through structlocal. restruct sets the shared fresh flag, shows the fetched list and overwrites
 * the cache; structlocal checks fresh on the UI thread so a later cache load never replaces
 * fetched data. A search box filters the adapter after a 300 ms pause in typing.
 */
package com.telrator.idspace.menu_top;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpContactPanel;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.getStatut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class contact extends AppCompatActivity {
    private RecyclerView panel_contact;
    private List<JSONObject> contactlist;
    private LinearLayoutManager panel_manager;
    AdpContactPanel adp;
    ProgressBar loader;

    private Handler handler = new Handler();
    private Runnable searchRunnable;
    /**
     * Set true when restruct shows fetched data; both UI-thread steps in structlocal return early
     * once it is set.
     */
    private boolean fresh;

    EditText search;

    public DatabaseManager db;

    TextView size;
    /**
     * Path relative to the app's external files directory; onCreate changes it before any read or
     * write, so getData and save_contact_data use the same file for one screen.
     */
    String file_name="idspace/dataobjets/contact.json";

    /**
     * After onCreate this is either "follow" or an empty string; restruct and structlocal compare
     * it to "follow" to pick the count label.
     */
    String type="contact";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_contact);
        // Only the left, right and bottom system bar insets become padding; the top stays 0 so the
        // content draws under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);

        search=findViewById(R.id.search);
        loader=findViewById(R.id.progressBar4);

          // Any non-empty extra selects the follow list whatever its value, e.g. "x" still becomes
          // "follow" and switches file_name.
          this.type=getIntent().getStringExtra("type");

          if(this.type!=null) {
              if (!this.type.isEmpty()) {
                  file_name = "idspace/dataobjets/follow.json";
                  this.type="follow";
              }
          }
          findViewById(R.id.back).setOnClickListener((v)->{
              finish();
          });


        // A missing extra becomes an empty string, so the worker thread never passes null to
        // logContact.
        if(this.type==null){
            this.type="";
        }

        String t=this.type;
      // View lookups, database access and the cache read run here; the view fields assigned on
      // this thread are read later by the callbacks and by structlocal.
      new Thread(()->{

          panel_contact=findViewById(R.id.contact_panel);
          loader=findViewById(R.id.progressBar4);
          size=findViewById(R.id.contact_size);

          db = ((All) getApplicationContext()).getDb();
          new getStatut().logContact(getApplicationContext(), db.getConfig(),new structcontact(getApplicationContext()),t);
            try{
                // getData returns null when the cache file is missing or unreadable; structlocal
                // then shows an empty list with a count of 0.
                structlocal(getData());
            }catch (Exception e){
                Log.d("rl",String.valueOf(e));
            }


      }).start();



        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                // Each keystroke cancels the pending filter and schedules a new one 300 ms later,
                // so typing several letters quickly runs one filter. The loader is hidden here
                // only when no adapter exists yet; otherwise it is handed to the adapter through
                // setLoader.
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                    loader.setVisibility(View.GONE);
                }
                loader.setVisibility(View.VISIBLE);
                searchRunnable = () -> {
                    if (adp != null) adp.getFilter().filter(s.toString());
                    else loader.setVisibility(View.GONE);
                };

                handler.postDelayed(searchRunnable, 300);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { }


        });



    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending search filter so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Callback target for the contact request; its methods change views and the outer activity's
     * list, adapter and fresh flag.
     */
    public class structcontact {
         Context context;
        public structcontact(Context context){
            this.context=context;
        }
        /**
         * Replaces the shown list with arr: builds a new layout manager, copies each entry that is
         * a JSON object (others are skipped), shows the count with its label, then writes arr to
         * the cache. Example: 3 objects on the follow screen give "3 " followed by the connectee
         * string.
         */
        public void restruct(JSONArray arr) {
            fresh = true;

            panel_manager = new LinearLayoutManager(context);
            panel_manager.setOrientation(RecyclerView.VERTICAL);
            panel_contact.setLayoutManager(panel_manager);

            contactlist = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    contactlist.add(obj);
                    Log.d("rl",String.valueOf(i));
                } catch (Exception e) { }
            }

            adp = new AdpContactPanel(contactlist);
            adp.setLoader(loader);
            String message= getString(R.string.connexions);
             if(type!=null){
                if(type.equals("follow")){
                    message= getString(R.string.connectee);
                }
             }


            size.setText(String.valueOf(contactlist.size()) + " "+message);
            panel_contact.setAdapter(adp);
            adp.notifyDataSetChanged();

            // The whole array is saved, including any entry skipped above, so the next getData
            // reads exactly what was fetched.
            save_contact_data(context,arr);

            loader.setVisibility(View.GONE);

        }

       /**
        * Overwrites the cache file with the array's compact JSON text; FileWriter does not create
        * the idspace/dataobjets folders, so if they are absent the write fails and the error is
        * only logged.
        */
       public void save_contact_data(Context context,JSONArray contact){
           File jsonFile = new File(context.getExternalFilesDir(null), file_name);

           try (FileWriter writer = new FileWriter(jsonFile)) {
               // Convertir le JSONArray en chaîne de texte et l'écrire dans le fichier
               writer.write(contact.toString());
               writer.flush();

               // Afficher un message pour indiquer que l'enregistrement est réussi
               System.out.println("Fichier JSON enregistré : " + jsonFile.getAbsolutePath());

               Log.d("rl","json enregistrer ");

           } catch (Exception e) {
              Log.d("rl",e.toString());
           }

}




        /**
         * The error details are ignored; the user only sees the toast and the loader is hidden.
         */
        public void structerror(VolleyError arr) {
          out();
        }

        public void out(){
            loader.setVisibility(View.GONE);
            Toast.makeText(context, "actualisation impossible", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders a cached array on a new thread: the layout manager, item list, adapter and label
     * text are built off the UI thread and applied in two runOnUiThread posts. Both posts return
     * early if fresh is set, so when restruct has already run, neither the layout manager nor the
     * adapter is replaced.
     */
    public void structlocal( JSONArray arr) {
        try{

        new Thread(()->{
            LinearLayoutManager m = new LinearLayoutManager(getApplicationContext());
            m.setOrientation(RecyclerView.VERTICAL);
            runOnUiThread(()-> {
                if (fresh) return;
                panel_manager = m;
                panel_contact.setLayoutManager(panel_manager);
            });

            List<JSONObject> list = new ArrayList<>();

            // A null arr throws at arr.length() and is caught here, leaving the list empty.
            try {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        list.add(obj);
                        Log.d("rl", String.valueOf(i));
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
            }

            AdpContactPanel a = new AdpContactPanel(list);
            a.setLoader(loader);
            String message = getString(R.string.connexions);
            if (type != null) {
                if (type.equals("follow")) {
                    message = getString(R.string.connectee);
                }
            }

            String text = String.valueOf(list.size()) + " "+message;

            // The list, adapter and count text are swapped together here so contactlist and adp
            // describe the same data.
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fresh) return;
                        contactlist = list;
                        adp = a;
                        size.setText(text);
                        panel_contact.setAdapter(adp);
                        adp.notifyDataSetChanged();
                    }
            });
        }).start();

      }catch (Exception e){}

    }



                /**
                 * Reads the file selected by file_name and parses it as a JSON array, returning
                 * null if the file is absent or reading or parsing fails. Lines are joined without
                 * separators, which JSON tolerates because a newline can only be whitespace
                 * between tokens.
                 */
                @Nullable
                public JSONArray getData() {
                    File jsonFile = new File(getApplicationContext().getExternalFilesDir(null), file_name);
                    if (!jsonFile.exists()){
                        Log.d("rl","fichier 404");
                        return null;
                    }else{
                        StringBuilder jsonString = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                jsonString.append(line);
                            }
                            return new JSONArray(jsonString.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("rl",e.toString());
                            return null;
                        }
                    }
                }
}
