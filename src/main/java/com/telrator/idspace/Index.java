/*
 * Hosts the main screen: four fragments in a ViewPager2 with swiping turned off, kept in step with
 * a bottom navigation bar and a header that is hidden only on the file tab. On create it takes the
 * database from the All application object, deletes downloaded files and fill data, and registers
 * itself with the application until it is destroyed. It then wires the header buttons, asks for
 * permissions and loads the notification count into a badge. Shared media from ACTION_SEND, at
 * launch or later, is stored on the application object for the new-post sheet. A picked image or
 * video is handed to AddStatuts through AppSession.
 */
package com.telrator.idspace;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.telrator.idspace.add_post.AddStatuts;
import com.telrator.idspace.add_post.new_post_button;
import com.telrator.idspace.adp.IndexAdp;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.frag.nav.Frag_Explore;
import com.telrator.idspace.frag.nav.Frag_File;
import com.telrator.idspace.frag.nav.Frag_Market;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.menu_top.account;
import com.telrator.idspace.menu_top.contact;
import com.telrator.idspace.menu_top.notification;
import com.telrator.idspace.menu_top.search;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Index extends AppCompatActivity {
   /**
    * Set to this in onCreate so the listeners and the status bar helper can reach the activity.
    */
   Index index;
    AppSession appSession;
    /**
     * Request code for the single batched permission request, which covers storage, notifications
     * and audio despite its name.
     */
    private static final int STORAGE_PERMISSION_CODE = 100;
    /**
     * Links the chooser opened by selectImage to its branch in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 1324;
    /**
     * New-publication sheet, opened by the floating button and by accepted shares.
     */
    public new_post_button addpost;

   public Frag_Actu home;
    public Frag_File file;
    public Frag_Market market;
    public Frag_Explore explore;
    public FloatingActionButton add_post;
    public LinearLayout head_tab;
    public ImageView profil;
    /**
     * Stored config read from db; its "profil" entry feeds the account image.
     */
    JSONObject user_info;
    public DatabaseManager db;
    private IndexAdp adp;

    ImageButton m_search,m_notif,m_contact;

    private BottomNavigationView index_menu;
    private ViewPager2 index_page;


    TextView notif_label;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_index);




         index=this;
        // The header bar takes the status bar height; resart_screen applies it again later and
        // whenever the system UI changes.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), index);
        resart_screen();

        index_menu=findViewById(R.id.bottomNavigationView);
        notif_label=findViewById(R.id.notif_label);
        index_page=findViewById(R.id.frameLayout);
        profil=findViewById(R.id.menu_btn_account);
        head_tab=findViewById(R.id.linearLayout2);

        initaction();
        add_post=findViewById(R.id.fab);
        // db must be set here, before realse and the getConfig calls below, or those calls fail on
        // a null field.
        db=((All) getApplication()).getDb();

        appSession=AppSession.getInstance(this);
        // Runs on every creation, so files downloaded before this screen was created do not
        // survive it.
        realse();

        ((All) getApplication()).queueBitmapGen= QueueBitmapGen.getInstance(this);
        ((All) getApplication()).setIndex(this);
        Log.d("bdd",db.getConfig().toString());
        try {
            profil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled for 2000 ms after a tap, so repeated taps do not
                    // stack several account screens.
                    profil.setEnabled(false);
                    Intent accountPage = new Intent(getApplicationContext(), account.class);
                    startActivity(accountPage);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        profil.setEnabled(true);
                    }, 2000);

                }
            });
        }catch (Exception lll){}
        try {
            // If the config has no "profil" entry, getString throws and the catch only logs it, so
            // neither ImageGen nor AppXhr is built.
            user_info = db.getConfig();
            ImageGen imf=new ImageGen(this,profil,user_info.getString("profil"),db);
            AppXhr appxhr=new AppXhr(this,db);
        }catch (Exception v){
            Log.d("imagen",v.toString());
        }

        // The sheet must exist before applyExtFile at the end of onCreate, which may show it.
        addpost=new new_post_button(this);
        home = new Frag_Actu();
        file = new Frag_File();
        market = new Frag_Market();
        explore = new Frag_Explore();

         // Fragments go to the adapter in the order home, market, file, explore, the same order
         // positions 0 to 3 use in both listeners below.
         adp=new IndexAdp(this,home,market,file,explore);
         index_page.setAdapter(adp);
        index_menu.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.m_home) {
                    index_page.setCurrentItem(0);
                    head_tab.setVisibility(View.VISIBLE);
                    try {
                        // setCurrentItem(0) has just run, so this holds and a home tap scrolls the
                        // news list back to the top; any exception, such as a panel not yet built,
                        // is ignored.
                        if(index_page.getCurrentItem()==0) { // aller sur actu
                            AppSession.Pointer().fragActu.panel_actu.smoothScrollToPosition(0);
                        }
                    }catch (Exception a) {}
                }
               if (item.getItemId() == R.id.m_market) {
                    index_page.setCurrentItem(1);
                    head_tab.setVisibility(View.VISIBLE);
                }
                if (item.getItemId() == R.id.m_file) {
                    index_page.setCurrentItem(2);
                    // The file tab is the only one that hides the header.
                    head_tab.setVisibility(View.GONE);
                }

                if (item.getItemId() == R.id.m_explore) {
                    index_page.setCurrentItem(3);
                    head_tab.setVisibility(View.VISIBLE);
                }
                return  true;
            }
        });


        // With swiping off, pages change only through the menu or code, and this callback keeps
        // the menu selection matching the page.
        index_page.setUserInputEnabled(false);
        index_page.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Met à jour la position du sélecteur dans BottomNavigationView
                switch (position) {
                    case 0:
                        // setSelectedItemId also runs the item listener above, which sets the same
                        // page again and applies the same header visibility.
                        index_menu.setSelectedItemId(R.id.m_home);
                        head_tab.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        index_menu.setSelectedItemId(R.id.m_market);
                        head_tab.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        index_menu.setSelectedItemId(R.id.m_file);
                        head_tab.setVisibility(View.GONE);
                        break;
                    case 3:
                        index_menu.setSelectedItemId(R.id.m_explore);
                        head_tab.setVisibility(View.VISIBLE);
                        break;
                    // Any other position falls back to the home item.
                    default:
                        index_menu.setSelectedItemId(R.id.m_home);
                        head_tab.setVisibility(View.VISIBLE);
                }
            }
        });



        // nouvelle publication
        add_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addpost.show();
            }
        });
        // A share that starts the activity is handled here; later ones come through onNewIntent.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

       applyExtFile(action,type,intent);

       // Fetches the badge count once for each creation of this screen.
       RecupNotif();

    }
@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, so a later read does not return the
        // launch intent.
        setIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        applyExtFile(action,type,intent);

    }

    /**
     * Only ACTION_SEND with a MIME type is handled. "image/png" sets ext_type "image",
     * "application/pdf" sets "pdf", and "text/plain" clears the stored uri and flag and cancels
     * the sheet. A share without EXTRA_STREAM only clears them and never shows the sheet.
     */
    private void applyExtFile(String action, String type,Intent intent) {

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri extlieu = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ((All) getApplication()).ext_uri=extlieu;
            ((All) getApplication()).ext_intent=true;
            if(extlieu!=null) {
                // The sheet is shown before the type is checked, so an unrecognised type shows it
                // and then cancels it.
                addpost.show();
                if(type.startsWith("image/")){
                    ((All) getApplication()).ext_type="image";
                }else if(type.startsWith("video/")){
                    ((All) getApplication()).ext_type="video";
                }else if(type.equals("application/pdf")){
                    ((All) getApplication()).ext_type="pdf";
                }else{
                    // partage non reconnu
                    ((All) getApplication()).ext_uri=null;
                    ((All) getApplication()).ext_intent=false;
                    addpost.cancel();
                }
            }else{
                ((All) getApplication()).ext_uri=null;
                ((All) getApplication()).ext_intent=false;
            }
        }
    }
    private void resart_screen(){/// pour controler la marge avec la status bar
        /// relecture de la fonction pour le controle de marge head_bar selon la hauteur du status bar au cas ou sa change
        new Handler().postDelayed(() -> {
            // Applies the header height once more, 1000 ms after onCreate.
            LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        }, 1000);

        try {
            getWindow().getDecorView()
                    .setOnSystemUiVisibilityChangeListener(visibility -> {
                        // The height is applied again only while the fullscreen flag is clear,
                        // that is, when the status bar is shown; any exception from setting the
                        // listener is ignored.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // eviter la variation la premiere marge diminue puis augmente loisque les bar de notification sont reveler
                            LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), index);
                        }
                    });
        }catch (Exception tt){}
    }

    /**
     * Wires the three header buttons, then runs the permission check, so permissions are requested
     * during onCreate before the fragments exist.
     */
    private void initaction(){

        m_search=findViewById(R.id.menu_btn_search);
        m_notif=findViewById(R.id.menu_btn_notif);
        m_contact=findViewById(R.id.menu_btn_contact);
        m_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search= new Intent(getApplicationContext(), search.class);
                startActivity(search);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        m_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notif = new Intent(getApplicationContext(), notification.class);
                startActivity(notif);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        m_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contact_page = new Intent(getApplicationContext(), contact.class);
                // Unlike search and notifications, the contact screen opens without the slide
                // animation.
                startActivity(contact_page);
            }
        });
        checkPermission();
    }


    /**
     * Builds one list and makes at most one request, each item added only if not yet granted:
     * storage write below API 29, notifications from API 33, and audio recording on every version.
     * On API 29 no storage permission is requested, and from API 30 the all-files access state is
     * only queried.
     */
    private void checkPermission() {
        List<String> permissionsToRequest = new ArrayList<>();

        // Vérifie la lecture/écriture externe selon la version d'Android
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager();
        }

        // Vérifier la permission de notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Vérifier la permission d'enregistrement audio
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // Demande les permissions si nécessaire
        if (!permissionsToRequest.isEmpty()) {
            // For example, on API 33 with nothing granted, the array holds POST_NOTIFICATIONS and
            // RECORD_AUDIO.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", permissions[i] + " accordée ✅");
                } else {
                    Log.w("Permissions", permissions[i] + " refusée ❌");
                }
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && intent != null) {

            // C'est ici que la page suivante est ouverte
            Uri uri = intent.getData();
            // AppSession keeps the picked uri for AddStatuts. The intent carries only a "type"
            // extra: "image" or "video" from the MIME prefix, or none for another or unknown type.
            AppSession.Pointer().final_cam=uri;
            Intent addStatut = new Intent(this, AddStatuts.class);

            String mimeType = getContentResolver().getType(uri);

            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    addStatut.putExtra("type", "image");
                } else if (mimeType.startsWith("video/")) {
                    addStatut.putExtra("type", "video");
                }
            }
            startActivity(addStatut);

        }else {
            AppSession.Pointer().final_cam=null;
        }


    }


    /**
     * Deletes each entry directly inside the app-private Downloads folder (File.delete does not
     * remove a non-empty folder), then asks the database to clear its fill data.
     */
    public void realse(){
        File dossierPrive = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); // Accès privé sans permission

        if (dossierPrive != null && dossierPrive.isDirectory()) {
            File[] fichiers = dossierPrive.listFiles();

            for (File fichier : fichiers) {
                if (fichier != null && fichier.exists()) {
                    boolean supprime = fichier.delete();
                }
            }
        }
        db.clearFill();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the application so it no longer holds this destroyed activity.
        super.onDestroy();
        ((All) getApplication()).setIndex(null);
        db=null;
    }

/**
 * Shows the number of entries in a JSON array string on the badge, changing it only when the shown
 * text differs. Example: 3 entries show "3" and 0 hides the badge. 12 entries keep the badge
 * visible but blank its text, so the next call with 12 compares "" to "12" and applies the same
 * result again. Text that is not a JSON array is logged and leaves the badge as it was.
 */
public void NotifManager(String data){
        try {
            JSONArray m= null;
            m = new JSONArray(data);
           String gl = String.valueOf(m.length());
            if(!notif_label.getText().toString().equals(gl)) {
                notif_label.setVisibility(View.VISIBLE);
                if (gl.equals("0")) {
                    notif_label.setVisibility(View.GONE);
                } else {
                    Log.d("Alli", gl);
                    notif_label.setVisibility(View.VISIBLE);
                }
                notif_label.setText(gl);
                if (m.length() > 9) {
                    notif_label.setText("");
                }
            }
        } catch (JSONException ex) {
            Log.d("Alli",ex.toString());
        }
}
    /**
     * The server reply is expected to be a plain integer string; anything else is shown without
     * the above-9 blanking. Errors and completion are ignored, so the badge keeps its last value.
     */
    public void RecupNotif(){

        // Sends the stored config and an empty JSON object with the request; onresponse receives
        // the reply body as a string.
        xHttp.getContent(this, "https://social.example/data/actu/api/get/getnotifcount.php",db.getConfig(), new JSONObject(), new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                 Log.d("Alli", response);

                // Same compare-first rule as NotifManager: "15" shows the badge and then blanks
                // its text, and "0" hides it.
                if (!notif_label.getText().toString().equals(response)) {
                    notif_label.setVisibility(View.VISIBLE);
                    if (response.equals("0")) {
                        notif_label.setVisibility(View.GONE);
                    } else {
                        Log.d("Alli", response);
                        notif_label.setVisibility(View.VISIBLE);
                    }
                    notif_label.setText(response);
                    try {
                        if (Integer.parseInt(response) > 9) {
                            notif_label.setText("");
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }

            @Override
            public void onerror(VolleyError e) {

            }

            @Override
            public void out() {

            }
        });
    }


    //// filtre de slection de fichier
    public void selectImage() {
        // ACTION_PICK is replaced by ACTION_GET_CONTENT below; the wildcard type together with
        // EXTRA_MIME_TYPES limits the choice to images and videos.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen item returns to onActivityResult under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent,getString(R.string.seletct_image_et_video)),PICK_IMAGE_REQUEST);
    }
    private void congigoption(){
    }
}
