package com.telrator.idspace;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telrator.idspace.act.tools.IndexProgressBar;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.adp.AdpWatchList;
import com.telrator.idspace.db.Config;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.NetworkChangeReceiver;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.WebSocketClient;
import com.telrator.idspace.page.page_watch;
import com.telrator.idspace.setter.setView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application object shared by every activity and fragment. Fields filled by init_app (dc, config,
 * socketClient, setview, watch_key, postimg) stay null until the stored config has a non-empty
 * "nom", so callers must not use them before that.
 */
public class All extends Application{
    public DatabaseManager db;
    //contenue de la page index de l'application.
    public ViewPager2 indexpage;
    public Index index;
    //declaration des variable de la page page watch.
    public NestedScrollView watch_page_col;
    public RecyclerView watch_page_recycle;
    public AdpWatchList watch_page_adp;
    public page_watch watch_page;
    //declaration des page de post.
    public PostImg postimg;
    //declaration des classe di gere les evenement de changement de reseaux.
    private NetworkChangeReceiver networkChangeReceiver;
    //declaration de variable de status de connection.
    public int isconnect = 0;
    //clone de netoyage d'image.
    public QueueBitmapGen queueBitmapGen;
    //classe de connfiguration de la base de données.
    public Config config;
    //Create Executor_service
    public ExecutorService executor;
    public ScheduledExecutorService ext_executor;
    //clone de liste des key de la page watch.
    private List<String> watch_key;
    // contact list id-space
    public List<String> contact_ip = new ArrayList<>();
    public List<JSONObject> contact = new ArrayList<>();
    public DataConfig dc;
    //decleration du socket Client.
    WebSocketClient socketClient;
    //methode base de d'initialiement de l'application
    public setView setview;
    public Uri ext_uri;
    public boolean ext_intent = false;
    public String ext_type = "";
    @Override
    public void onCreate() {
        super.onCreate();
        // clone de la base de résuuper via la la base d'abstraction.
        db = new DatabaseManager(this);
        //system de travaille en multy thread;
        executor = Executors.newFixedThreadPool(4);
        ext_executor = Executors.newSingleThreadScheduledExecutor();

        // verification si la page est deja configurer.
        try {
            if (db.getConfig().has("nom")) {
             if(!db.getConfig().getString("nom").isEmpty()) {
                 init_app();
             }
            }
        } catch (JSONException e) {

        }

        // Fresco is initialised on every start, whether or not the app is configured, and after
        // init_app has run.
        init_fresco();
    }
    private void init_fresco(){
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {//ajout d'un supplieu customiser
                    @Override
                    public MemoryCacheParams get() {// get diez la memoire cache
                        // The cache holds at most a quarter of the heap and 256 bitmaps, so old
                        // entries are evicted; the eviction queue and entry size stay uncapped.
                        return new MemoryCacheParams(
                                 (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE), // Taille maximale de la mémoire cache en octets
                                 256,                        // Nombre maximal d'entrées dans la mémoire cache
                                 Integer.MAX_VALUE,         // Taille maximale de la file d'éviction
                                 Integer.MAX_VALUE,                        // Nombre maximal d'entrées dans la file d'éviction
                                 Integer.MAX_VALUE          // Taille maximale d'une entrée dans la mémoire cache
                        );
                    }
                })
                .build();
        Fresco.initialize(this, config);
    }
    // methode de chargement de contenue apars cofnniguration.
    public void init_app(){
        this.dc = new DataConfig(this);
        this.config = new Config(this);
        this.config.setDb(db);
        this.config.setDc(this.dc);
        this.socketClient = new WebSocketClient();
        this.socketClient.setContext(this);
        // Incoming text must be a JSON object. It is dropped when no Index is registered;
        // otherwise its "return" value goes to Index on the UI thread. A message without "return"
        // is ignored, and one that does not parse is only logged.
        this.socketClient.setMessageHandler(message -> {
            try {
                JSONObject msg = new JSONObject(message);
                if(this.index != null) {
                    this.index.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                All.this.index.NotifManager(msg.getString("return"));
                            }catch (JSONException e){

                            }
                        }
                    });
                }
            } catch (JSONException e) {
                Log.d("All",e.toString());
            }
        });
        save_fire_base();
        new Handler().postDelayed(()->{

            this.config.update_config();
        },2000);
        Log.d("bdd",db.getConfig().toString());
        // Handshake from stored config fields. If a key is missing, the put calls stop there and
        // the partial object is still sent.
        JSONObject j = new JSONObject();
        JSONObject json = this.db.getConfig();
        try {
            j.put("type","idspace");
            j.put("key",json.getString("session_serie"));
            j.put("session",json.getString("session_timbre"));
            j.put("serie",json.getString("serie"));
            j.put("timbre",json.getString("timbre"));
            j.put("directive",json.getString("directive"));
        }catch (JSONException e){

        }
        this.socketClient.start(LinkUtils.SERVER.replace("https://", "wss://"));
        this.socketClient.sendMessage(j.toString());
        this.networkChangeReceiver = new NetworkChangeReceiver(this);
        Log.d("bdc","creer---");
        this.setview = new setView(this,db);
        this.watch_key = new ArrayList<>();

        // The receiver is registered on the application context, so it follows the process, not an
        // activity.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
        post_img();
        openContact();
    }

    public void setIndex(Index index) {
        // Initialiser la variable index
        this.index = index;
    }

    public Config getConfig() {
        // Fournir l'accès en lecture à la variable config
        return config;
    }

    /**
     * Back to the no-intent state. ext_type goes to an empty string, not null.
     */
    public void releaseExtIntent(){
        this.ext_intent = false;
        this.ext_type = "";
        this.ext_uri = null;
    }
    /**
     * Reads contact.json off the main thread. If the file is missing, getData returns null,
     * length() throws, and the catch leaves both lists empty.
     */
    private void openContact(){
        Thread t = new Thread(()-> {
            try {
                JSONArray _contact = getData("idspace/dataobjets/contact.json");
                for (int i = 0; i < _contact.length(); i++) {
                    JSONObject contact_s = _contact.getJSONObject(i);
                    contact.add(contact_s);
                    contact_ip.add(contact_s.getString("ipost"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
    }
    //-----gerer les notification de la barre de progresssion

    private IndexProgressBar currentFragment;

    //------mettre en place fragment de controle qui gerera l'evenement surr le progressbar.
    public void setCurrentIndexProgressBar(IndexProgressBar fragment) {
        this.currentFragment = fragment;
    }

    // method pour mettre le barre de progressions
    public void updateProgressBarInFragment(final IndexProgressBar bar, final int progress) {
        if (bar != null) {
            // Exécutez la mise à jour de la barre de progression sur le thread principal
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentFragment.updateProgress(progress);
                }
            });
        }
    }

    //methode de gere les evenement de publications images.
    public void post_img(){
        postimg = new PostImg(this, new PostImg.ProgressListener() {
            @Override
            public void onProgress(int percentage) {
                Log.d("pourcent",percentage+"%");
                updateProgressBarInFragment(currentFragment,percentage);

            }

            @Override
            public void onerror(IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Erreur de publication", Toast.LENGTH_SHORT).show();
                        // After an error, jsonBody is replaced by an empty object so the next post
                        // does not resend the failed body.
                        postimg.jsonBody = null;
                        postimg.jsonBody = new JSONObject();
                        System.gc();
                    }
                });

            }

            @Override
            public void onstart() {
                if (currentFragment != null) {
                    // Exécutez la mise à jour de la barre de progression sur le thread principal
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            currentFragment.setVisibleBar();
                        }
                    });
                }
            }

            @Override
            public void onfinish() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Post Publier", Toast.LENGTH_SHORT).show();
                        // Same reset as in onerror, so a finished post leaves no body behind.
                        postimg.jsonBody = null;
                        postimg.jsonBody = new JSONObject();
                        System.gc();
                    }
                });
                if (currentFragment != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            currentFragment.setGoneBar();
                        }
                    });
                }
            }

            @Override
            public void onabout() {
                // Cancelling hides the bar but leaves jsonBody as it is.
                new Handler(Looper.getMainLooper()).post(new Runnable()  {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Annuler", Toast.LENGTH_SHORT).show();
                    }
                });
                if (currentFragment != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            currentFragment.setGoneBar();
                        }
                    });
                }
            }


        });
    }

    //verifier si un post et regser.
    public boolean getWatch_key(String k){
       // Linear search. watch_key is null until init_app has run.
       return watch_key.contains(k);
    }
    public void AddWatch_key(String k){
        // Keeps keys unique; adding the same key twice keeps one entry.
        if(!watch_key.contains(k)){
            watch_key.add(k);
        }
    }
    public DatabaseManager getDb(){
        return db;
    }
    public void cancelPost(){
        postimg.stop();
    }
    /**
     * Path is relative to the app's external files dir. Returns null when the file is missing,
     * unreadable or not a JSON array. Lines are joined without separators; this is harmless for
     * JSON, since raw newlines can only be whitespace between tokens.
     */
    public JSONArray getData(String folder_danem){
        File file = new File(getExternalFilesDir(null), folder_danem);
        if (!file.exists()) {
            // Le fichier n'existe pas, vous pouvez gérer cette situation ici
            Log.d("rl","fichier 404");
            return null; // Retournez null ou faites une action appropriée
        }
        StringBuilder fileContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) { // Utilisation de try-with-resources pour assurer la fermeture correcte du fichier
            String line;
            while ((line = reader.readLine()) != null) {
                fileContent.append(line);
            }
            return new JSONArray(fileContent.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
            return null; // Retournez null en cas d'erreur de lecture ou de lecture JSON du fichier
        }
    }
    /**
     * Replaces the whole file. A failure, such as a missing parent folder, is only logged, and the
     * caller is not told.
     */
    public void save_file_data(String d,String save_name){
        File file = new File(getExternalFilesDir(null), save_name);

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(d);
            writer.flush();
            System.out.println("Fichier JSON enregistré : " + file.getAbsolutePath());
            Log.d("rl","json enregistrer ");
        } catch (Exception e) {
            Log.d("rl",e.toString());
        }
    }
    public void setIndexPage(ViewPager2 index){
        this.indexpage = index;
    }
    // fonction de recuperation de la firbase cloud

    private void save_fire_base(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        // envoyer le tocken au serveur id-space;
                        AppSession.getInstance(this).saveFirbase(this,db,token);

                    }

                });
    }


}
