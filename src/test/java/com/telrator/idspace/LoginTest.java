/*
 * Tests for the Login screen against the reseeded backend. They walk its e-mail, password and
 * e-mail-code steps and check each message, the stored account, the move to Index and the config
 * refresh init_app asks for after it. A last test covers the way into Register and its
 * confirmation before leaving. The login button's visibility serves as the signal that an answer
 * has come back: the helpers wait for it to show again, except after a success, where it stays
 * hidden. reachIndex then moves Robolectric's clock past the delay before Index starts.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrator.idspace.act.user.Login;
import com.telrator.idspace.act.user.Register;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.Backend;

/** J10 login in its three steps (with J1 init_app and J6 config refresh after it), J11 the sign-up screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Backend backend;
    private Login login;

    /**
     * Each test gets a fresh Login built after the backend is up.
     */
    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Settled before stopping the backend, so late requests still get their answers instead of
        // connection errors.
        Jobs.settle();
        backend.stop();
    }

    /**
     * Returns TextView because EditText and the buttons are TextView subclasses, so one helper
     * serves fields, alerts and buttons.
     */
    private TextView view(int id) {
        return login.findViewById(id);
    }

    /** Types the text into the field and taps the login button. */
    private void send(int field, String text) {
        ((EditText) view(field)).setText(text);
        // Does not wait: after a success the button stays hidden, so waiting for it would only run
        // into the timeout.
        view(R.id.loginBtn).performClick();
    }

    /** Sends and waits for an answer that gives the button back (every answer but a success). */
    private void submit(int field, String text) {
        send(field, text);
        // Every answer except a success shows the button again, so its visibility marks the end of
        // the request.
        Jobs.waitFor(() -> view(R.id.loginBtn).getVisibility() == View.VISIBLE);
    }

    /** The 2 s (password) or 1 s (code) delay before Index, then the config refresh init_app asks 2 s later. */
    private void reachIndex(All app) {
        // A non-empty stored nom means the successful answer has been saved; only then is the
        // delayed start of Index pending.
        Jobs.waitFor(() -> !app.getDb().getConfig().optString("nom").isEmpty());
        // Moving the clock by 2 s covers both the 2 s password delay and the 1 s code delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // insuivre arrives only with the later config refresh, so this waits for that refresh, not
        // for the login itself.
        Jobs.waitFor(() -> app.dc.getConfig().has("insuivre"));
    }

    @Test
    public void passwordLoginStoresAccountAndOpensIndex() throws Exception {
        All app = (All) RuntimeEnvironment.getApplication();
        // Saved contacts are placed where init_app reads them, so their loading can be checked
        // after sign-in.
        File contacts = new File(app.getExternalFilesDir(null), "idspace/dataobjets/contact.json");
        contacts.getParentFile().mkdirs();
        Files.write(contacts.toPath(), "[{\"ipost\":\"bob\",\"nom\":\"Bob Diallo\"}]".getBytes());
        // The first step sends only the e-mail; a known address reveals the password field.
        submit(R.id.emailInput, "alice@example.com");
        assertEquals(View.VISIBLE, view(R.id.passwordInput).getVisibility());
        send(R.id.passwordInput, "alice123");
        reachIndex(app);
        JSONObject stored = app.getDb().getConfig();
        assertEquals("Alice Martin", stored.getString("nom"));
        // The stored serie must equal the one the backend holds for the account, which ties the
        // session to that account.
        assertEquals(backend.find("accounts", "ipost", "alice").getString("serie"), stored.getString("serie"));
        // J1: init_app made the uploader and loaded the saved contacts; J6: get_page_data.php rewrote the files.
        assertTrue(app.postimg != null);
        // Polled because the contacts are loaded after sign-in, not before reachIndex returns.
        Jobs.waitFor(() -> app.contact_ip.contains("bob"));
        File dir = new File(app.getFilesDir(), "config_data");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(dir, "config.json").toPath())));
        assertEquals("alice", config.getString("ipost"));
        assertTrue(config.has("outsuivre"));
        assertTrue(new File(dir, "profil.json").exists());
    }

    @Test
    public void unknownEmailWrongPasswordAndEmptyFieldsShowTheirMessages() {
        // An empty field is checked before any request, so its message is readable right after the
        // click.
        view(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.champs_email_vide), view(R.id.alert).getText().toString());
        submit(R.id.emailInput, "nobody@example.com");
        assertEquals(login.getString(R.string.aucun_compte), view(R.id.alert).getText().toString());
        // After an unknown address the screen stays on the e-mail step.
        assertEquals(View.GONE, view(R.id.passwordInput).getVisibility());
        submit(R.id.emailInput, "alice@example.com");
        view(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.champs_pass_vide), view(R.id.alert).getText().toString());
        // A wrong password shows the same message as an unknown address, and nothing is stored.
        submit(R.id.passwordInput, "wrong-pass");
        assertEquals(login.getString(R.string.aucun_compte), view(R.id.alert).getText().toString());
        assertTrue(((All) RuntimeEnvironment.getApplication()).getDb().getConfig().optString("nom").isEmpty());
        // Back steps back to the e-mail field instead of leaving.
        login.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.emailInput).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emailCodeStepOpensIndex() throws Exception {
        All app = (All) RuntimeEnvironment.getApplication();
        // This account asks for a code by e-mail after its password, so the password answer shows
        // email_auth and the code field.
        submit(R.id.emailInput, "bob@example.com");
        submit(R.id.passwordInput, "bob123");
        assertEquals(login.getString(R.string.email_auth), view(R.id.alert).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.code_input).getVisibility());
        // A wrong code gives code_error and gives the button back, so submit can wait on it.
        submit(R.id.code_input, "000000");
        assertEquals(login.getString(R.string.code_error), view(R.id.alert).getText().toString());
        // send, not submit: a right code keeps the button hidden.
        send(R.id.code_input, "424242");
        Jobs.waitFor(() -> !app.getDb().getConfig().optString("nom").isEmpty());
        // The button staying GONE is what keeps a second code request from being sent while the 1
        // s delay runs.
        assertEquals("no second code request before Index opens", View.GONE, view(R.id.loginBtn).getVisibility());
        reachIndex(app);
        assertEquals("Bob Diallo", app.getDb().getConfig().getString("nom"));
    }

    @Test
    public void serverDownShowsConnectionError() throws Exception {
        // With the backend stopped, the very first request fails. The error is shown as a toast
        // rather than in the alert field, and the password step is not reached.
        backend.stop();
        submit(R.id.emailInput, "alice@example.com");
        assertEquals(login.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.passwordInput).getVisibility());
    }

    @Test
    public void signUpOpensRegisterAndLeavingAsksFirst() {
        // Leaving Register asks first, whether through Back or the back_finish button. The
        // negative button keeps the screen open; the positive one finishes it.
        view(R.id.signBtn).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        Register register = Robolectric.buildActivity(Register.class, next).setup().get();
        register.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.voulez_vous_vraiment_quittez_l_inscription),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's click handler run before isFinishing is read.
        Jobs.idle();
        assertFalse(register.isFinishing());
        register.findViewById(R.id.back_finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(register.isFinishing());
    }
}
