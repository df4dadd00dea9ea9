/*
 * Bottom-sheet menu for one contact item in an AdpContactPanel list, offering unfollow, share and
 * report. The constructor inflates menu_contact and keeps the item's JSON and adapter position;
 * setAdpContact wires the three buttons and show() displays the sheet. Unfollow sends reqEE.Follow
 * with the item's "ipost" and "1", and on success removes the row at the stored position. Share
 * and report build links from the item's "repere" and "ipost" fields.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.R;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.adp.AdpContactPanel;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.reqEE;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactOption {
    Context context;
    BottomSheetDialog bottomSheetDialog;
    JSONObject jsn;
    reqEE xh;
    int pos;
    DatabaseManager db;

    /**
     * pos is captured here and passed unchanged to removeItem when the unfollow succeeds.
     */
    public ContactOption(Context context, JSONObject punch, int pos, DatabaseManager db) {
        this.context = context;
        this.jsn = punch;
        this.pos = pos;
                    bottomSheetDialog = new BottomSheetDialog(context);
                    bottomSheetDialog.setContentView(R.layout.menu_contact);     // Contenu du menu inférieur
                    xh = new reqEE();
        this.db = db;
    }

    public void show() {
        bottomSheetDialog.show();
    }


    /**
     * Must be called before show() for the buttons to respond; the adapter's loader view stays
     * visible during the request and is hidden on both success and error.
     */
    public void setAdpContact(AdpContactPanel adp) {
        bottomSheetDialog.findViewById(R.id.unfollow).setOnClickListener(v -> {
            adp.loader.setVisibility(View.VISIBLE);
            Toast.makeText(context, "Déconnexion en Cours", Toast.LENGTH_SHORT).show();
            // The sheet closes before the request is sent, so the toast and the loader are the
            // only feedback until a response arrives.
            bottomSheetDialog.cancel();  // Masquer le menu
            try {
                xh.Follow(context,db.getConfig(), jsn.getString("ipost"), "1", new reqEE.xhr() {
                    @Override
                    public void onresponse(String response) {
                        adp.loader.setVisibility(View.GONE);
                        adp.removeItem(pos);
                        Toast.makeText(context, "Déconnecter", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onerror(VolleyError error) {
                        adp.loader.setVisibility(View.GONE);
                        Toast.makeText(context, "Echec de Deconnexion", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void out() {

                    }
                });
            } catch (Exception e) {

            }
        });
        bottomSheetDialog.findViewById(R.id.shared).setOnClickListener(v -> {
            action_send();
        });

        // If "ipost" is missing, the JSONException is ignored and Nav still starts, just without
        // the url extra.
        bottomSheetDialog.findViewById(R.id.signaler).setOnClickListener(v -> {
            Intent intent = new Intent(context, Nav.class);
            try {
                intent.putExtra("url", "https://app.example/action/?type=signaler&type=page&ref=" + jsn.getString("ipost"));
            } catch (JSONException e) {

            }
            context.startActivity(intent);   // Démarrer la nouvelle activité
        });

    }

    /**
     * Shares a profile link built from "repere" as plain text. The chooser opens only when some
     * app can handle ACTION_SEND, and any error, including a missing field, is logged.
     */
    private void action_send() {
        try {
            String pref = "https://app.example/@/" + jsn.getString("repere");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, pref);
            // Créer un sélecteur (choosers)
            Intent chooser = Intent.createChooser(intent, "Partager via");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooser);
            }
        } catch (Exception e) {
            Log.d("send", e.toString());
        }
    }
}
