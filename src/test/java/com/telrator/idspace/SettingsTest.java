/*
 * Robolectric tests for the settings screens of the account hub, mostly for the signed-in account
 * "alice" and once for "bobshop". fromHub signs in, taps a hub entry through AccountTest and
 * builds whatever activity the resulting intent names. A test then edits fields and taps the
 * submit button. saved() checks the success toast, the account row in the backend, and finally the
 * local config in app.dc. Screens guarded by a password use the dialog helper password().
 * Reopening a screen from its own intent shows that the values are read back when the screen is
 * built again.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.telrator.idspace.act.setting.About;
import com.telrator.idspace.act.setting.profile_pro.ProAgence;
import com.telrator.idspace.act.setting.profile_pro.ProApp;
import com.telrator.idspace.act.setting.profile_pro.ProMedia;
import com.telrator.idspace.act.setting.profile_pro.ProShop;
import com.telrator.idspace.act.tools.Cloud;
import com.telrator.idspace.act.tools.MyFollow;
import com.telrator.idspace.act.tools.PrivateGalerie;
import com.telrator.idspace.add_post.Publish;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The settings screens of the account hub: J66-J73, J75, J76. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built fresh for each test in setUp.
     */
    Backend backend;
    /**
     * Set by fromHub or Jobs.signIn; me() and saved() read it, so they only work after one of
     * those has run.
     */
    All app;

    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
    }

    /** Signs in, opens the hub and taps one of its entries; returns the screen it opens. */
    private Activity fromHub(String who, int entry) throws Exception {
        // Jobs.signIn returns the application object for the signed-in account, which the
        // assertions use for its config and strings.
        app = Jobs.signIn(who);
        // AccountTest.open() builds the hub and click() returns the Intent the tapped entry
        // started, which screen() turns into a live activity.
        return screen(AccountTest.click(AccountTest.open(), entry));
    }

    /**
     * Resolves the target class from the intent's component name; asSubclass makes it fail with
     * ClassCastException if that class is not an Activity, and setup() runs the lifecycle up to
     * resumed.
     */
    private static Activity screen(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Finds the backend account whose "ipost" equals the one in the app's local config.
     * refusedSaveShowsErrorAndStoresNothing writes into the returned object, so that test relies
     * on find returning the stored row itself.
     */
    private JSONObject me() {
        return backend.find("accounts", "ipost", app.getDb().getConfig().optString("ipost"));
    }

    /** Waits for the success toast, then for the next get_page_data.php answer to show field=value. */
    private void saved(String field, String value) {
        // The backend check that follows is not polled, so the save must already be in the backend
        // by the time the success toast appears; only the refresh of app.dc is awaited.
        Jobs.waitFor(() -> app.getString(R.string.succes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(value, me().optString(field));
        Jobs.waitFor(() -> value.equals(app.dc.getConfig().optString(field)));
    }

    /**
     * Takes whichever dialog was shown last, types the password and taps its confirm button. The
     * dialog is returned so callers can read its alert text or check that it closed; a second call
     * reuses the same dialog if no other dialog has opened since.
     */
    private static Dialog password(String pass) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.passwordInput)).setText(pass);
        sheet.findViewById(R.id.sub_follow_btn).performClick();
        return sheet;
    }

    @Test
    public void compteSavesContacts() throws Exception {
        Activity a = fromHub("alice", R.id.set_compte);
        // "+33100000001" is the phone number the backend holds for alice before any edit.
        assertEquals("+33100000001", ((EditText) a.findViewById(R.id.ef_tel)).getText().toString());
        type(a, R.id.ef_tel, "+33611223344");
        type(a, R.id.ef_web, "https://alice.example");
        a.findViewById(R.id.sub_follow_btn).performClick();
        // Besides tel, the web field must reach the local config in the same save.
        saved("tel", "+33611223344");
        assertEquals("https://alice.example", app.dc.getConfig().optString("web"));
        // Rebuilding the screen from the intent that opened it shows that the stored value fills
        // the form.
        Activity again = screen(a.getIntent()); // Compte opened again
        assertEquals("https://alice.example", ((EditText) again.findViewById(R.id.ef_web)).getText().toString());
    }

    @Test
    public void refusedSaveShowsErrorAndStoresNothing() throws Exception {
        Activity a = fromHub("alice", R.id.set_compte);
        // Replacing the account's "timbre" makes the backend refuse the save, so only the error
        // toast may appear and tel must keep its seeded value both in the backend and in app.dc.
        me().put("timbre", "T-revoked");
        type(a, R.id.ef_tel, "+33699999999");
        a.findViewById(R.id.sub_follow_btn).performClick();
        Jobs.waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+33100000001", me().optString("tel"));
        assertEquals("+33100000001", app.dc.getConfig().optString("tel"));
    }

    @Test
    public void zoneSavesRegionAndSharesLocation() throws Exception {
        Activity a = fromHub("alice", R.id.set_zone);
        CountryCodePicker ccp = a.findViewById(R.id.ccp);
        // The picker starts on the stored country code 33 and the city field on Paris.
        assertEquals("33", ccp.getSelectedCountryCode());
        assertEquals("Paris", ((EditText) a.findViewById(R.id.ef_ville)).getText().toString());
        ccp.setCountryForPhoneCode(221);
        type(a, R.id.ef_ville, "Lyon");
        type(a, R.id.ef_zone, "Croix-Rousse");
        ((Spinner) a.findViewById(R.id.lang_spinner)).setSelection(1);
        a.findViewById(R.id.sub_follow_btn).performClick();
        saved("ville", "Lyon");
        assertEquals("221", app.dc.getConfig().optString("pays_code"));
        assertEquals("Croix-Rousse", app.dc.getConfig().optString("zone"));
        assertEquals(app.getResources().getStringArray(R.array.language_codes)[1], app.dc.getConfig().optString("lang_code"));

        // Permission, an enabled GPS provider and a last known fix are all set before the switch
        // is flipped, so the switch handler can read a position right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.77);
        here.setLongitude(4.83);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ((CompoundButton) a.findViewById(R.id.switch3)).setChecked(true);
        // The switch writes "true" under the "location" auth key at once, before any answer from
        // the backend.
        assertEquals("true", app.getConfig().getAuth("location", "false"));
        // The coordinates reach the backend asynchronously, and update_config() asks for a refresh
        // so that app.dc picks up the stored longitude.
        Jobs.waitFor(() -> "45.77".equals(me().optString("location_lat")));
        app.config.update_config();
        Jobs.waitFor(() -> "4.83".equals(app.dc.getConfig().optString("location_long")));
    }

    @Test
    public void confidentSavesPrivacy() throws Exception {
        Activity a = fromHub("alice", R.id.set_confident);
        ((Spinner) a.findViewById(R.id.sp_ext_post)).setSelection(2);
        // One click on sw_tag must store auth_tag as "1", while auth_follow, which is left alone,
        // stays "0".
        a.findViewById(R.id.sw_tag).performClick();
        a.findViewById(R.id.sub_follow_btn).performClick();
        saved("post_visible", "2");
        assertEquals("1", app.dc.getConfig().optString("auth_tag"));
        assertEquals("0", app.dc.getConfig().optString("auth_follow"));
    }

    @Test
    public void securityTogglesMailConfirmation() throws Exception {
        Activity a = fromHub("alice", R.id.set_security);
        CompoundButton mail = a.findViewById(R.id.confirm_mail);
        // One click must leave the switch checked and visible and store "1" in both the backend
        // and app.dc.
        mail.performClick();
        Jobs.waitFor(() -> mail.isChecked() && mail.getVisibility() == View.VISIBLE);
        assertEquals("1", me().optString("auth_confirm_mail"));
        Jobs.waitFor(() -> "1".equals(app.dc.getConfig().optString("auth_confirm_mail")));
    }

    @Test
    public void changePasswordRefusesWrongCurrentOneThenChanges() throws Exception {
        Activity security = fromHub("alice", R.id.set_security);
        Intent i = AccountTest.click(security, R.id.secu_update);
        // The secu_update entry opens UpdatePass with "compte" set to "this", the same extra that
        // newPasswordRulesStopBeforeTheDialog passes by hand.
        assertEquals("this", i.getStringExtra("compte"));
        Activity a = screen(i);
        type(a, R.id.passwordInput, "nouveau123");
        type(a, R.id.conpasswordInput, "nouveau123");
        a.findViewById(R.id.loginBtn).performClick();
        // A wrong current password must show error_pass in the dialog and leave the stored
        // password "alice123" unchanged.
        Dialog sheet = password("faux");
        TextView alert = sheet.findViewById(R.id.alert);
        Jobs.waitFor(() -> app.getString(R.string.error_pass).equals(alert.getText().toString()));
        assertEquals("alice123", me().optString("pass"));
        // Once the correct password is given, the new password is stored and the local "directive"
        // must end up equal to the backend's.
        password("alice123");
        Jobs.waitFor(() -> "nouveau123".equals(me().optString("pass")));
        Jobs.waitFor(() -> me().optString("directive").equals(app.getDb().getConfig().optString("directive")));
    }

    @Test
    public void newPasswordRulesStopBeforeTheDialog() throws Exception {
        app = Jobs.signIn("alice");
        // Opening UpdatePass directly skips the hub, since only the form's own checks are under
        // test.
        Activity a = screen(new Intent(app, com.telrator.idspace.act.setting.security.UpdatePass.class).putExtra("compte", "this"));
        TextView alert = a.findViewById(R.id.alert);
        type(a, R.id.passwordInput, "nouveau123");
        type(a, R.id.conpasswordInput, "nouveau124");
        // Two different passwords must be refused with pass_diff before any dialog opens.
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals(app.getString(R.string.pass_diff), alert.getText().toString());
        type(a, R.id.passwordInput, "court");
        type(a, R.id.conpasswordInput, "court");
        // "court" has 5 characters and is refused with pass_min, whereas the 10-character
        // "nouveau123" passes.
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals(app.getString(R.string.pass_min), alert.getText().toString());
        // Passes when no dialog was ever created as well as when the last one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recoveryContactsSaveAfterPassword() throws Exception {
        Activity security = fromHub("alice", R.id.set_security);
        Activity a = screen(AccountTest.click(security, R.id.secu_recup));
        // The form starts on the recovery email stored in the backend.
        assertEquals("alice.backup@example.com", ((EditText) a.findViewById(R.id.ef_email)).getText().toString());
        type(a, R.id.ef_email, "alice.secours@example.com");
        a.findViewById(R.id.sub_follow_btn).performClick();
        // The recovery contact is saved only after the password dialog is confirmed, and the
        // dialog must be dismissed once the save succeeds.
        Dialog sheet = password("alice123");
        saved("recup_email", "alice.secours@example.com");
        assertFalse(sheet.isShowing());
    }

    @Test
    public void proProfilSavesPersonalSheet() throws Exception {
        Activity a = fromHub("alice", R.id.set_pro);
        // "Photo" is the stored statut of alice, loaded into the form.
        assertEquals("Photo", ((EditText) a.findViewById(R.id.statut)).getText().toString());
        type(a, R.id.nom, "Alice M.");
        type(a, R.id.diplome, "Master");
        ((Spinner) a.findViewById(R.id.etude)).setSelection(2);
        // A small file that starts with a PDF header is written to the cache so it can be picked
        // as the CV.
        File pdf = new File(app.getCacheDir(), "cv.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n".getBytes());
        }
        // Each upload button is tapped before Publish.pick, so the picked URI goes to the field
        // whose button was tapped last: first the photo, then the document.
        a.findViewById(R.id.up_file_img).performClick();
        Publish.pick(a, Publish.image("pp.png"));
        a.findViewById(R.id.up_file_doc).performClick();
        Publish.pick(a, Uri.fromFile(pdf));
        a.findViewById(R.id.sub_follow_btn).performClick();
        saved("diplome", "Master");
        assertEquals("Alice M.", app.dc.getConfig().optString("xnom"));
        assertEquals("2", app.dc.getConfig().optString("etude"));
        // The backend's stored URLs for the photo and the CV are read back; the CV URL must also
        // reach app.dc before the screen is reopened.
        String pp = me().optString("pp"), cv = me().optString("cv");
        Jobs.waitFor(() -> cv.equals(app.dc.getConfig().optString("cv")));
        Activity again = screen(a.getIntent()); // ProProfil opened again
        // getFile(pp)[1] is taken as the local path of the downloaded photo, and the test waits
        // until that file exists.
        Jobs.waitFor(() -> new File(app.getDb().getFile(pp)[1]).isFile()); // its photo is loaded from the stored URL
        // Tapping open_cv must start an ACTION_VIEW intent whose data is the stored https URL of
        // the CV.
        again.findViewById(R.id.open_cv).performClick();
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(cv, view.getDataString());
        assertTrue(cv.startsWith("https://"));
    }

    @Test
    public void proEntreSavesCompanySheet() throws Exception {
        // This test signs in as "bobshop" and opens the hub's fiche_pro entry instead of set_pro.
        Activity a = fromHub("bobshop", R.id.fiche_pro);
        type(a, R.id.entry_dif_in, "08:30");
        type(a, R.id.inp_siret, "12345678900011");
        // The expiry date goes in as text and must read back unchanged when the screen is rebuilt
        // below.
        type(a, R.id.exp_date, "01/02/2020");
        ((Spinner) a.findViewById(R.id.spinner_forme_juridique)).setSelection(1);
        a.findViewById(R.id.sub_follow_btn).performClick();
        saved("siret", "12345678900011");
        assertEquals("08:30", app.dc.getConfig().optString("time_in"));
        assertEquals("1", app.dc.getConfig().optString("juridique"));
        // Rebuilt from a new Intent that carries no extras, so the saved date can only come from
        // stored data.
        Activity again = screen(new Intent(app, a.getClass()));
        assertEquals("01/02/2020", ((EditText) again.findViewById(R.id.exp_date)).getText().toString());
    }

    @Test
    public void layoutOnlyScreensOpenOnTheirLayout() throws Exception {
        Activity sponsor = fromHub("alice", R.id.set_sponsor);
        // Each pair holds either an activity that is already open or a class to build, together
        // with the layout it must show; the sponsor screen can only be reached through the hub.
        Object[][] screens = {{sponsor, R.layout.activity_panneau_sponsor},
                {About.class, R.layout.activity_about}, {ProAgence.class, R.layout.activity_pro_agence},
                {ProApp.class, R.layout.activity_pro_app}, {ProMedia.class, R.layout.activity_pro_media},
                {ProShop.class, R.layout.activity_pro_shop}, {Cloud.class, R.layout.activity_cloud},
                {MyFollow.class, R.layout.activity_my_follow}, {PrivateGalerie.class, R.layout.activity_private_galerie}};
        for (Object[] s : screens) {
            // Entries that are classes are built with an Intent that names only the class.
            Activity a = s[0] instanceof Activity ? (Activity) s[0] : screen(new Intent(app, (Class<?>) s[0]));
            // The first child of android.R.id.content is the root view that the activity set as
            // its content.
            View shown = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            View layout = LayoutInflater.from(a).inflate((Integer) s[1], null);
            // The root is compared with a freshly inflated copy of the expected layout by view
            // class and id, and the activity's simple name labels any failure.
            assertEquals(a.getClass().getSimpleName(), layout.getClass(), shown.getClass());
            assertEquals(a.getClass().getSimpleName(), layout.getId(), shown.getId());
        }
    }
}
