/*
 * Drives the video, document, event and article publishing screens and the post edit flow through
 * Robolectric, then checks what lands in the backend's "posts" collection and in the home feed.
 * Before each test, signIn prepares the backend, signs alice in and records the post count in
 * before. Each test then uses the Publish helpers in the same order: open a screen, answer its
 * picker with a file written to the cache, type fields, tap sub_follow_btn, and wait in
 * Publish.posted for the new record. Jobs.settle runs after every test.
 */
package com.telrator.idspace.add_post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post_plus.AddEvent;
import com.telrator.idspace.add_post.update.UpPost;
import com.telrator.idspace.adp.Adp_panel_actu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.Backend;

/** J30 video, J32 PDF, J36 event/article (new and edit), J37 edit a post. */
@RunWith(RobolectricTestRunner.class)
public class PostMediaTest {
    /**
     * Post count at the start of the test. Publish.posted(before) waits until the collection grows
     * past it, and tests that expect nothing to be sent compare the final count with it directly.
     */
    int before;

    @Before
    public void signIn() throws Exception {
        Jobs.backend();
        Jobs.signIn("alice");
        // Read after Jobs.backend() and signIn, so the count reflects the state each test starts
        // from.
        before = Backend.start().all("posts").length();
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    private static Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void videoThroughTheConverter() throws Exception {
        Uri video = file("clip.mp4", "not really a video".getBytes());
        // Robolectric's ShadowMediaPlayer must have media info registered for a data source before
        // a player can use it. The lookup is by DataSource, so the Uri here must be the same one
        // picked below; MediaInfo(4000, 0) means a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AddVideo screen = Publish.open(AddVideo.class, null);
        // The click starts the picker, and Publish.pick answers the last activity started for a
        // result, so the click must come before the pick.
        screen.findViewById(R.id.file_up_image).performClick();
        Publish.pick(screen, video);
        TextView state = screen.findViewById(R.id.encode);
        // Sending is only attempted once the encode view reports the conversion finished.
        Jobs.waitFor(() -> state.getText().toString().equals("Encodage Terminer"));
        // This option is what makes the stored categorie "music" below.
        screen.findViewById(R.id.radioOption1).performClick();
        Publish.type(screen, R.id.post_comment, "Mon clip");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("vid", post.getString("type"));
        assertEquals("music", post.getString("categorie"));
        // The stored file holds exactly the picked bytes, so the converter step did not replace
        // the upload.
        assertEquals("not really a video", new String(Backend.start().file(post.getString("file"))));
        byte[] poster = Backend.start().file(post.getString("poster"));
        // The poster must decode as a bitmap, which shows the screen produced a real image for it.
        assertNotNull(BitmapFactory.decodeByteArray(poster, 0, poster.length));
        Index index = Publish.open(Index.class, null); // the feed shows it, newest first, with its poster
        Jobs.waitFor(() -> index.home.panel_actu != null && ((Adp_panel_actu) index.home.panel_actu.getAdapter()).list.size() > 5);
        List<JSONObject> feed = ((Adp_panel_actu) index.home.panel_actu.getAdapter()).list;
        // Linear scan by key. If the post were not in the adapter's list, the loop would run past
        // the end and throw.
        int row = 0;
        while (!feed.get(row).optString("key").equals(post.getString("key"))) row++;
        // findViewHolderForAdapterPosition only returns a holder for a row that is laid out, so
        // this relies on the new post being on screen.
        ImageView cover = index.home.panel_actu.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.cover);
        Jobs.waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void videoScreenWithoutFileSendsNothing() throws Exception {
        Publish.open(AddVideo.class, null).findViewById(R.id.sub_follow_btn).performClick();
        assertEquals("Aucun Fichier", ShadowToast.getTextOfLatestToast());
        // The toast alone doesn't prove nothing was queued, so background work is drained before
        // the count is compared.
        Jobs.idle();
        assertEquals(before, Backend.start().all("posts").length());
    }

    /** J32; a file that isn't a PDF fails in XDocConverter: no page shown, the post goes without its image. */
    @Test
    public void pdfIsPostedWithItsFirstPage() throws Exception {
        AddDoc screen = Publish.open(AddDoc.class, null);
        screen.findViewById(R.id.sub_follow_btn).performClick();
        assertEquals("Aucun Fichier", ShadowToast.getTextOfLatestToast());
        ImageView page = screen.findViewById(R.id.file_up_image);
        // Kept so assertSame can later prove that the failed conversion left the placeholder
        // drawable in place.
        Drawable empty = page.getDrawable();
        screen.findViewById(R.id.file_up_doc).performClick();
        // Checks the picker request itself: a GET_CONTENT intent whose first MIME type is PDF.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("application/pdf", asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        // Answers the picker with a text file named .txt, which exercises the failure path
        // described in the method's comment.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(file("notes.txt", "plain text".getBytes())));
        assertSame(empty, page.getDrawable());
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject text = Publish.posted(before);
        // The document is still uploaded, but its record carries no "poster" key.
        assertEquals("plain text", new String(Backend.start().file(text.getString("file"))));
        assertFalse(text.has("poster"));

        // A fresh screen instance is opened, so nothing from the text attempt carries over.
        screen = Publish.open(AddDoc.class, null);
        screen.findViewById(R.id.file_up_doc).performClick();
        // The PDF bytes come from the backend's own file store, so the upload can be compared with
        // them byte for byte.
        byte[] pdf = Backend.start().file("media/guide.pdf");
        Publish.pick(screen, file("guide.pdf", pdf));
        // The preview bitmap is rendered 200 px wide.
        assertEquals(200, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.file_up_image)).getDrawable()).getBitmap().getWidth());
        Publish.type(screen, R.id.post_title, "Mon guide");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // before + 1 because the text file above already added one post.
        JSONObject post = Publish.posted(before + 1);
        assertEquals("doc", post.getString("type"));
        assertArrayEquals(pdf, Backend.start().file(post.getString("file")));
        assertNotNull(Backend.start().file(post.getString("poster")));
        assertEquals("Mon guide", Publish.inFeed(post.getString("key")).getString("title"));
    }

    @Test
    public void eventNeedsDateThenIsPostedAndEdited() throws Exception {
        AddEvent screen = Publish.open(AddEvent.class, null);
        screen.findViewById(R.id.select_file).performClick();
        // Publish.content turns the cache file into a FileProvider content Uri, so the screen
        // receives a Uri that carries a type.
        Publish.pick(screen, Publish.content(Publish.image("event.png")));
        Publish.type(screen, R.id.post_title, "Concert");
        screen.findViewById(R.id.me_position).performClick();
        // The permission is not granted here; the test only checks that tapping me_position asks
        // for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // With an image and a title but no date, the send is refused with none_date_02 and nothing
        // is posted.
        assertEquals(screen.getString(R.string.none_date_02), ShadowToast.getTextOfLatestToast());
        // Date and time are typed as plain strings; event_date is expected back verbatim, e.g.
        // "14/07/2030".
        Publish.type(screen, R.id.exp_date, "14/07/2030");
        Publish.type(screen, R.id.heure, "20:30");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("event_1", post.getString("type"));
        assertEquals("14/07/2030", post.getString("event_date"));

        // modify opens the option sheet on Index, taps option_modifie and builds the Activity that
        // the tap starts.
        Activity edit = Publish.modify(Publish.inFeed(post.getString("key")));
        Publish.type(edit, R.id.post_title, "Concert en plein air");
        edit.findViewById(R.id.sub_follow_btn).performClick();
        // post is the element taken from the backend's posts array, so this wait polls the stored
        // record itself rather than refetching the feed.
        Jobs.waitFor(() -> post.optString("title").equals("Concert en plein air"));
        // Only the title was edited; event_heure must keep the "20:30" sent at creation.
        assertEquals("20:30", Publish.inFeed(post.getString("key")).getString("event_heure"));
    }

    @Test
    public void articleNeedsNoDate() throws Exception {
        // The "type" extra switches AddEvent to article mode, where no date fields are filled at
        // all.
        AddEvent screen = Publish.open(AddEvent.class, new Intent().putExtra("type", "article"));
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // With no file, the refusal is none_file_select, not the date message an event gets.
        assertEquals(screen.getString(R.string.none_file_select), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.select_file).performClick();
        Publish.pick(screen, Publish.content(Publish.image("article.png")));
        Publish.type(screen, R.id.post_title, "Lumière du soir");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        // Article mode stores "article_1" where event mode stores "event_1".
        assertEquals("article_1", post.getString("type"));
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void editImagePost() throws Exception {
        // The backend record is held directly, so the wait below sees the edit without a feed
        // request.
        JSONObject stored = Backend.start().find("posts", "key", "p_img");
        Activity edit = Publish.modify(Publish.inFeed("p_img"));
        // Modifying an image post opens UpPost.
        assertEquals(UpPost.class, edit.getClass());
        Publish.type(edit, R.id.post_comment, "Plus beau encore");
        edit.findViewById(R.id.sub_follow_btn).performClick();
        Jobs.waitFor(() -> stored.optString("commentaire").equals("Plus beau encore"));
        assertEquals("Plus beau encore", Publish.inFeed("p_img").getString("commentaire"));
    }
}
