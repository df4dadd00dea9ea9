package com.telrator.idspace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared by the job tests: a freshly seeded stand-in backend, a signed-in account, waiting for answers. */
public final class Jobs {
    private Jobs() {}

    /**
     * The stand-in backend, reseeded from its data file; also does the platform's part that Robolectric
     * leaves out: creating the manifest's content providers (FirebaseInitProvider) at process start, and
     * naming the app's package for its uid and mounting the shared storage (Environment.isExternalStorageManager
     * asks for both). It also makes Robolectric's native graphics look up their JNI class constants once, here on
     * the test thread: left to the first background image decode, that lookup failed now and then
     * ("Class not found: java/nio/FloatBuffer") and aborted the test JVM.
     */
    public static Backend backend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.telrator.idspace.firebaseinitprovider");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Backend.start().stop();
        return Backend.start();
    }

    /** Stores the account as Login does, runs All.init_app and waits for the config (get_page_data.php). */
    public static All signIn(String ipost) throws Exception {
        JSONObject stored = Backend.start().find("accounts", "ipost", ipost);
        JSONObject account = new JSONObject();
        for (String key : new String[]{"ipost", "profil", "serie", "timbre", "email", "pays", "nom", "directive", "cover", "repere"}) {
            account.put(key, stored.getString(key));
        }
        All app = (All) RuntimeEnvironment.getApplication();
        app.getDb().updatesession(stored.getString("serie"), stored.getString("timbre"));
        app.getDb().updateconfig(account);
        app.init_app();
        app.config.update_config();
        waitFor(() -> app.dc.getConfig().has("nom"));
        return app;
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds (a slow two-core machine). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    /**
     * For the tests' @After: runs the main looper until nothing has landed on it for a quarter of a second (five
     * seconds at most), so answers still on their way land in the test that asked for them. One landing after the
     * test, before Robolectric has set up the next test's application, fails that next test at its start (seen: a
     * late home feed laying out its video rows). Not for tests that leave the app's 500 ms restart pending: frames
     * run here move the clock.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 5_000;
        long quiet = System.currentTimeMillis() + 250;
        while (System.currentTimeMillis() < Math.min(quiet, end)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quiet = System.currentTimeMillis() + 250;
            idle();
        }
    }

    /** Lets queued work and network answers land on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
