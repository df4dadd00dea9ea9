/*
 * Robolectric tests for the account hub, driving it from the biometric prompt to the screens and
 * server calls that its options start. Each test begins with a backend and a session signed in as
 * alice. open() unlocks the hub, and click() presses a view, runs pending work and returns the
 * next started Intent. Assertions compare what the backend stored with the local config from
 * getDb() and with app.dc, and Jobs.waitFor is used where the update is asynchronous.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrator.idspace.act.ImageEditView;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.act.setting.Help;
import com.telrator.idspace.add_post.Publish;
import com.telrator.idspace.menu_top.account;
import com.telrator.idspace.page.page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import backend.Backend;

/** The account hub (menu_top/account) behind its prompt, and J61-J65, J74 from it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    Backend backend;
    All app;

    @Before
    public void setUp() throws Exception {
        // The names and URLs asserted below all come from the signed-in user alice.
        backend = Jobs.backend();
        app = Jobs.signIn("alice");
    }

    /** Opens the hub; on a secured device it asks the prompt, which the user answers. */
    static account open() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Built after the biometric shadow reports it can authenticate, so the hub asks the prompt
        // instead of showing the security dialog; param stays GONE until the prompt is answered.
        account acc = Robolectric.buildActivity(account.class).setup().get();
        assertEquals(View.GONE, acc.findViewById(R.id.param).getVisibility());
        // Idling first lets the prompt session start; otherwise there would be no current session
        // to answer.
        Jobs.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Jobs.idle();
        assertEquals(View.VISIBLE, acc.findViewById(R.id.param).getVisibility());
        return acc;
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        Jobs.idle();
        // Returns null when the click started no activity; idling first ensures that work posted
        // by the click has run.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void hubShowsProfileAfterPrompt() {
        account acc = open();
        assertEquals("Alice Martin", ((TextView) acc.findViewById(R.id.account_nom)).getText().toString());
    }

    @Test
    public void unsecuredDeviceShowsSecurityDialog() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        account acc = Robolectric.buildActivity(account.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no usable sensor the hub shows an AlertDialog rather than the prompt.
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        // Refusing to secure the device closes the hub without ever showing its options.
        assertTrue(acc.isFinishing());
        assertEquals(View.GONE, acc.findViewById(R.id.param).getVisibility());
    }

    @Test
    public void newProfilePictureIsUploadedAndStored() throws Exception {
        account acc = open();
        acc.findViewById(R.id.account_profil).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.opt_modify).performClick();
        // The picked image leads to ImageEditView with ratio m, the square crop used for profile
        // pictures, and pressing check there completes the upload.
        Publish.pick(acc, Publish.image("pick.png"));
        Intent edit = shadowOf(acc).getNextStartedActivity();
        assertEquals("m", edit.getStringExtra("ratio"));
        ImageEditView editor = Robolectric.buildActivity(ImageEditView.class, edit).setup().get();
        editor.findViewById(R.id.check).performClick();
        // Waits until the server's profil differs from alice's starting picture; the new value
        // then becomes the reference for the local copies.
        Jobs.waitFor(() -> !backend.find("accounts", "ipost", "alice").optString("profil").equals("https://media.example/media/alice.png"));
        String path = backend.find("accounts", "ipost", "alice").optString("profil");
        Jobs.waitFor(() -> path.equals(app.getDb().getConfig().optString("profil")));
        // app.dc is checked separately from getDb(), and both must end with the uploaded path.
        Jobs.waitFor(() -> path.equals(app.dc.getConfig().optString("profil")));
        Jobs.waitFor(() -> new File(app.getDb().getFile(path)[1]).isFile()); // the hub loaded the new picture
    }

    @Test
    public void deletingTheCoverStoresTheReplacement() throws Exception {
        account acc = open();
        acc.findViewById(R.id.account_cover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.opt_delete).performClick();
        // Deleting makes the server substitute default.png, and the local config must then equal
        // the server's record.
        Jobs.waitFor(() -> app.getDb().getConfig().optString("cover").equals("https://media.example/media/default.png"));
        assertEquals(backend.find("accounts", "ipost", "alice").optString("cover"), app.getDb().getConfig().optString("cover"));
        Jobs.waitFor(() -> new File(app.getDb().getFile("https://media.example/media/default.png")[1]).isFile());
    }

    @Test
    public void myPostsOpensMyPage() {
        // opt_mespost opens page with alice's own ipost.
        Intent i = click(open(), R.id.opt_mespost);
        assertEquals(page.class.getName(), i.getComponent().getClassName());
        assertEquals("alice", i.getStringExtra("ipost"));
    }

    @Test
    public void statsAndManagerOpenNav() {
        account acc = open();
        Intent stats = click(acc, R.id.opt_stat);
        // The stats link carries alice as ref, with session activity and type page.
        assertEquals("https://space.telrator.com/ref/?session=activity&type=page&ref=alice", stats.getStringExtra("url"));
        Intent manager = click(acc, R.id.opt_setting_plus);
        assertEquals("https://console.telrator.com/?pointer=account_manager", manager.getStringExtra("url"));
        // Nav receives an https URL, so it loads that URL unchanged.
        Nav nav = Robolectric.buildActivity(Nav.class, manager).setup().get();
        assertEquals("https://console.telrator.com/?pointer=account_manager", shadowOf((android.webkit.WebView) nav.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void shareMyProfileSendsLink() {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "Share";
        // A fake share target lets an ACTION_SEND text intent resolve; the chooser wraps that
        // intent in EXTRA_INTENT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        Intent chooser = click(open(), R.id.opt_share);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://space.telrator.com/@/alice", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void myAppsCreatesAShopAndSwitchesToIt() {
        account acc = open();
        acc.findViewById(R.id.opt_mesapp).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Lets the sheet's delayed load run before its rows are counted: one row before the shop
        // is made, two after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LinearLayout rows = sheet.findViewById(R.id.page);
        Jobs.waitFor(() -> rows.getChildCount() == 1);
        sheet.findViewById(R.id.add).performClick();
        PopupMenu create = ShadowPopupMenu.getLatestPopupMenu();
        // m_agence must be absent from the create menu for this account.
        assertNull(create.getMenu().findItem(R.id.m_agence));
        shadowOf(create).getOnMenuItemClickListener().onMenuItemClick(create.getMenu().findItem(R.id.m_shop));
        ((EditText) sheet.findViewById(R.id.post_title)).setText("Ma boutique");
        sheet.findViewById(R.id.sub_follow_btn).performClick();
        Jobs.waitFor(() -> rows.getChildCount() == 2);
        // The new row shows the title typed in post_title.
        assertEquals("Ma boutique", ((TextView) rows.getChildAt(1).findViewById(R.id.contact_title)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.contact_option).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.m_connect));
        // Switching updates the config in getDb() at once; app.dc follows only after
        // update_config, with isapp set to 1.
        assertEquals("Ma boutique", app.getDb().getConfig().optString("nom"));
        app.config.update_config();
        Jobs.waitFor(() -> "Ma boutique".equals(app.dc.getConfig().optString("nom")));
        assertEquals("1", app.dc.getConfig().optString("isapp"));
    }

    @Test
    public void helpOpensTheAskedPageInNav() {
        Intent help = click(open(), R.id.help);
        Activity screen = Robolectric.buildActivity(Help.class, help).setup().get();
        Intent nav = click(screen, R.id.confid);
        assertEquals(Nav.class.getName(), nav.getComponent().getClassName());
        // Help passes admin "true" along with its page URL.
        assertEquals("https://portal.example/space/confident/", nav.getStringExtra("url"));
        assertEquals("true", nav.getStringExtra("admin"));
    }
}
