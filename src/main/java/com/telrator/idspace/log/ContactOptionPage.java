/*
 * Builds a bottom-sheet menu of actions for one item described by a JSON object, reading its
 * "ipost" and "repere" keys only when an action runs. The constructor inflates the menu layout.
 * setType() and isconnect() adjust it, setAdpContact() wires the rows, and show() displays it.
 * Refresh and scroll-to-top are forwarded to an optional Event listener, while unfollow, share and
 * report act directly through the request helper, a share chooser and the Nav activity.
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
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.reqEE;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactOptionPage {
    int pos;
    BottomSheetDialog bottomSheetDialog ;
    Context context;
    reqEE request;
    JSONObject json;
    /**
     * Connection flag, read once in setAdpContact(): 0 hides the unfollow row, and any other value
     * leaves it visible.
     */
    int iscon=0;
    DatabaseManager db;
    /**
     * Item kind set by setType() and read by action_send() to pick the share link prefix; it
     * starts empty, which keeps the default prefix.
     */
    String  type="";
    public Event event;
    public ContactOptionPage(Context context, JSONObject json, DatabaseManager db){
     // option contact liee au page
       this.context =context;
       this.json=json;
       // The sheet and its layout are built once here, so every findViewById in setAdpContact()
       // and setType() searches this one layout.
       bottomSheetDialog = new BottomSheetDialog(context) ;
       bottomSheetDialog.setContentView(R.layout.menu_contact);
       this.request =new reqEE();
       this.db=db;
    }
    public void setEvent(Event event) {
        this.event = event;
    }

    public void show(){
        bottomSheetDialog.show();
    }
    /**
     * Wires every menu row; call it once, after isconnect(), because the unfollow row's visibility
     * is decided from iscon at this moment and is not re-checked later.
     */
    public void setAdpContact(){
        if (iscon==0){
            bottomSheetDialog.findViewById(R.id.unfollow).setVisibility(View.GONE);
        }

        bottomSheetDialog.findViewById(R.id.unfollow).setOnClickListener(v -> {
            //------- deconnexion---------
            Toast.makeText(context, "Déconnexion en Cours", Toast.LENGTH_SHORT).show();
            // The sheet is closed before the request starts, so the result toasts appear over the
            // page rather than over the menu.
            bottomSheetDialog.cancel();
            try {
                request.Follow(context, db.getConfig(), json.getString("ipost"), "1", new reqEE.xhr() {
                    @Override
                    public void onresponse(String response) {
                        Toast.makeText(context, "Déconnecter", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onerror(VolleyError error) {
                        Toast.makeText(context, "Echec de Deconnexion", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void out() {

                    }
                });
            }catch (Exception e){

            }

        });
        bottomSheetDialog.findViewById(R.id.shared).setOnClickListener(v ->{
            //------- partage-----------

            action_send();


        });
        bottomSheetDialog.findViewById(R.id.refresh).setOnClickListener(v -> {
            // ------- actualiser---------
            bottomSheetDialog.cancel();
            if(event != null)
                event.onrefresh();
        });
        // Here the listener runs before the sheet is cancelled, the reverse of the refresh row.
        bottomSheetDialog.findViewById(R.id.haut).setOnClickListener(v -> {
            // ------haut ------
            if(event != null)
                event.ontopscroll();
            bottomSheetDialog.cancel();


        });

        // Opens the Nav activity with a report address built from the item's "ipost" value; a
        // missing key is rethrown as a RuntimeException instead of opening the page without a
        // reference.
        bottomSheetDialog.findViewById(R.id.signaler).setOnClickListener(v -> {
            //------recklame-------
            Intent intent = new Intent(context, Nav.class);
            try {
                intent.putExtra("url","https://portal.example/action/?type=signaler&type=page&ref="+json.getString("ipost"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            context.startActivity(intent);

        });
    }

    /**
     * Builds the share link from the item's "repere" value, with a path prefix chosen from type,
     * and sends it as plain text through a chooser. The chooser starts only when some installed
     * app can handle ACTION_SEND, and any failure, such as a missing key, is only logged.
     */
    private void action_send(){
        try {
            String url="https://portal.example/@/"+json.getString("repere");
            if (type=="watch"){
                url="https://portal.example/@w/"+json.getString("repere");
            }
            if (type=="ec"){
                url="https://portal.example/@s/"+json.getString("repere");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); // Définit le type de contenu à partager (texte plain dans ce cas)

            // URL que vous souhaitez partager
            String shareUrl = url;

            // Ajoute l'URL dans le message à partager
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

            // Crée un chooser (choix de l'application pour partager) avec un titre
            Intent chooser = Intent.createChooser(intent, "Partager via");

            // Assure que l'intent peut être résolu par un ActivityManager (vérifie si une application peut gérer cet intent)
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooser); // Lance l'activité pour partager
            }
        } catch (Exception e) {
            Log.d("send",e.toString());
        }


    }
    public void isconnect(int i){
        this.iscon=i;
    }


    public void setType(String type) {
        this.type = type;
        // The for_page section is only ever made visible here, never hidden, so once shown it
        // stays shown for the life of the sheet.
        if( type=="watch" || type=="page" || type=="ec"){
            bottomSheetDialog.findViewById(R.id.for_page).setVisibility(View.VISIBLE);
        }

    }

    public interface Event {
        void onrefresh();
        void ontopscroll();

    }
}
