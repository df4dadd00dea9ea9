/*
 * Shows a bottom sheet listing the account's apps and pages, each as a row with a menu to open it
 * or switch the session to it, plus a two-step form to create a new app. The constructor fills the
 * list at once from the cached appaccount.json, then after 500 ms learn fetches the list from the
 * server, rewrites the cache, stores each entry's session under an app_key_ prefix and rebuilds
 * the rows and spinner. connect_new_app reads that stored session back, writes it into the
 * database and restarts the app. The curs field and the st_1/st_2 panels track the current step,
 * and back, cancel and a successful create all reset it to the list.
 */
package com.telrator.idspace.menu_top.option;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.VolleyError;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mesAppOptions
{
    Context context;
    BottomSheetDialog bottomSheetDialog;
    DatabaseManager db;
    TextView log;
    LinearLayout sel_entre;
    ProgressBar bar, btn_bar;
    LinearLayout page,st_1, st_2;
    CardView add;
    TextView add_app;
    Button btn_ok, btn_back;
    EditText entry;
    /**
     * Kind of app the create form sends, set from the chosen menu item: 0 m_shop, 1 m_context, 2
     * m_entre, 3 m_agence, 4 m_media.
     */
    int app_tp=0;
    /**
     * Name and ipost pairs for entries that may be chosen as parent; its order matches affichage,
     * so one spinner position indexes both lists.
     */
    List<String[]> entreprise= new ArrayList<>();
    List<String> affichage= new ArrayList<>();
    SmartMaterialSpinner<String> spinnerForme;
    /**
     * ipost of the chosen parent, sent as mere; it stays empty until the spinner reports a
     * selection.
     */
    String entreprise_select="";
    /**
     * 1 while a usable cached list is on screen, 0 otherwise; at 0, learn shows the progress bar,
     * sends start=true and reports connection errors.
     */
    int accountsLoaded=0;

    DataConfig dataCongig;
    JSONObject data;

    JSONObject profil;

    /**
     * Kept as a field, so once start is put it stays set for every later learn call.
     */
    JSONObject requestParams = new JSONObject();

    /**
     * Current step: 0 is the list panel st_1, 1 is the create form st_2.
     */
    int curs=0;
    public mesAppOptions(Context c_ctx, DatabaseManager localdb)
    {
        context=c_ctx;
        db= localdb;

        // Back from the form returns to the list instead of closing the sheet; the sheet is
        // dismissed only at step 0.
        bottomSheetDialog = new BottomSheetDialog(context){
            @Override
            public void onBackPressed() {
                if(curs==0)
                {
                    super.onBackPressed();
                }
                else
                {
                    st_2.setVisibility(View.GONE);
                    st_1.setVisibility(View.VISIBLE);
                    curs=0;
                }

            }
        };
        bottomSheetDialog.setContentView(R.layout.mes_app_page);
        spinnerForme= bottomSheetDialog.findViewById(R.id.spinner_forme);
        log= bottomSheetDialog.findViewById(R.id.textView9);
        sel_entre= bottomSheetDialog.findViewById(R.id.sel_entre);
        bar= bottomSheetDialog.findViewById(R.id.progressBar17);
        btn_bar= bottomSheetDialog.findViewById(R.id.progressBar5);
        page= bottomSheetDialog.findViewById(R.id.page);
        add= bottomSheetDialog.findViewById(R.id.add);
        st_1= bottomSheetDialog.findViewById(R.id.st_1);
        st_2= bottomSheetDialog.findViewById(R.id.st_2);
        add_app=bottomSheetDialog.findViewById(R.id.add_app);
        btn_ok=bottomSheetDialog.findViewById(R.id.sub_follow_btn);
        btn_back=bottomSheetDialog.findViewById(R.id.sub_back_btn);
        entry=bottomSheetDialog.findViewById(R.id.post_title);
        // Any cancel, including the one from btn_back, also resets to the list, so the next show
        // starts at step 0.
        bottomSheetDialog.setOnCancelListener(dialog -> {

            st_2.setVisibility(View.GONE);
            st_1.setVisibility(View.VISIBLE);
            curs=0;

        });
        // Needs btn_ok, btn_back and entry, which are looked up above, because it attaches
        // listeners to them.
        init_create_app();

        try
        {
            // A failure to reach the application's config is only logged, leaving data null.
            dataCongig = ((All)c_ctx.getApplicationContext()).dc;
            data= dataCongig.getConfig();
        } catch (Exception e) {
            Log.d("app-cs1", e.toString());
        }

        try
        {
            // The add button gets its listener only when profil.json reads and parses; otherwise
            // the empty catch below swallows the exception and the button does nothing.
            String file_content= LinkUtils.getFileContent(c_ctx.getFilesDir(),"config_data/profil.json");
            profil= new JSONObject(file_content);

            add.setOnClickListener( (v)-> {


                PopupMenu popupMenu = new PopupMenu(c_ctx, add);
                popupMenu.getMenuInflater().inflate(R.menu.page_app_create,
                        popupMenu.getMenu());
                try {
                    // An account with isapp 1 sees every create option; otherwise a personnel
                    // profile loses m_agence and any other type loses m_entre.
                    if (profil.has("isapp") && profil.getString("isapp").equals("1")) {


                    } else {
                        if (profil.getString("type").equals("personnel")) {

                            popupMenu.getMenu().removeItem(R.id.m_agence);
                        } else {

                            popupMenu.getMenu().removeItem(R.id.m_entre);
                        }
                    }
                }catch (JSONException e)
                {
                    Log.d("app-cs",  e.toString());

                }

                // Every choice switches to the form, sets curs to 1 and records app_tp; returning
                // false marks the click as not consumed.
                popupMenu.setOnMenuItemClickListener(item -> {

                    st_1.setVisibility(View.GONE);
                    st_2.setVisibility(View.VISIBLE);
                    curs=1;
                    entry.setFocusable(true);

                    if(item.getItemId()==R.id.m_shop)
                    {
                        app_tp=0;
                        add_app.setText(R.string.creer_une_boutique);
                        sel_entre.setVisibility(View.GONE);
                    }
                    if(item.getItemId()==R.id.m_context)
                    {
                        app_tp=1;
                        add_app.setText(R.string.creer_un_context);
                        sel_entre.setVisibility(View.GONE);
                    }
                    if(item.getItemId()==R.id.m_entre)
                    {
                        app_tp=2;
                        add_app.setText(R.string.creer_une_entre);
                        sel_entre.setVisibility(View.GONE);
                    }
                    if(item.getItemId()==R.id.m_agence)
                    {
                        app_tp=3;
                        add_app.setText(R.string.creer_une_agence);
                        sel_entre.setVisibility(View.GONE);
                    }
                    if(item.getItemId()==R.id.m_media)
                    {
                        app_tp=4;
                        add_app.setText(R.string.creer_une_media);
                        sel_entre.setVisibility(View.GONE);
                    }

                    return false;
                });

                try {
                    // Reflection finds PopupMenu's mPopup helper and calls setForceShowIcon(true)
                    // so the icons are drawn; if the field or method is absent, the exception is
                    // printed and the menu opens without icons.
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popupMenu.show();

            });
        }catch (Exception e)
        {

        }

        // Cached list from the last successful fetch; a null or empty file leaves the views as
        // laid out until learn answers.
        String page_file= LinkUtils.getFileContent(c_ctx.getFilesDir(),"config_data/appaccount.json");
        if(page_file!=null && !page_file.isEmpty())
        {
            accountsLoaded=1;

            try {
                log.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
                page.setVisibility(View.VISIBLE);

                // A parse error here ends the whole loop, keeping the rows and entries already
                // added.
                JSONArray data_tab= new JSONArray(page_file);
                int errorini=0;
                for(int i=0; i< data_tab.length(); i++)
                {
                    JSONObject data= data_tab.getJSONObject(i);

                    // Types 2 and 4 always qualify as parent; other entries qualify only with
                    // isapp 0 and a ptype other than personnel. Example: type 1, isapp 0, ptype
                    // societe is added, but the same entry with ptype personnel is not. A non-2/4
                    // entry without isapp throws and ends the loop.
                    if(data.has("type") && (data.getString("type").equals("2")|| data.getString("type").equals("4")))
                    {
                        String[] info={data.getString("nom"), data.getString("ipost")};
                        entreprise.add(info);

                        // A parent entry without session_time marks the cache as incomplete, which
                        // later resets accountsLoaded so learn refetches with start=true and a
                        // progress bar.
                        if(!data.has("session_time"))
                        {
                            errorini=1;
                        }
                    }else
                    {
                        if(data.getString("isapp").equals("0"))
                        {
                            if(data.has("ptype") && !data.getString("ptype").equals("personnel"))
                            {
                                String[] info={data.getString("nom"), data.getString("ipost")};
                                entreprise.add(info);

                                if(!data.has("session_time"))
                                {
                                    errorini=1;
                                }
                            }
                        }
                    }
                    // Every entry gets a row, whether or not it qualifies as parent.
                    structapp(data);

                }

                for(String[] s: entreprise)
                {
                    // The label is name, dash, ipost; for example Shop and 42 give "Shop - 42".
                    affichage.add(s[0]+" - "+s[1]);
                }

                spinnerForme.setItem(affichage);

                // An empty array counts as not loaded and shows the no-application message.
                if(data_tab.length()==0)
                {
                    accountsLoaded=0;
                    log.setVisibility(View.VISIBLE);
                    log.setText(c_ctx.getString(R.string.aucune_application));
                    bar.setVisibility(View.GONE);
                    page.setVisibility(View.GONE);
                }
                Log.d("mesapp-3",String.valueOf(errorini));
                if(errorini==1){accountsLoaded=0;}

            }catch (JSONException e)
            {
                Log.d("mesapp-3",e.toString());
            }

        }

        //On vérifie si on a une mis à jour

        Handler handler = new Handler(Looper.getMainLooper());
        // Fetches after 500 ms on the main thread, once the cached rows are built.
        handler.postDelayed(() -> {
            learn(c_ctx,localdb);
        }, 500);


        spinnerForme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position maps straight into entreprise because affichage was built from it in
                // the same order.
                entreprise_select= entreprise.get(position)[1];
                Log.d("ersx2",entreprise_select);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void init_create_app()
    {

        // Cancelling runs the cancel listener, which returns to the list step.
        btn_back.setOnClickListener(view2 -> bottomSheetDialog.cancel());

        // Locks the entry and swaps the button for a progress bar until the request answers; each
        // of the three callbacks restores them.
        btn_ok.setOnClickListener(view -> {

            JSONObject data= new JSONObject();

            entry.setEnabled(false);
            btn_bar.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.GONE);

            try
            {
                data.put("nom", entry.getText().toString());
                data.put("type",app_tp);
                // mere is the ipost chosen in the spinner, or empty if none was picked.
                data.put("mere",entreprise_select);
            }catch (Exception e){}

         xHttp.getContent(context, "https://portal.example/data/actu/api/set/cree.app.php",
                 db.getConfig(), data, new sReq.xhr() {
                     @Override
                     public void onresponse(String message) {

                         // Success returns to the list and forces a full reload. curs is reset
                         // here. Failures from update_config are ignored.
                         st_1.setVisibility(View.VISIBLE);
                         st_2.setVisibility(View.GONE);
                         curs=0;
                         entry.setEnabled(true);
                         btn_bar.setVisibility(View.GONE);
                         btn_ok.setVisibility(View.VISIBLE);
                         accountsLoaded=0;
                         learn(context, db);
                         try {
                             ((All)context.getApplicationContext()).getConfig().update_config();
                         } catch (Exception e) {}
                         Log.d("app-acc", message);
                     }

                     @Override
                     public void onerror(VolleyError message) {

                         // A failed request keeps the form open at step 1 with the typed name, so
                         // it can be sent again.
                         entry.setEnabled(true);
                         btn_bar.setVisibility(View.GONE);
                         btn_ok.setVisibility(View.VISIBLE);
                     }

                     @Override
                     public void out() {

                         entry.setEnabled(true);
                         btn_bar.setVisibility(View.GONE);
                         btn_ok.setVisibility(View.VISIBLE);
                     }
                 });

        });
    }

    /**
     * Fetches the account list and rebuilds the rows, parent lists, spinner and per-entry sessions
     * from the reply, replacing what the constructor drew from the cache.
     */
    private void learn(Context c_ctx, DatabaseManager localdb)
    {
        Log.d("mesapp-3",String.valueOf(accountsLoaded));
        // The progress bar and the start flag are used only when nothing usable is on screen.
        if(accountsLoaded==0) {
            bar.setVisibility(View.VISIBLE);
        }
        if(accountsLoaded==0)
        {
            try {
                requestParams.put("start","true");
            } catch (JSONException e) {}
        }
        xHttp.getContent(c_ctx, "https://portal.example/data/actu/api/get/getappaccount.php", localdb.getConfig(), requestParams, new sReq.xhr() {
                    @Override
            public void onresponse(String message) {

                        log.setVisibility(View.GONE);
                        bar.setVisibility(View.GONE);
                        page.setVisibility(View.VISIBLE);

                        Log.d("ersn",message);

                        try
                        {
                            // The raw response is saved as appaccount.json, only once it parses,
                            // and read by the constructor next time.
                            new JSONArray(message);
                            // The reply is saved only after it parses as an array, so a bad
                            // response keeps the old cache.
                            LinkUtils.setConfigFile(c_ctx, message,"appaccount.json");
                        }catch (Exception e){}

                        try {
                            JSONArray data_tab= new JSONArray(message);

                            // Rows are cleared only for a non-empty reply; an empty one hides page
                            // further down instead.
                            if(data_tab.length()>0)
                            {
                               page.removeAllViews();
                            }

                            //STORE COMPTE
                            entreprise.clear();
                            // The lists and spinner are emptied before refilling, so repeated
                            // fetches don't duplicate parents.
                            affichage.clear();
                            spinnerForme.setItem(new ArrayList<>());


                            for(int i=0; i< data_tab.length(); i++)
                            {

                                //SESSION
                                try
                                {
                                    // Each entry's session_time and session_key are stored as JSON
                                    // with keys session_time and session_serie under app_key_ plus
                                    // its ipost, which connect_new_app reads back. A missing field
                                    // skips only this entry's session.
                                    JSONObject dat= new JSONObject();
                                    dat.put("session_time",data_tab.getJSONObject(i).getString("session_time"));
                                    dat.put("session_serie",data_tab.getJSONObject(i).getString("session_key"));
                                    ((All)c_ctx.getApplicationContext()).config.setAuth("app_key_"+data_tab.getJSONObject(i).getString("ipost"),dat.toString());
                                }catch (Exception e)
                                {
                                    try {
                                        Log.d("ersx2", e.toString());
                                    } catch (Exception ex)
                                    {
                                        Log.d("ersx-3", ex.toString());
                                        return;
                                    }
                                }


                                //RECUPERATION DE LA LISTE

                                try
                                {
                                    // Same parent filter as the constructor, but an entry that
                                    // fails here is skipped alone instead of ending the loop.
                                    JSONObject data= data_tab.getJSONObject(i);

                                    if(data.has("type") && (data.getString("type").equals("2")|| data.getString("type").equals("4")))
                                    {
                                        String[] info={data.getString("nom"), data.getString("ipost")};
                                        entreprise.add(info);
                                    }else
                                    {
                                        if(data.getString("isapp").equals("0"))
                                        {
                                            if(data.has("ptype") && !data.getString("ptype").equals("personnel"))
                                            {
                                                String[] info={data.getString("nom"), data.getString("ipost")};
                                                entreprise.add(info);
                                            }
                                        }
                                    }

                                }catch (JSONException e)
                                {
                                    Log.d("mesapp",e.toString());

                                }

                                // A row is built for every entry, even if the filter above threw.
                                structapp(data_tab.getJSONObject(i));



                            }

                            for(String[] s: entreprise)
                            {
                                affichage.add(s[0]+" - "+s[1]);
                            }

                            spinnerForme.setItem(affichage);

                            // For an empty reply the message is shown and page hidden, and
                            // accountsLoaded is left unchanged.
                            if(data_tab.length()==0)
                            {
                                log.setVisibility(View.VISIBLE);
                                log.setText(c_ctx.getString(R.string.aucune_application));
                                bar.setVisibility(View.GONE);
                                page.setVisibility(View.GONE);
                            }


                        }catch (Exception e)
                        {
                            Log.d("ersx-3",e.toString());
                        }

                    }

                    @Override
                    public void onerror(VolleyError message) {

                        // With a cached list on screen, errors are ignored and the cached rows
                        // stay visible.
                        if(accountsLoaded ==0){
                            log.setText(c_ctx.getString(R.string.error_connect));
                            log.setVisibility(View.VISIBLE);
                            bar.setVisibility(View.GONE);
                            page.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void out() {
                        if(accountsLoaded ==0){

                        }

                    }
                });
    }
    /**
     * Inflates one row for data and appends it to page, wiring the image viewer, the type label,
     * the certification badge and an options menu with connect and see actions.
     */
    private void structapp(JSONObject data)
    {

        View v= LayoutInflater.from(context).inflate(R.layout.item_contact,page,false);
        ImageView profilImage= v.findViewById(R.id.contact_profil);
        TextView nom= v.findViewById(R.id.contact_title);
        TextView type= v.findViewById(R.id.contact_type);
        ImageView badge= v.findViewById(R.id.contact_badge);
        Log.d("app", data.toString());
        try {

            String img= data.getString("profil");
            // Relative paths get the server base prefixed; anything starting with https is used as
            // is.
            if(!img.startsWith("https")){img= "https://portal.example/" + img;}

            String imageUrl= img;

            // Opens the viewer with the second element that db.getFile returns for the image
            // address; any failure is ignored.
            profilImage.setOnClickListener(v1 -> {

                try {
                    Intent info = new Intent(context, PictureVisio.class);
                    info.putExtra("image", db.getFile(imageUrl)[1]);
                    context.startActivity(info);
                }catch (Exception e){}
            });


            new ImageGen(context, profilImage, img, db);
            nom.setText(data.getString("nom"));

            String[] entreprise_page_type_string= context.getResources().getStringArray(R.array.array_apps_page);
            String[] entreprise_page_type_string_pers= context.getResources().getStringArray(R.array.array_name_page);

            try {
                // Apps show array_apps_page at the numeric type index, so type "3" shows its
                // fourth label; other pages show array_name_page[1] for personnel and [0]
                // otherwise.
                if (data.has("isapp") && data.getString("isapp").equals("1")) {
                    type.setText(entreprise_page_type_string[Integer.parseInt(data.getString("type"))]);
                } else {
                    String val_show;
                    if (data.getString("ptype").equals("personnel")) {
                        val_show = entreprise_page_type_string_pers[1];
                    } else {
                        val_show = entreprise_page_type_string_pers[0];
                    }
                    type.setText(val_show);
                }
            }catch (JSONException e)
            {
            }

            // The badge is hidden only when certifier is present and equal to 0.
            if(data.has("certifier") && data.getInt("certifier")==0){badge.setVisibility(View.GONE);}

            v.setOnClickListener(v2 -> {

            });


            ImageButton opt= v.findViewById(R.id.contact_option);
            opt.setOnClickListener(v3 ->{

                PopupMenu popupMenu = new PopupMenu(context,opt);
                popupMenu.getMenuInflater().inflate(R.menu.page_app_menu,
                        popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(item -> {

                    // An app connects with its own data plus its stored session; a page connects
                    // only when its ipost matches the profile's, and then with profil itself;
                    // other pages do nothing.
                    if(item.getItemId()==R.id.m_connect) {

                        try {
                            Log.d("app-23x", data.getString("isapp"));
                            if (data.has("isapp") && data.getString("isapp").equals("1")) {
                                connect_new_app(data,0);
                            } else {
                                if (profil != null) {
                                    if (data.has("ipost") && data.getString("ipost").equals(profil.getString("ipost"))) {
                                        connect_new_app(profil, 1);
                                    }
                                } else {
                                    Log.d("app-23x", data.getString("ipost"));
                                }
                            }
                        } catch (JSONException e) {


                            Log.d("app-23", e.toString());
                        }

                        return true;
                    }else {
                        if(item.getItemId()==R.id.m_see)
                        {
                            Intent intent;
                            try {
                                // Type 0 opens page_ec and any other type opens page, both keyed
                                // by ipost.
                                if (data.getString("type").equals("0")) {
                                    intent = new Intent(v.getContext(), page_ec.class);
                                } else {
                                    intent = new Intent(v.getContext(), page.class);
                                }
                                intent.putExtra("ipost", data.getString("ipost"));
                                v.getContext().startActivity(intent);
                            }catch (JSONException e)
                            {
                                Log.d("app-22", e.toString());
                            }
                            return true;
                        }
                    }

                    return false;
                });

                try {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popupMenu.show();

            });

        }catch (Exception e)
        {
            Log.d("app-2", e.toString());
        }

        // The row is added even if filling it failed part way, because this call is outside the
        // try.
        page.addView(v);
    }

    /**
     * Makes data the active session and restarts the app. With log 0, the session stored by learn
     * is merged into data first; with 1, data is used as given. Inside this method, log is the int
     * parameter, not the TextView field.
     */
    private void connect_new_app(JSONObject data, int log)
    {

        Log.d("masapp", data.toString());

        if(log==0) {
            try {
                // Reads the session stored under app_key_ plus ipost and copies its fields into
                // data, which changes the caller's object.
                String authdata = ((All) context.getApplicationContext()).config.getAuth("app_key_" + data.getString("ipost"), "");

                if (!authdata.isEmpty()) {
                    Log.d("ersv", "e.toString()");

                    JSONObject app = new JSONObject(authdata);
                    Log.d("ers", app.toString());
                    if (app.has("session_time")) {
                        data.put("session_time", app.getString("session_time"));
                    }

                    if (app.has("session_time")) {
                        data.put("session_serie", app.getString("session_serie"));
                    }
                }
            }catch (JSONException e)
            {
                Log.d("ersv", e.toString());
            }
        }

        Log.d("ers", data.toString());

        try
        {
            // config.json is deleted before the new session is written; a failure is only logged.
            File file = new File(context.getFilesDir(), "config_data/config.json");
            file.delete();
        }catch (Exception e){Log.d("ers", e.toString());}

        try
        {
            // data must carry session_time and session_serie; if either is missing, getString
            // throws and the remaining steps and the restart are skipped.
            db.updateKey("session_timbre",data.getString("session_time"));
            db.updateKey("session_serie",data.getString("session_serie"));
            db.updateconfig(data);

            // After 500 ms, relaunches the app's launch activity in a new task, then ends the
            // process; if there is no launch intent, nothing happens.
            new Handler(Looper.getMainLooper()).postDelayed(()-> {

                Context context1 = context;
                Intent intent = context1.getPackageManager()
                        .getLaunchIntentForPackage(context1.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context1.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }, 500);

        }catch (Exception e){Log.d("ers", e.toString());}

    }

    public void show()
    {
        bottomSheetDialog.show();
    }

    public void cancel()
    {
        bottomSheetDialog.cancel();
    }
}
