/*
 * Tests for the launcher, run without a backend. Building MainActivity creates the app's folders
 * and routes by the stored config: to Login when there is no name, to Index when there is one.
 * routed() builds the activity and returns the class name of the activity it started.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** J2: the launcher makes the app's folders and routes to Login without a stored account, to Index with one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String routed() {
        // Routing happens during setup, so the started intent is already recorded when the next
        // line reads it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void emptyConfigOpensLoginAfterMakingFolders() {
        // Storage is mounted so the launcher can create the external folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(com.telrator.idspace.act.user.Login.class.getName(), routed());
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // App-specific folders under the external files dir, all inside an idspace subfolder.
        for (String dir : new String[]{"datakey", "bdd", "xfile", "others", "dataobjets/statut", "dataobjets/ec", "dataobjets/profils"}) {
            assertTrue(dir, new File(files, "idspace/" + dir).isDirectory());
        }
        // The shared folders go under Android/media/ followed by the package name, each named with
        // the prefix "idspace ".
        File media = new File(Environment.getExternalStorageDirectory(), "Android/media/com.telrator.idspace");
        for (String dir : new String[]{"images", "docs", "videos", "dataobjets", "others", "statuts"}) {
            assertTrue(dir, new File(media, "idspace " + dir).isDirectory());
        }
    }

    @Test
    public void storedNameOpensIndex() {
        All app = (All) RuntimeEnvironment.getApplication();
        // Any stored name is enough to open Index; no other field is set here.
        app.getDb().updateKey("nom", "Awa");
        assertEquals(Index.class.getName(), routed());
    }

    @Test
    public void storedConfigWithoutNameOpensLogin() {
        All app = (All) RuntimeEnvironment.getApplication();
        // A null name routes the same way as an empty config.
        app.getDb().updateKey("nom", null);
        assertEquals(com.telrator.idspace.act.user.Login.class.getName(), routed());
    }
}
