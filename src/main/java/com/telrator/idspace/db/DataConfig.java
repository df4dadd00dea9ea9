/*
 * Loads the remote config kept in config_data/config.json into an in-memory JSONObject. The
 * constructor reads the file, read_(String) replaces the contents with given text, and getConfig
 * returns the live object.
 */
package com.telrator.idspace.db;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataConfig {

    JSONObject data;
    Context context;

    public DataConfig(Context context){
        this.context=context;
        read_();
    }
    public void read_(){
        // A missing or unreadable file makes read_data return null. Whatever the JSONObject
        // constructor then throws is caught, like any parse error, and leaves an empty object.
        try {
            data=new JSONObject(read_data());
        } catch (Exception e) {
            data=new JSONObject();
        }
    }

    public void read_(String string){
        try {
            data=new JSONObject(string);
        } catch (JSONException e) {
            data=new JSONObject();
        }
    }

    public JSONObject getConfig(){
        return data;
    }
    public String read_data(){

        File file = new File(context.getFilesDir(), "config_data/config.json");


        if (!file.exists() || file.isDirectory()) {
            Log.e("filer", "Le fichier config.json est introuvable ou est un dossier.");
            return null;
        }

        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Lines are joined with no separator, which keeps valid JSON valid but merges text
            // across line breaks.
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            Log.d("filer", "Fichier lu avec succès : " + json.toString());
        } catch (IOException e) {
            Log.e("filer", "Erreur de lecture : " + e.toString());
            return null;
        }

        return json.toString();
    }
}
