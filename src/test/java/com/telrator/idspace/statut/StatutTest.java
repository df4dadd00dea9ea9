/*
 * Checks the statut bar at the top of Index's feed and the StatutPanel it opens, against a Backend
 * holding one statut from alice and one from bob. bar(count) builds MainActivity and Index once
 * per test. It waits until the bar's adapter holds count items and lays the bar out, so item() can
 * find rows by position. open() taps a row and builds the StatutPanel it starts. Further tests
 * rebind an AdpStatutBar row by hand, check the offline toast, delete alice's own statut, and have
 * ImageStatut download a picture whose stored file is missing.
 */
package com.telrator.idspace.statut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;
import com.telrator.idspace.act.services.MesAppServices;
import com.telrator.idspace.adp.AdpStatutBar;
import com.telrator.idspace.frag.log.StatutPanel;
import com.telrator.idspace.log.ImageStatut;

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

import backend.Backend;

/** J40, J45: the statut bar on the home feed, opening a statut, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class StatutTest {
    /**
     * Started in signIn and stopped after each test; withoutServerTheBarSaysItCannotRefresh also
     * stops it before building any screen.
     */
    Backend backend;
    /**
     * Null until bar() or the offline test builds it; a second bar() call reuses the same Index
     * and only waits for the new count.
     */
    Index index;

    /** The next test class may run in another sandbox, with its own Backend class: free the port. */
    @After
    public void stopBackend() throws Exception {
        Jobs.settle();
        backend.stop();
    }

    @Before
    public void signIn() throws Exception {
        // The backend is started and alice signed in before any screen is built, so Index loads
        // for her account.
        backend = Jobs.backend();
        Jobs.signIn("alice");
    }

    /** The launcher makes the folders and opens Index; the bar is the first row of its feed. */
    RecyclerView bar(int count) {
        if (index == null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            index = Robolectric.buildActivity(Index.class, shadowOf(main).getNextStartedActivity()).setup().get();
        }
        // Both the bar view and its adapter count are polled, because the feed fills after setup
        // returns.
        Jobs.waitFor(() -> index.findViewById(R.id.statut_bar) != null);
        RecyclerView bar = index.findViewById(R.id.statut_bar);
        Jobs.waitFor(() -> bar.getAdapter() != null && bar.getAdapter().getItemCount() == count);
        // measure and then layout in a 2000x400 box make the RecyclerView create child views,
        // which item() needs.
        bar.measure(0, 0);
        bar.layout(0, 0, 2000, 400);
        return bar;
    }

    static View item(RecyclerView bar, int i) {
        // Returns null for a position that has no laid-out child.
        return bar.getLayoutManager().findViewByPosition(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a statut in the bar and opens the panel it asks for. */
    StatutPanel open(RecyclerView bar, int i) {
        // Relies on the row's click starting StatutPanel from index; one idle pass after setup
        // lets the panel's queued work run before the test reads it.
        item(bar, i).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(StatutPanel.class.getName(), next.getComponent().getClassName());
        StatutPanel panel = Robolectric.buildActivity(StatutPanel.class, next).setup().get();
        Jobs.idle();
        return panel;
    }

    @Test
    public void barShowsStatutsOfBothAccounts() {
        RecyclerView bar = bar(2);
        // Item 0 is alice, the signed-in account, and item 1 is bob with his text statut.
        assertEquals("Alice Martin", text(item(bar, 0), R.id.statut_nom));
        assertEquals("Bob Diallo", text(item(bar, 1), R.id.statut_nom));
        assertEquals("Bonne journée", text(item(bar, 1), R.id.text_content));
        // Its buttons: "mes app" opens the services screen, "publier" the new-post sheet.
        index.findViewById(R.id.mes_init).performClick();
        assertEquals(MesAppServices.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        index.findViewById(R.id.publier).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A bar row reused for another statut shows that statut alone: no play badge, picture or text left over. */
    @Test
    public void reusedBarRowShowsOnlyItsNewStatut() throws Exception {
        // Rebinds row 0 with four statuts in turn: a video built from alice's picture statut with
        // a cover, the picture itself, bob's text with a background URL, and the text unchanged.
        RecyclerView bar = bar(2);
        AdpStatutBar adp = (AdpStatutBar) bar.getAdapter();
        AdpStatutBar.viewholder row = (AdpStatutBar.viewholder) bar.findViewHolderForAdapterPosition(0);
        JSONObject picture = adp.list.get(0), text = adp.list.get(1);
        // Copies are made through toString, so the adapter's own objects stay unchanged until
        // set() puts the copies in.
        JSONObject video = new JSONObject(picture.toString()).put("type", "video").put("cover", "media/st_alice.png");
        JSONObject back = new JSONObject(text.toString()).put("color", "https://media.example/media/back1.png");
        for (JSONObject statut : new JSONObject[]{video, picture, back, text}) {
            adp.list.set(0, statut);
            adp.onBindViewHolder(row, 0);
            // media is true when color is empty. statut_content must then be gone, and visible
            // otherwise; type_video is visible only for the video, and bsack only for back.
            boolean media = statut.getString("color").isEmpty();
            assertEquals(statut == video ? View.VISIBLE : View.GONE, row.itemView.findViewById(R.id.type_video).getVisibility());
            assertEquals(media ? View.GONE : View.VISIBLE, row.itemView.findViewById(R.id.statut_content).getVisibility());
            assertEquals(statut == back ? View.VISIBLE : View.GONE, row.itemView.findViewById(R.id.bsack).getVisibility());
        }
    }

    @Test
    public void openingAStatutShowsItsContent() {
        // Row 1 is bob's text statut; the panel shows his name and the text.
        StatutPanel panel = open(bar(2), 1);
        assertEquals("Bob Diallo", text(panel.getWindow().getDecorView(), R.id.post_head_title));
        assertEquals("Bonne journée", text(panel.getWindow().getDecorView(), R.id.statut_lot_text));
        // "commentez" opens the statut's comment sheet.
        panel.findViewById(R.id.sender).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutServerTheBarSaysItCannotRefresh() throws Exception {
        // Stopping the backend before Index is built makes the bar's load fail. The toast is
        // awaited, and progressBar4 must end hidden.
        backend.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        index = Robolectric.buildActivity(Index.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Jobs.waitFor(() -> ShadowToast.showedToast("actualisation impossible"));
        assertEquals(View.GONE, index.findViewById(R.id.progressBar4).getVisibility());
    }

    @Test
    public void deletingOwnStatutRemovesIt() throws Exception {
        // alice opens row 0, her own statut, so post_head_option is visible; the positive button
        // of the confirm dialog deletes it.
        StatutPanel panel = open(bar(2), 0);
        View option = panel.findViewById(R.id.post_head_option);
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the panel finishes, s_alice1 is gone from the backend, and bar(1) on the same Index
        // waits for the list to shrink to bob's statut alone.
        Jobs.waitFor(() -> panel.isFinishing());
        assertNull(backend.find("statuts", "ckey", "s_alice1"));
        RecyclerView bar = bar(1);
        assertEquals("Bob Diallo", text(item(bar, 0), R.id.statut_nom));
    }

    /** J46: a statut picture whose stored copy is gone is fetched again into the statuts media folder. */
    @Test
    public void statutImageIsDownloadedIntoTheStatutsFolder() {
        All app = (All) RuntimeEnvironment.getApplication();
        String url = "https://media.example/media/st_alice.png";
        // Records a stored path that does not exist for the URL, so ImageStatut has to fetch the
        // picture again.
        app.getDb().setFile(url, "/gone/st_alice.png");
        new ImageStatut(app, new ImageView(app), url, app.getDb());
        // getFile returns an array whose element 1 is the stored path; the wait ends when that
        // path is no longer the string "null".
        Jobs.waitFor(() -> !app.getDb().getFile(url)[1].equals("null"));
        File saved = new File(app.getDb().getFile(url)[1]);
        assertTrue(saved.exists());
        // The file must land in the "idspace statuts" folder under the app's media directory on
        // external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/media/com.telrator.idspace/idspace statuts"), saved.getParentFile());
    }
}
