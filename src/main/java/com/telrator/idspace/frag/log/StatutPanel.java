/*
 * Shows a list of status entries, read from a JSON array file in app-specific external storage, as
 * a horizontal pager that snaps one item at a time. onCreate loads the file through
 * getStatutListData, copies each object into the list given to AdpStatutData, then jumps to the
 * index passed in the "position" extra. The activity stores itself in the shared AppSession while
 * open, and onBackPressed stops the shared status video player and sets that field and the related
 * session fields back to null.
 */
package com.telrator.idspace.frag.log;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpStatutData;
import com.telrator.idspace.app.CustomLinearLayoutManager;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.StatutVideoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatutPanel extends AppCompatActivity {

    private List<JSONObject> stautlist;
    AdpStatutData adp;
    RecyclerView statutview;
    CustomLinearLayoutManager mymanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_statut_panel);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered before loading so other code reaching AppSession can find this activity; it
        // is cleared again in onBackPressed.
        AppSession.Pointer().statutPanel = this;
        Intent intent = getIntent();
        // Defaults to the first item when the caller passes no index.
        int position = intent.getIntExtra("position", 0);


        stautlist = new ArrayList<>();
        try {
            // A null result (missing or unparsable file) makes the length() call throw, which the
            // outer catch absorbs, so the pager opens with an empty list.
            JSONArray statutlistData = getStatutListData();
            for(int i=0; i<statutlistData.length(); i++){
                // Each element is read on its own so one non-object entry is skipped without
                // dropping the rest.
                try {
                    JSONObject sta = statutlistData.getJSONObject(i);
                    stautlist.add(sta);
                    Log.d("rlx", String.valueOf(sta));
                } catch (Exception e){}
            }
        } catch (Exception e){
            Log.d("rl", String.valueOf(e));
        }
        Log.d("rlx", stautlist.toString());
        adp = new AdpStatutData(stautlist);
        statutview = findViewById(R.id.statutdata_panel);
        mymanager = new CustomLinearLayoutManager(this);
        mymanager.setOrientation(RecyclerView.HORIZONTAL);
        statutview.setLayoutManager(mymanager);
        // PagerSnapHelper makes each fling settle on exactly one item, turning the horizontal list
        // into a page-per-status viewer.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(statutview);
        statutview.setAdapter(adp);
        selectItemAtPosition(position);
    }

    private void selectItemAtPosition(int position) {
        Log.d("pos", String.valueOf(position));
        // Out-of-range indexes are ignored: with 3 items, position 5 leaves the pager on item 0
        // and nothing marked selected.
        if (position >= 0 && position < adp.getItemCount()) {
            adp.setSelectedPosition(position); // Définit l'élément sélectionné
            statutview.scrollToPosition(position); // Scroll vers l'élément à la position
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The player comes from a shared provider, so it is rewound, paused and stopped here
        // rather than left playing after the panel closes.
        StatutVideoProvider.getInstance(this).exoPlayer.seekTo(0L);
        StatutVideoProvider.getInstance(this).exoPlayer.setPlayWhenReady(false);
        StatutVideoProvider.getInstance(this).exoPlayer.stop();
        AppSession.Pointer().statut_button = null;
        AppSession.Pointer().statut_data = null;
        AppSession.Pointer().statut_profil = null;
        AppSession.Pointer().statut_comment_scroll = null;
        AppSession.Pointer().statutPanel = null;
        AppSession.Pointer().statut_comment_edittext =null;
        AppSession.Pointer().statut_option = null;
        AppSession.Pointer().statut_comment_block = null;
        AppSession.Pointer().statut_head_back = null;
        AppSession.Pointer().adpStatutData = null;
    }

    public JSONArray getStatutListData() {
        File listfile = new File(getExternalFilesDir(null), "idspace/dataobjets/statutlist.json");
        // A missing file returns null instead of throwing; onCreate then shows no items.
        if (!listfile.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }

        StringBuilder jsonResponse = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(listfile))) {
            String line;
            // Lines are joined without separators, which JSON parsing tolerates because newlines
            // are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                jsonResponse.append(line);
            }
            // Créer un JSONArray à partir du contenu du fichier
            return new JSONArray(jsonResponse.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
        }
        // Reached only when reading or parsing failed, so callers get null for both a missing and
        // a malformed file.
        return null;
    }

}
