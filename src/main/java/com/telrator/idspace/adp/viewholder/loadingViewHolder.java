/*
 * Footer row of the feed: it shows a spinner, or, when the bound JSON has an "error" key, a retry
 * panel. Tapping the retry panel asks the news fragment held by AppSession to load more data.
 */
package com.telrator.idspace.adp.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;

import org.json.JSONObject;

public class loadingViewHolder extends RecyclerView.ViewHolder {

    ProgressBar bar;

    LinearLayout none_connection;

    Context context;
    DatabaseManager db;
    View vue;
    int isNormal = 0;

    public loadingViewHolder(View vue, Context context, DatabaseManager db) {
        super(vue);

        this.context = context;
        this.db = db;

        this.vue = vue;

        this.bar = this.vue.findViewById(R.id.progressBar8);

        this.none_connection = this.vue.findViewById(R.id.none_connection);

        this.none_connection.setOnClickListener(view -> {

            chargerPlusDeDonnees();

        });

    }

    private void chargerPlusDeDonnees() {

        try {
            // Any exception from reaching the fragment or loading is swallowed, so the panel
            // simply stays as it is.
            AppSession.Pointer().fragActu.chargerPlusDeDonnees();
        } catch (Exception e) {

        }

    }

    public void setData(JSONObject jsn, int isNormal) {

        // The error case shows the retry panel. Otherwise the spinner is shown again.
        if (jsn.has("error")){
            bar.setVisibility(View.GONE);
            none_connection.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.VISIBLE);
            none_connection.setVisibility(View.GONE);
        }

    }

}
