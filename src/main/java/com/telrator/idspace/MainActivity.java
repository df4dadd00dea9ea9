/*
 * Entry screen that prepares storage folders, then routes to Index or Login and finishes itself in
 * every path. It builds an "idspace" tree under the app-specific external files folder. When
 * storage is mounted, it also builds media folders under the shared storage root's Android/media
 * path. Routing reads the stored config from the database held by the All application: a non-empty
 * "nom" opens Index, while an empty config, an empty name or any exception opens Login. A static
 * helper reports whether an active network is connected.
 */
package com.telrator.idspace;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.telrator.idspace.act.user.Login;
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;

public class MainActivity extends AppCompatActivity {

     /**
      * Taken from the application object, the same way Index gets its database.
      */
     DatabaseManager db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        db=((All) getApplication()).getDb();

        // Both folder methods run on every start, before routing; folders that already exist are
        // left as they are.
        createIdSpaceFolders(); // Appelle la méthode pour créer le dossier "idspace" et les sous-dossiers
        createMediaFolders();  // Appelle la méthode pour créer les dossiers dans le stockage média


            try {
                Log.d("dff",db.getConfig().toString());

                // getConfig is called again for each check here; an empty object sends the user to
                // Login.
                if (db.getConfig().length() != 0) {
                    // getString throws when "nom" is absent. The catch then opens Login and
                    // finishes this screen.
                    if(!db.getConfig().getString("nom").equals("")) {
                        startActivity(new Intent(getApplicationContext(), Index.class));
                    }else{
                        startActivity(new Intent(getApplicationContext(), Login.class));
                    }
                }else{
                    startActivity(new Intent(getApplicationContext(), Login.class));
                }
                // finish removes this screen from the back stack, so Back from Index or Login does
                // not return here.
                finish();
            }catch (Exception dd){
                Log.d("dff",dd.toString());
                // Any failure, including a missing "nom" or a getConfig error, ends on Login.
                startActivity(new Intent(getApplicationContext(), Login.class));
                finish();
            }


    }


    /**
     * Returns true only when the service exists and its active network reports connected; no
     * service or no active network gives false.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

        /**
         * If the top "idspace" folder cannot be made, the method returns before any subfolder.
         * Each missing first-level subfolder is made with mkdir, and a failure is logged while the
         * loop goes on.
         */
        private void createIdSpaceFolders() {
            File idspaceFolder = new File(getExternalFilesDir(null), "idspace"); // Chemin du dossier "idspace"

            // Vérifie si le dossier principal existe
            if (!idspaceFolder.exists()) {
                boolean success = idspaceFolder.mkdir();
                if (success) {
                    Log.d("Chemin du dossier principal", "Dossier principal 'idspace' créé : " + idspaceFolder.getAbsolutePath());
                } else {
                    Log.e("Création de dossier", "Échec de la création du dossier 'idspace'");
                    return;
                }
            }

            // Crée les sous-dossiers
            String[] subFolders = {"datakey","bdd", "xfile", "dataobjets","others"};
            for (String folder : subFolders) {
                File subFolder = new File(idspaceFolder, folder);
                if (!subFolder.exists()) {
                    boolean success = subFolder.mkdir();
                    if (success) {
                        Log.d("Chemin du sous-dossier", "Sous-dossier '" + folder + "' créé : " + subFolder.getAbsolutePath());
                    } else {
                        Log.e("Création de sous-dossier", "Échec de la création du sous-dossier '" + folder + "'");
                    }
                }
            }
            // mkdirs also creates missing parents, so these three folders appear even if the
            // dataobjets folder failed above; exceptions are ignored.
            try{
                // Crée les sous-dossiers
                String[] subs = {"statut","ec", "profils"};
                for (String folder : subs) {
                    File subFolder = new File(getExternalFilesDir(null), "idspace/dataobjets/" + folder);
                    if (!subFolder.exists()) {
                        subFolder.mkdirs();
                    }
                }
            }catch (Exception f){}
        }

        private void createMediaFolders() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // Resolves to <storage root>/Android/media/com.telrator.idspace. The subfolders are
                // made only if this folder exists or can be created.
                File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Android/media/com.telrator.idspace");

                if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                    String[] folders = {
                            "idspace images",
                            "idspace docs",
                            "idspace videos",
                            "idspace dataobjets",
                            "idspace others",
                            "idspace statuts",

                    };
                    // mkdirs results are not checked, so a folder that cannot be made stays
                    // missing without notice.
                    for (String folderName : folders) {
                        File folder = new File(mediaStorageDir, folderName);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                    }
                }
            } else {
                // When storage is not mounted, a message goes to standard error and no folders are
                // made.
                System.err.println("Le stockage externe n'est pas monté ou accessible.");
            }
        }
}
