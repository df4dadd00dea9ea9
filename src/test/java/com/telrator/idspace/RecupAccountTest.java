/*
 * Tests for account recovery from Login's link. An identifier entered on the first step brings up
 * a sheet of matching accounts. Picking one shows its masked e-mail, and a code requested by
 * e-mail leads to UpdatePass, which checks the new password on the device before sending it. On
 * success, UpdatePass stores the account and opens Index after a 2 s delay. An unknown identifier
 * shows no sheet and keeps the first step.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrator.idspace.act.setting.security.UpdatePass;
import com.telrator.idspace.act.user.Login;
import com.telrator.idspace.act.user.RecupAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

/** J13: account recovery from Login's link, through the code sent by e-mail and a new password, to Index. */
@RunWith(RobolectricTestRunner.class)
public class RecupAccountTest {
    private Backend backend;
    private RecupAccount recup;

    /**
     * RecupAccount is built from the exact intent Login started, so whatever extras Login passes
     * are kept.
     */
    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.recup).performClick();
        recup = Robolectric.buildActivity(RecupAccount.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.settle();
        backend.stop();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls because the start happens only after a network answer. getNextStartedActivity removes
     * the intent it returns, so the first non-null one is kept in the array; the lambda cannot
     * assign a local variable.
     */
    private Intent waitStarted(Activity from) {
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void codeByEmailAndNewPasswordOpenIndex() throws Exception {
        // Searched by account id rather than e-mail; the seed has exactly one match, so the sheet
        // lists one row.
        type(recup, R.id.emailInput, "alice");
        recup.findViewById(R.id.loginBtn).performClick();
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout accounts = sheet.findViewById(R.id.page);
        assertEquals(1, accounts.getChildCount());
        accounts.getChildAt(0).performClick();
        Jobs.idle();
        assertEquals(View.VISIBLE, recup.findViewById(R.id.step_b).getVisibility());
        // Only the first and last letters of the address's local part are shown.
        assertEquals("a***e@example.com", text(recup, R.id.e1));
        assertEquals(View.VISIBLE, recup.findViewById(R.id.recup_block).getVisibility());

        // Requesting the e-mail code is what reveals step_c with the code field.
        recup.findViewById(R.id.email_recup).performClick();
        Jobs.waitFor(() -> recup.findViewById(R.id.step_c).getVisibility() == View.VISIBLE);
        // A wrong code shows code_error in alert2 and keeps the screen; the right one starts
        // UpdatePass with the account id.
        type(recup, R.id.code_input, "999999");
        recup.findViewById(R.id.logBtn).performClick();
        Jobs.waitFor(() -> text(recup, R.id.alert2).equals(recup.getString(R.string.code_error)));
        type(recup, R.id.code_input, "111111");
        recup.findViewById(R.id.logBtn).performClick();
        Intent next = waitStarted(recup);
        assertEquals("alice", next.getStringExtra("ipost"));

        UpdatePass update = Robolectric.buildActivity(UpdatePass.class, next).setup().get();
        type(update, R.id.passwordInput, "newpass1");
        // Different entries give pass_diff before any length check. Both checks run without a
        // request, so no waiting is needed.
        type(update, R.id.conpasswordInput, "newpass2");
        update.findViewById(R.id.loginBtn).performClick();
        assertEquals(update.getString(R.string.pass_diff), text(update, R.id.alert));
        // Equal but too short entries give pass_min.
        type(update, R.id.passwordInput, "short");
        type(update, R.id.conpasswordInput, "short");
        update.findViewById(R.id.loginBtn).performClick();
        assertEquals(update.getString(R.string.pass_min), text(update, R.id.alert));
        type(update, R.id.passwordInput, "newpass123");
        type(update, R.id.conpasswordInput, "newpass123");
        update.findViewById(R.id.loginBtn).performClick();
        All app = (All) RuntimeEnvironment.getApplication();
        Jobs.waitFor(() -> !app.getDb().getConfig().optString("nom").isEmpty());
        // Moves the clock past the 2 s delay before Index is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Index.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Alice Martin", app.getDb().getConfig().getString("nom"));
        // The backend must hold the new password exactly as typed.
        assertEquals("newpass123", backend.find("accounts", "ipost", "alice").getString("pass"));
    }

    @Test
    public void unknownIdOpensNoSheet() {
        type(recup, R.id.emailInput, "nobody");
        recup.findViewById(R.id.loginBtn).performClick();
        // An unknown id gives the button back without opening a sheet, so the wait ends on the
        // button, not on a dialog.
        Jobs.waitFor(() -> recup.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(recup.findViewById(R.id.step_a).getVisibility() == View.VISIBLE);
    }
}
