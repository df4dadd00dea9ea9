/*
 * Shows the signed-in user's account screen: cover and profile pictures, name, connection counts,
 * and entries that open settings, posts, stats, sharing and logout. The settings panel stays
 * hidden behind a strong-biometric or device-credential check, which is skipped for two minutes
 * after a success. onCreate decides the lock state, then fills views from the DataConfig JSON
 * through initcontent and init. It also wires ImageOption so tapping the profile or cover picture
 * lets the user replace or delete it. A picked image goes through ImageEditView; when AppSession
 * calls the registered onSimpleFinish, send_image uploads final_cam, and the server's reply is
 * stored under "profil" or "cover" and drawn. typex carries which picture is being edited from the
 * tap to the server response.
 */
package com.telrator.idspace.menu_top;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ImageEditView;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.act.setting.Compte;
import com.telrator.idspace.act.setting.Confident;
import com.telrator.idspace.act.setting.Help;
import com.telrator.idspace.act.setting.PanneauSponsor;
import com.telrator.idspace.act.setting.ProProfil;
import com.telrator.idspace.act.setting.Security;
import com.telrator.idspace.act.setting.Zone;
import com.telrator.idspace.act.setting.profile_pro.ProEntre;
import com.telrator.idspace.act.user.Login;
import com.telrator.idspace.db.DataConfig;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.menu_top.option.ImageOption;
import com.telrator.idspace.menu_top.option.mesAppOptions;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class account extends AppCompatActivity {
    /**
     * The badge is shown only when the config's "certifier" value is "1"; cover and prf also open
     * the image option sheet when tapped.
     */
    private ImageView cover, prf, badge;
    TextView nom, ipost;
    public DatabaseManager db;
    /**
     * Source of the account JSON read by initcontent and init through getConfig().
     */
    DataConfig dataCongig;
    /**
     * Holds "prf" or "cover", set by the tap handlers in init_option and by onModify. It picks the
     * editor ratio, the request's "type" and the database key that is updated. It stays empty
     * until the first tap.
     */
    String typex = "";
    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int PICK_IMAGE_REQUEST = 1324;
    mesAppOptions appOptions;
    ImageOption imageOption;
    /**
     * inter is the lock overlay and param the settings panel; each code path shows one and hides
     * the other.
     */
    LinearLayout inter, param;

    private static final String PREFS_NAME = "security_prefs";
    private static final String KEY_LAST_ACCESS = "last_access_time";
    /**
     * 2 * 60 * 1000 = 120000 ms, so a success recorded less than two minutes ago opens the panel
     * without a prompt.
     */
    private static final long TIMEOUT = 2 * 60 * 1000;
    private boolean isAuthenticating = false; // Variable pour suivre l'état d'authentification
    /**
     * Created on the first successful upload, reused for later uploads, and released in onDestroy.
     */
    private ToneGenerator toneG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_account);
        // Only the left, right and bottom system-bar insets are applied; top padding stays 0 and
        // the head bar is sized separately below.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        inter = findViewById(R.id.inter);
        param = findViewById(R.id.param);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing entry reads as 0, so the first visit always prompts. Example: stored 1000000,
        // now 1090000, difference 90000 < 120000, so the panel is shown directly.
        long lastAccessTime = prefs.getLong(KEY_LAST_ACCESS, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastAccessTime < TIMEOUT) {
            inter.setVisibility(View.GONE);
            param.setVisibility(View.VISIBLE);
        } else {
            BiometricManager biometricManager = BiometricManager.from(this);
            // Checks the same authenticators the prompt allows. Without an enrolled biometric or
            // screen lock, the dialog leaves only two choices, settings or exit.
            int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
                show_dialog_security();
            } else {
                // préviens la exécution en appel de façon synchrone
                if (!isAuthenticating) {
                    isAuthenticating = true; // Définit isAuthenticating à true avant l'appel à showAuthenticationPrompt()
                    showAuthenticationPrompt();
                }
            }
        }
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        // db and dataCongig come from the application object and must be set before initcontent,
        // init and mesAppOptions use them.
        db = ((All) getApplication()).getDb();
        dataCongig = ((All) getApplication()).dc;
        cover = findViewById(R.id.account_cover);
        prf = findViewById(R.id.account_profil);
        nom = findViewById(R.id.account_nom);
        ipost = findViewById(R.id.account_ipost);
        badge = findViewById(R.id.post_head_badge);
        appOptions = new mesAppOptions(this, db);
        findViewById(R.id.back_finish).setOnClickListener(view -> finish());
        // The tap handlers set here read imageOption only when tapped, so it can be created below.
        initcontent(dataCongig.getConfig());
        init();
        // onModify opens the picker and records which picture is being changed; onDelete asks the
        // server to remove the current one.
        imageOption = new ImageOption(this, "prf", db, new ImageOption.Listener() {
            @Override
            public void onModify(String type) {
                selectImage();
                typex = type;
            }

            @Override
            public void onDelete() {
                deletePicture();
            }
        });
        // onSimpleFinish uploads AppSession's final_cam, which onActivityResult first set to the
        // picked URI.
        AppSession.Pointer().setListener(new AppSession.SimpleListener() {
            @Override
            public void onSimpleFinish() {
                Log.d("initi", "finis");
                send_image(AppSession.Pointer().final_cam);
            }
        });
    }

    public void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.seletct_image_et_video)), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the URI is stored as both croped_image and final_cam, and the editor opens
        // with ratio "m" for the profile and "l" for the cover. Any other outcome clears both, so
        // an older URI is not uploaded later.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            AppSession.Pointer().croped_image = imageUri;
            AppSession.Pointer().final_cam = imageUri;
            Intent it = new Intent(account.this, ImageEditView.class);
            ContentResolver cr = getContentResolver();
            String mimeType = cr.getType(imageUri);
            if (typex.equals("prf")) {
                it.putExtra("ratio", "m");
            } else {
                it.putExtra("ratio", "l");
            }
            // The editor always gets type "statut", whichever picture is being edited.
            it.putExtra("type", "statut");
            startActivity(it);
        } else {
            AppSession.Pointer().croped_image = null;
            AppSession.Pointer().final_cam = null;
        }
    }

    /**
     * Sends typex with the stored config to the delete endpoint. A non-empty reply is the
     * replacement image reference, saved under "profil" or "cover" and drawn with ImageGen. An
     * empty reply only shows an error toast.
     */
    private void deletePicture() {
        JSONObject arguments = new JSONObject();
        try {
            arguments.put("type", typex);
        } catch (JSONException e) {}
        xHttp.getContent(this, "https://space.telrator.com/data/actu/api//set/delete_profil_image.php", db.getConfig(), arguments, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                Log.d("acc_",response);
                if (!response.isEmpty()) {
                    if (typex.equals("prf")) {
                        db.updateKey("profil", response);
                        new ImageGen(getApplicationContext(), prf, response, db);
                    } else {
                        db.updateKey("cover", response);
                        new ImageGen(getApplicationContext(), cover, response, db);
                    }
                    // Rebinds the picture taps with the refreshed config so the option sheet shows
                    // the new image.
                    init_option(db.getConfig());
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onerror(VolleyError error) {
                Log.d("acc_",error.toString());
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void out() {
            }
        });
    }

    /**
     * A null URI does nothing. The image is copied to a temp file, reduced through
     * reduceImageQuality, and sent base64-encoded under "file" with a fixed file name. Both
     * helpers return paths directly, so the Event callbacks are left empty.
     */
    private void send_image(Uri uri) {
        if (uri != null) {
            String oldtmp = ImageUtils.copyUriToTempFile(uri, this, new ImageUtils.Event() {
                @Override
                public void onstart() {
                }

                @Override
                public void onfinish() {
                }

                @Override
                public void onerror(Exception e) {
                }
            });
            String imagepath = ImageUtils.reduceImageQuality(oldtmp, 60, 1000, 1000);
            // The toast appears before encoding and the network call, so the user sees progress
            // during the upload.
            Toast.makeText(this, getString(R.string.en_cours), Toast.LENGTH_SHORT).show();
            String base64 = ImageUtils.convertImageToBase64(imagepath);
            Log.d("acc_",base64);
            JSONObject arguments = new JSONObject();
            try {
                arguments.put("type", typex);
                arguments.put("file", base64);
                arguments.put("file_name", "imgbase64.jpg");
            } catch (Exception e) {
            }
            // Same reply handling as deletePicture: a non-empty body is the new reference for the
            // picture named by typex. Success also plays a tone and refreshes the application
            // config.
            xHttp.getContent(this, "https://space.telrator.com/data/actu/api//set/eddit_profil_image.php", db.getConfig(), arguments, new sReq.xhr() {
                @Override
                public void onresponse(String response) {
                    Log.d("acc_",response);
                    if (!response.isEmpty()) {
                        if (typex.equals("prf")) {
                            db.updateKey("profil", response);
                            new ImageGen(getApplicationContext(), prf, response, db);
                        } else {
                            db.updateKey("cover", response);
                            new ImageGen(getApplicationContext(), cover, response, db);
                        }
                        init_option(db.getConfig());
                        // The generator is built once on the notification stream at full volume,
                        // so repeated uploads do not allocate new ones.
                        if (toneG == null) {
                            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        }
                        // Plays the tone for 500 ms as audible confirmation of the upload.
                        toneG.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                        ((All)getApplication()).config.update_config();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onerror(VolleyError error) {
                    Log.d("acc_",error.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void out() {
                }
            });
        }
    }

    /**
     * Non-cancelable, and both buttons finish the activity, so the settings panel is never reached
     * without a screen lock. The positive button first opens the system security settings.
     */
    private void show_dialog_security() {
        Toast.makeText(this, getString(R.string.non_pass), Toast.LENGTH_LONG).show();
        new AlertDialog.Builder(this)
                .setTitle(R.string.s_curit_requise)
                .setMessage(R.string.pass_info)
                .setCancelable(false)
                .setPositiveButton(R.string.go_param, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(R.string.go_back, (dialog, which) -> {
                    Toast.makeText(this, getString(R.string.acces_refus), Toast.LENGTH_SHORT).show();
                    finish();
                })
                .show();
    }

    /**
     * Shows the lock overlay first. Callbacks run on the main executor, so they can change views
     * directly. Success hides the overlay, clears isAuthenticating and records the time for the
     * two-minute window. An error, including user cancellation, closes the activity. A single
     * unrecognised attempt only shows a toast while the prompt stays open.
     */
    private void showAuthenticationPrompt() {
        inter.setVisibility(View.VISIBLE);
        param.setVisibility(View.GONE);
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                inter.setVisibility(View.GONE);
                param.setVisibility(View.VISIBLE);
                isAuthenticating = false;
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // This timestamp is what onCreate compares against TIMEOUT on the next visit.
                prefs.edit().putLong(KEY_LAST_ACCESS, System.currentTimeMillis()).apply();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                inter.setVisibility(View.VISIBLE);
                param.setVisibility(View.GONE);
                finish();
                isAuthenticating = false;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                inter.setVisibility(View.VISIBLE);
                param.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.acces_refus, Toast.LENGTH_SHORT).show();
            }
        };
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, callback);
        // Because DEVICE_CREDENTIAL is allowed, BiometricPrompt forbids a negative button, so none
        // is set and the system supplies the PIN, pattern or password fallback.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.authentification_requise))
                .setSubtitle(getString(R.string.auth_info))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    private void init() {
        // Tapping the lock overlay starts a new prompt, for example after the earlier one was
        // dismissed.
        inter.setOnClickListener(v -> {
            showAuthenticationPrompt();
        });
        // Each settings entry opens its screen with the right-to-left slide animation.
        findViewById(R.id.set_compte).setOnClickListener(v -> {
            Intent i = new Intent(this, Compte.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.set_zone).setOnClickListener(v -> {
            Intent i = new Intent(this, Zone.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.set_sponsor).setOnClickListener(v -> {
            Intent i = new Intent(this, PanneauSponsor.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.set_confident).setOnClickListener(v -> {
            Intent i = new Intent(this, Confident.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.set_security).setOnClickListener(v -> {
            Intent i = new Intent(this, Security.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.help).setOnClickListener(v -> {
            Intent i = new Intent(this, Help.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        // m_connect opens contact with no extras, while c_connect passes type "follow" and a
        // title.
        findViewById(R.id.m_connect).setOnClickListener(v -> {
            Intent i = new Intent(this, contact.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        findViewById(R.id.c_connect).setOnClickListener(v -> {
            Intent i = new Intent(this, contact.class);
            i.putExtra("type", "follow");
            i.putExtra("title", getString(R.string.vos_connect));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        // If "isapp" is "1", security and set_pro are hidden and fiche_pro is shown. Otherwise
        // security is shown, and a "type" of "personnel" shows set_pro while any other type shows
        // fiche_pro. A missing "type" throws, which is logged, and the badge step is skipped.
        JSONObject dta = dataCongig.getConfig();
        try {
            if (dta.has("isapp") && dta.getString("isapp").equals("1")) {
                findViewById(R.id.set_security).setVisibility(View.GONE);
                findViewById(R.id.set_pro).setVisibility(View.GONE);
                findViewById(R.id.fiche_pro).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.set_security).setVisibility(View.VISIBLE);
                if (dta.getString("type").equals("personnel")) {
                    findViewById(R.id.fiche_pro).setVisibility(View.GONE);
                    findViewById(R.id.set_pro).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fiche_pro).setVisibility(View.VISIBLE);
                    findViewById(R.id.set_pro).setVisibility(View.GONE);
                }
            }
            if (dta.has("certifier") && dta.getString("certifier").equals("1")) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.d("app-cs", e.toString());
        }
        // Called outside the try, so click handlers are still attached when the visibility step
        // fails.
        init_fiche(dta);
    }

    /**
     * Attaches handlers that match the visibility chosen in init. For "isapp" "1", a "sous_type"
     * that is absent or is "0", "2", "3" or "4" opens ProEntre; any other value hides fiche_pro.
     * For non-app accounts, "personnel" opens ProProfil from set_pro, without a transition, and
     * other types open ProEntre.
     */
    private void init_fiche(JSONObject dta) {
        try {
            if (dta.has("isapp") && dta.getString("isapp").equals("1")) {
                if (!dta.has("sous_type") || dta.getString("sous_type").equals("0") || dta.getString("sous_type").equals("2") || dta.getString("sous_type").equals("3") || dta.getString("sous_type").equals("4")) {
                    findViewById(R.id.fiche_pro).setOnClickListener(v -> {
                        Intent i = new Intent(this, ProEntre.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });
                } else {
                    findViewById(R.id.fiche_pro).setVisibility(View.GONE);
                }
            } else {
                if (dta.getString("type").equals("personnel")) {
                    findViewById(R.id.set_pro).setOnClickListener(v -> {
                        Intent i = new Intent(this, ProProfil.class);
                        startActivity(i);
                    });
                } else {
                    findViewById(R.id.fiche_pro).setOnClickListener(v -> {
                        Intent i = new Intent(this, ProEntre.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });
                }
            }
        } catch (JSONException e) {
            Log.d("app-cs", e.toString());
        }
    }

    /**
     * The cover is drawn only when present. The profile picture and the text fields each sit in
     * their own try, so a missing key skips only its group. Example: with "nom" but no "insuivre",
     * the name and ipost are set and the counts line is left unchanged. The outer catch still lets
     * the listeners below be attached.
     */
    public void initcontent(JSONObject respo) {
        try {
            if (respo.has("cover")) {
                new ImageGen(getApplicationContext(), cover, respo.getString("cover"), db);
            }
            try {
                new ImageGen(getApplicationContext(), prf, respo.getString("profil"), db);
            } catch (JSONException e) {
            }
            try {
                nom.setText(respo.getString("nom"));
                ipost.setText(respo.getString("ipost"));
                ((TextView) findViewById(R.id.account_inconnect)).setText(respo.getString("insuivre") + "  " + getString(R.string.connecter) + " • " + respo.getString("outsuivre") + getString(R.string.connexion));
            } catch (JSONException e) {
            }
            init_option(respo);
        } catch (Exception e) {
            Log.d("ers-acc", e.toString());
        }
        // These handlers capture respo and read it at tap time, so they keep the values passed in
        // here.
        LinearLayout mespost = findViewById(R.id.opt_mespost);
        LinearLayout mesapp = findViewById(R.id.opt_mesapp);
        LinearLayout stat = findViewById(R.id.opt_stat);
        LinearLayout othoption = findViewById(R.id.opt_setting_plus);
        LinearLayout share = findViewById(R.id.opt_share);
        mespost.setOnClickListener(v -> {
            try {
                Intent i;
                // App accounts whose "ctype" is absent or "0" open page_ec; everything else opens
                // page. Both receive the account's ipost.
                if (respo.has("isapp") && respo.getString("isapp").equals("1") && (!respo.has("ctype") || respo.getString("ctype").equals("0"))) {
                    i = new Intent(this, page_ec.class);
                } else {
                    i = new Intent(this, page.class);
                }
                i.putExtra("ipost", respo.getString("ipost"));
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (JSONException e) {
                Log.d("ers-acc2", e.toString());
            }
        });
        mesapp.setOnClickListener(v -> {
            appOptions.show();
        });
        // If "ipost" is missing, Nav still opens, just without a "url" extra.
        stat.setOnClickListener(v -> {
            Intent i = new Intent(account.this, Nav.class);
            try {
                i.putExtra("url", "https://space.telrator.com/ref/?session=activity&type=page&ref=" + respo.getString("ipost"));
            } catch (JSONException e) {
            }
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        othoption.setOnClickListener(v -> {
            Intent i = new Intent(this, Nav.class);
            try {
                i.putExtra("url", "https://console.telrator.com/?pointer=account_manager");
            } catch (Exception e) {
            }
            startActivity(i);
        });
        share.setOnClickListener(v -> {
            try {
                // The same isapp/ctype condition as mespost switches to the alternate profile link
                // form. A missing "repere" is only logged and nothing is shared.
                String link = "https://space.telrator.com/@/" + respo.getString("repere");
                if(respo.has("isapp") && respo.getString("isapp").equals("1") && (!respo.has("ctype") || respo.getString("ctype").equals("0"))){
                    link = "https://space.telrator.com/@s/" + respo.getString("repere");
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.partager_via));
                // The chooser opens only if some installed app can handle a plain-text send.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }
            } catch (JSONException e) {
                Log.d("acc", e.toString());
            }
        });
        findViewById(R.id.logout).setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.deconnexion)
                    .setMessage(R.string.confirmation)
                    .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The config is cleared and init_conf is called before Login starts.
                            // Then this activity and the application's index activity are both
                            // finished, so back does not return to the signed-in screens.
                            db.clearConfig();
                            db.init_conf();
                            Intent i = new Intent(account.this, Login.class);
                            startActivity(i);
                            finish();
                            ((All) getApplication()).index.finish();
                        }
                    })
                    .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        });
    }

    /**
     * Sets typex and the sheet's type before showing it, so a later modify or delete acts on the
     * tapped picture. The preview comes from element 1 of db.getFile for the stored reference. If
     * the key is missing, setImg is skipped but the sheet still shows.
     */
    private void init_option(JSONObject json) {
        prf.setOnClickListener(v -> {
            imageOption.setType("prf");
            typex = "prf";
            try {
                imageOption.setImg(db.getFile(json.getString("profil"))[1]);
            } catch (JSONException e) {
            }
            imageOption.show();
        });
        cover.setOnClickListener(v -> {
            imageOption.setType("cover");
            typex = "cover";
            try {
                imageOption.setImg(db.getFile(json.getString("cover"))[1]);
            } catch (JSONException e) {
            }
            imageOption.show();
        });
    }

    /**
     * Releases the tone generator before super.onDestroy and nulls it so it is not reused.
     */
    @Override
    protected void onDestroy() {
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
        super.onDestroy();
    }

    /**
     * Every finish() call here, including back, authentication error, the dialogs and logout,
     * plays the left-to-right slide that reverses the opening transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
