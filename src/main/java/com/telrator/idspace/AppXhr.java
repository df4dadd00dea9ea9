/*
 * Downloads four data sets in the background as soon as it is built, and caches each raw response
 * as a JSON file under idspace/dataobjets in the app's external files folder. The constructor
 * hands one callback object per set to getAb, along with the stored config and a starting cursor
 * of zero. Each callback's restruct writes the text it receives to its own file, while out and
 * structerror do nothing. All.getData reads files from that same folder, for example contact.json.
 */
package com.telrator.idspace;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getAb;

import java.io.File;
import java.io.FileWriter;

public class AppXhr {
    Context context;
    public DatabaseManager db;
    int ec_post_cursor;
    int ec_produit_cursor;
    int req_ec_boutique_cursor;
    req_ec_data ecDataRequest ;
    req_ec_produit ecProduitRequest ;
    req_ec_post ecPostRequest ;
    req_ec_boutique ecBoutiqueRequest ;
    /**
     * Creating an instance starts the requests, so each construction triggers a new round of
     * downloads.
     */
    public AppXhr(Context con, DatabaseManager _db){
        this.context = con;
        this.db = _db;
        // definir les position de depart des element recuperer
        ec_post_cursor = 0 ;
        ec_produit_cursor = 0 ;
        req_ec_boutique_cursor = 0 ;
        //Making request on Background;
       ecDataRequest = new req_ec_data();
       ecProduitRequest = new req_ec_produit();
       ecPostRequest = new req_ec_post();
       ecBoutiqueRequest = new req_ec_boutique();

        getAb gtb = new getAb();

        gtb.logecdata(context,db.getConfig(),ecDataRequest);
        gtb.getEcProduit(context,db.getConfig(),ecProduitRequest,ec_produit_cursor);
        gtb.getEcPost(context,db.getConfig(),ecPostRequest,ec_post_cursor);
        gtb.getEcBoutique(context,db.getConfig(),ecBoutiqueRequest,req_ec_boutique_cursor);
        Log.d("appxhr","init");

    }


    /**
     * Writes to pre_ec_data.json, with no number in the name.
     */
    public class req_ec_data {
        public void restruct(String Return) {
            save_dataobjets_file(context,Return,"pre_ec_data");
            Log.d("appxhr","init");

        }

        public void out() {

        }

        public void structerror(VolleyError error) {
        }

    }
    public class req_ec_produit {
        public void restruct(String Return, int Quantity) {
            // The number is appended to the name, so Quantity 0 writes ec_produit0.json and each
            // distinct value keeps its own file.
            save_dataobjets_file(context,Return,"ec_produit"+Quantity);
            Log.d("appxhr","init");

        }

        public void out() {

        }

        public void structerror(VolleyError error) {
        }

    }
    public class req_ec_post {
        public void restruct(String Return, int Quantity) {
            save_dataobjets_file(context,Return,"ec_post"+Quantity);
            Log.d("appxhr","init");
        }

        public void out() {

        }

        public void structerror(VolleyError error) {
        }

    }
    public class req_ec_boutique {
        public void restruct(String Return,int Quantity) {
            save_dataobjets_file(context,Return,"ec_boutique"+Quantity);
            Log.d("appxhr","init");
        }

        public void out() {

        }

        public void structerror(VolleyError error) {
        }

    }
    /**
     * FileWriter replaces any existing file, and the idspace/dataobjets folder must already exist,
     * since otherwise the open fails and only a log line records it.
     */
    public void save_dataobjets_file(Context c,String d,String save_name){

        File file = new File(c.getExternalFilesDir(null),"idspace/dataobjets/"+save_name+".json");

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(d);
            writer.flush();
            Log.d("rl","json enregistrer ");
        } catch (Exception e) {
            Log.d("rl",e.toString());
        }
    }
}
