/*
 * Drives the statut posting flows end to end in Robolectric against the in-process Backend. Each
 * test signs alice in and opens Index through MainActivity. It then taps the bar's statut button
 * and one option of the chooser dialog, and follows the started intent into AddStatutText, into
 * the gallery chooser with AddStatuts and ImageEditView, or into Camera. Results are read from the
 * Backend's "statuts" collection, which holds two statuts before each test, so a successful post
 * makes the count three. The FileProvider cache is cleared before each test, and the backend is
 * stopped only after Jobs.settle.
 */
package com.telrator.idspace.statut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.AppSession;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;
import com.telrator.idspace.act.Camera;
import com.telrator.idspace.act.ImageEditView;
import com.telrator.idspace.add_post.AddStatutText;
import com.telrator.idspace.add_post.AddStatuts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** J41-J44: the new statut chooser, text, image (gallery, editor) and camera statuts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatutPostTest {
    /**
     * Started by Jobs.backend() in signIn and stopped in stopBackend; tests read what the app sent
     * through all(...) and file(...).
     */
    Backend backend;
    /**
     * The home screen built from the intent MainActivity starts; choose() clicks on it and reads
     * the activities it starts.
     */
    Index index;

    /** The next test class may run in another sandbox, with its own Backend class: free the port. */
    @After
    public void stopBackend() throws Exception {
        // Settles the app's queued jobs before the backend stops.
        Jobs.settle();
        backend.stop();
    }

    /**
     * Order matters here: the backend must be up and alice signed in before MainActivity is built,
     * because MainActivity's next started intent is the Index intent used below. The wait ends
     * once Index has inflated btn_statut, which choose() clicks.
     */
    @Before
    public void signIn() throws Exception {
        // A new process each test on a device: forget the roots FileProvider cached for the last test's dirs.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static map on FileProvider that lives as long as the JVM; clearing it
        // through reflection makes getUriForFile in picture() resolve its roots against this
        // test's directories.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        backend = Jobs.backend();
        Jobs.signIn("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        index = Robolectric.buildActivity(Index.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Jobs.waitFor(() -> index.findViewById(R.id.btn_statut) != null);
    }

    /** Taps "statuts" in the bar and one option of the chooser sheet. */
    Intent choose(int option) {
        // Relies on the chooser sheet being the latest dialog; each caller asserts the target of
        // the intent that is returned.
        index.findViewById(R.id.btn_statut).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(index).getNextStartedActivity();
    }

    JSONObject lastStatut(int count) {
        // Polls until the backend holds exactly count statuts, then returns the last one. With the
        // two present before each test, one post gives count 3 and index 2.
        Jobs.waitFor(() -> backend.all("statuts").length() == count);
        return backend.all("statuts").optJSONObject(count - 1);
    }

    /** A 300x200 picture as a content uri of the app's FileProvider, as a gallery gives. */
    static Uri picture(File file) throws Exception {
        // The parent directory is made first because FileOutputStream does not create missing
        // directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG is 300 pixels wide, which galleryImageIsFramedAndPosted checks again on the
            // uploaded bytes.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority must match a provider the app declares with a root covering the cache dir;
        // otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.telrator.idspace.provider", file);
    }

    @Test
    public void textStatutIsPostedWithTheChosenBackground() throws Exception {
        // opt_delete is the chooser option that starts AddStatutText, as the next assertion
        // checks.
        Intent next = choose(R.id.opt_delete);
        assertEquals(AddStatutText.class.getName(), next.getComponent().getClassName());
        AddStatutText screen = Robolectric.buildActivity(AddStatutText.class, next).setup().get();
        ViewGroup backs = screen.findViewById(R.id.back_panel);
        // Waits for the two background choices to load. Clicking child 1 picks the second one,
        // whose URL (back2.png) the posted color field must carry.
        Jobs.waitFor(() -> backs.getChildCount() == 2);
        backs.getChildAt(1).performClick();
        ((EditText) screen.findViewById(R.id.text)).setText("Bonsoir");
        // sender posts the statut and finishes the screen; lastStatut(3) waits for the third
        // statut to reach the backend.
        screen.findViewById(R.id.sender).performClick();
        JSONObject s = lastStatut(3);
        assertEquals("text", s.getString("type"));
        assertEquals("Bonsoir", s.getString("commentaire"));
        // The color field holds the chosen background's image URL, not a colour value.
        assertEquals("https://media.example/media/back2.png", s.getString("color"));
        assertTrue(screen.isFinishing());
        // Next time the home feed opens, the bar leads with it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Index again = Robolectric.buildActivity(Index.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Jobs.waitFor(() -> again.findViewById(R.id.statut_bar) != null);
        RecyclerView bar = again.findViewById(R.id.statut_bar);
        // Three statuts give two bar items here, and item 0 shows the newest text with statut_nbr
        // 2, so alice's two statuts share one item.
        Jobs.waitFor(() -> bar.getAdapter() != null && bar.getAdapter().getItemCount() == 2);
        // measure and then layout in a 2000x400 box make the RecyclerView create its children;
        // without this, findViewByPosition has no view to return.
        bar.measure(0, 0);
        bar.layout(0, 0, 2000, 400);
        View mine = bar.getLayoutManager().findViewByPosition(0);
        assertEquals("Bonsoir", ((TextView) mine.findViewById(R.id.text_content)).getText().toString());
        assertEquals("2", ((TextView) mine.findViewById(R.id.statut_nbr)).getText().toString());
    }

    @Test
    public void emptyTextIsRefused() {
        AddStatutText screen = Robolectric.buildActivity(AddStatutText.class, choose(R.id.opt_delete)).setup().get();
        // With no text entered, sender shows the "Aucun Fichier" toast instead of posting.
        screen.findViewById(R.id.sender).performClick();
        assertEquals("Aucun Fichier", ShadowToast.getTextOfLatestToast());
        // Thirty idle passes give any stray post time to arrive; the count must still be the two
        // statuts present before the test.
        for (int i = 0; i < 30; i++) Jobs.idle();
        assertEquals(2, backend.all("statuts").length());
    }

    @Test
    public void galleryImageIsFramedAndPosted() throws Exception {
        // opt_modify asks for a picture through an ACTION_CHOOSER started for result, and the test
        // answers it itself.
        choose(R.id.opt_modify);
        Intent pick = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri uri = picture(new File(index.getCacheDir(), "gallery/pic.png"));
        // Sending RESULT_OK with the content URI back to Index plays the gallery's part, and Index
        // then starts AddStatuts with type "image".
        shadowOf(index).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals("image", next.getStringExtra("type"));
        AddStatuts screen = Robolectric.buildActivity(AddStatuts.class, next).setup().get();

        // resize starts ImageEditView. Confirming with check finishes the editor and leaves
        // AppSession's final_cam on a path containing image_edit.
        screen.findViewById(R.id.resize).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageEditView.class.getName(), edit.getComponent().getClassName());
        ImageEditView editor = Robolectric.buildActivity(ImageEditView.class, edit).setup().get();
        editor.findViewById(R.id.check).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(AppSession.Pointer().final_cam.getPath().contains("image_edit"));

        ((EditText) screen.findViewById(R.id.post_comment)).setText("Midi");
        screen.findViewById(R.id.sender).performClick();
        JSONObject s = lastStatut(3);
        assertEquals("img", s.getString("type"));
        assertEquals("Midi", s.getString("commentaire"));
        // The stored upload is found through the statut's lien and decoded; a width of 300 matches
        // picture(), so the image kept its width through the editor.
        Bitmap sent = BitmapFactory.decodeByteArray(backend.file("/" + s.getString("lien")), 0, backend.file("/" + s.getString("lien")).length);
        assertEquals(300, sent.getWidth());
        // The success toast can come after the statut is stored, so it is waited for on its own.
        Jobs.waitFor(() -> "Post Publier".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cameraPhotoOpensTheStatutScreen() throws Exception {
        // opt_see_img starts Camera.
        Intent next = choose(R.id.opt_see_img);
        assertEquals(Camera.class.getName(), next.getComponent().getClassName());
        // CAMERA is granted before the activity is built, so btn_action goes straight to the
        // capture intent rather than the permission prompt that cameraRefusedSaysSo covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Camera camera = Robolectric.buildActivity(Camera.class, next).setup().get();
        camera.findViewById(R.id.btn_action).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes the picture where EXTRA_OUTPUT points.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 40x30 JPEG through the content resolver in the camera app's place,
        // then returns RESULT_OK with no data intent, because the picture already sits at the
        // EXTRA_OUTPUT URI.
        try (java.io.OutputStream o = camera.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent add = shadowOf(camera).getNextStartedActivity();
        assertEquals(AddStatuts.class.getName(), add.getComponent().getClassName());
        assertEquals("image", add.getStringExtra("type"));
        // The captured URI is handed on through AppSession's final_cam unchanged, and Camera
        // finishes after starting AddStatuts.
        assertEquals(out, AppSession.Pointer().final_cam);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraRefusedSaysSo() {
        Camera camera = Robolectric.buildActivity(Camera.class, choose(R.id.opt_see_img)).setup().get();
        // Without a granted CAMERA permission, btn_action requests it with request code 101.
        camera.findViewById(R.id.btn_action).performClick();
        assertEquals(101, shadowOf(camera).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the callback directly, as the system would after the
        // prompt.
        camera.onRequestPermissionsResult(101, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(camera.getString(R.string.acces_refus), ShadowToast.getTextOfLatestToast());
        // Only the permission prompt was started, no capture.
        for (Intent i; (i = shadowOf(camera).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());
        }
    }
}
