/*
 * Tests for the account screen reached from Index's avatar button. The screen is shown only after
 * a check of the device's security and a successful BiometricPrompt. One test unlocks it through
 * Robolectric's prompt shadow and logs out back to Login, clearing the stored config. The other
 * runs on a device without a screen lock: the screen asks for one, closes, and leaves the account
 * stored.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrator.idspace.act.user.Login;
import com.telrator.idspace.menu_top.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * J14: Index → avatar → account, unlocked through its BiometricPrompt on a device with a screen lock
 * (the platform prompt answered by Robolectric's ShadowBiometricPrompt), then logout back to Login.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private Backend backend;
    private All app;
    private Index index;

    /**
     * Index is built after signing in so the stored config and the account button are in place.
     */
    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        app = Jobs.signIn("alice");
        index = Robolectric.buildActivity(Index.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.settle();
        backend.stop();
    }

    /** A device with (or without) a screen lock and strong biometrics, as account's check sees it. */
    private account openAccount(boolean secure) {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(secure);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
        index.findViewById(R.id.menu_btn_account).performClick();
        return Robolectric.buildActivity(account.class, shadowOf(index).getNextStartedActivity()).setup().get();
    }

    @Test
    public void unlockedAccountLogsOutToLogin() {
        account screen = openAccount(true);
        // The settings block stays hidden until the prompt succeeds.
        assertEquals(View.GONE, screen.findViewById(R.id.param).getVisibility());
        // Succeeds the prompt session the account screen opened during setup; without an open
        // session there is nothing to answer.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Jobs.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.param).getVisibility());
        assertEquals("Alice Martin", ((TextView) screen.findViewById(R.id.account_nom)).getText().toString());
        // A successful unlock saves the time of access in security_prefs, so any positive value
        // will pass.
        assertTrue(screen.getSharedPreferences("security_prefs", Context.MODE_PRIVATE).getLong("last_access_time", 0) > 0);

        // Logout asks first; the positive button clears the stored account and starts Login.
        screen.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Both account and Index must be finishing, so that Back cannot return to a signed-out
        // Index.
        assertTrue(screen.isFinishing() && index.isFinishing());
        assertTrue(app.getDb().getConfig().optString("nom").isEmpty());
    }

    @Test
    public void withoutScreenLockAccountAsksForSecurityAndCloses() {
        // Without a screen lock, the account screen opens the pass_info dialog instead of a
        // prompt.
        account screen = openAccount(false);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pass_info), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        assertTrue(screen.isFinishing());
        // Closing this way must leave the signed-in account untouched.
        assertEquals("Alice Martin", app.getDb().getConfig().optString("nom"));
    }
}
