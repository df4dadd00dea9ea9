/*
 * Robolectric tests for the text, link, product, job-offer and carousel post forms, signed in as
 * "alice", with the backend's post count taken before each test. A test fills a form, taps submit,
 * fetches the new post through Publish.posted(before), checks its stored fields and finds it in
 * the feed by its key. Negative cases rely on nothingSent to check the refusal toast and an
 * unchanged post count. The job test goes on to reopen its post through Publish.modify and saves a
 * changed phone number.
 */
package com.telrator.idspace.add_post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Backend;

/** J29 text, J31 link, J33 product (shared in), J34 job offer and its edit, J35 carousel; their required fields. */
@RunWith(RobolectricTestRunner.class)
public class PostFormsTest {
    /**
     * Number of stored posts after sign-in, used to detect the new post or to prove that none was
     * added.
     */
    int before;

    @Before
    public void signIn() throws Exception {
        Jobs.backend();
        Jobs.signIn("alice");
        before = Backend.start().all("posts").length();
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /**
     * Checks the exact refusal text, then lets pending work run so that a request sent anyway
     * would change the count and fail the test.
     */
    private void nothingSent(String message) throws Exception {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        Jobs.idle();
        assertEquals(before, Backend.start().all("posts").length());
    }

    @Test
    public void textOnChosenBackground() throws Exception {
        Publish.open(MainActivity.class, null);
        AddText screen = Publish.open(AddText.class, null);
        ViewGroup backs = screen.findViewById(R.id.back_panel);
        // The background panel fills asynchronously, and this waits for its two choices before the
        // second one is tapped.
        Jobs.waitFor(() -> backs.getChildCount() == 2);
        backs.getChildAt(1).performClick();
        Publish.type(screen, R.id.text, "Bonne journée");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("txt", post.getString("type"));
        assertEquals("Bonne journée", post.getString("commentaire"));
        // Choosing the second background stores its media URL in the post's "color" field.
        assertEquals("https://media.example/media/back2.png", post.getString("color"));
        // The list of backgrounds is also cached as text_back.json under the app's external files
        // directory, written in the background.
        Jobs.waitFor(() -> new File(screen.getExternalFilesDir(null), "idspace/dataobjets/text_back.json").exists());
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void emptyTextSendsNothing() throws Exception {
        Publish.open(AddText.class, null).findViewById(R.id.sub_follow_btn).performClick();
        // An empty text post is refused with the same "Aucun Fichier" message as an image post
        // without a file.
        nothingSent("Aucun Fichier");
    }

    @Test
    public void linkWithPreviewAndPicture() throws Exception {
        AddLink screen = Publish.open(AddLink.class, null);
        Publish.type(screen, R.id.url, "https://example.org/recette");
        EditText title = screen.findViewById(R.id.post_title);
        // Typing a URL fills the title with its host, "example.org" for this URL, once the preview
        // arrives.
        Jobs.waitFor(() -> title.getText().toString().equals("example.org"));
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // A link post without a picture is refused with the ajouter_image message.
        assertEquals(screen.getString(R.string.ajouter_image), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.file_up_image).performClick();
        Publish.pick(screen, Publish.image("link.png"));
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("link", post.getString("type"));
        assertEquals("https://example.org/recette", post.getString("url"));
        assertEquals("example.org", post.getString("title"));
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void productFromSharedImage() throws Exception {
        // An ACTION_SEND share of a PNG opens Index with the new-post sheet already showing.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Publish.image("shared.png"));
        Index index = Publish.open(Index.class, share);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.addpost_ec).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        // AddEc is built from the intent that Index started, and no picker is used, so the stored
        // file shows that the shared image reached the post through that intent.
        AddEc screen = Publish.open(AddEc.class, next);
        Publish.type(screen, R.id.objet, "Panier tressé");
        Publish.type(screen, R.id.prix, "4500");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("ec", post.getString("type"));
        assertEquals("Panier tressé", post.getString("objet"));
        assertEquals("4500", post.getString("prix"));
        // expire_date is compared in seconds, so it has to lie in the future.
        assertTrue(post.getLong("expire_date") > System.currentTimeMillis() / 1000);
        assertNotNull(Backend.start().file(post.getString("file")));
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void jobOfferThenItsEdit() throws Exception {
        AddEmploie screen = Publish.open(AddEmploie.class, null);
        screen.findViewById(R.id.file_up_image).performClick();
        Publish.pick(screen, Publish.image("job.png"));
        Publish.type(screen, R.id.post_title, "Caissier");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // Image and title alone are refused; the message asks for the phone number.
        assertEquals("Tel et image Obligatoire", ShadowToast.getTextOfLatestToast());
        Publish.type(screen, R.id.tel, "0700000000");
        Publish.type(screen, R.id.diplome, "BTS");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("emploie", post.getString("type"));
        assertEquals("0700000000", post.getString("tel"));
        assertEquals("BTS", post.getString("diplome"));

        // Publish.modify opens the edit screen for the post as found in the feed, and the form
        // must come back filled with its title.
        android.app.Activity edit = Publish.modify(Publish.inFeed(post.getString("key")));
        assertEquals("Caissier", ((EditText) edit.findViewById(R.id.post_title)).getText().toString());
        Publish.type(edit, R.id.tel, "0711111111");
        edit.findViewById(R.id.sub_follow_btn).performClick();
        // This polls the post object returned earlier, so it relies on that object reflecting the
        // stored post as it changes.
        Jobs.waitFor(() -> post.optString("tel").equals("0711111111"));
        assertEquals("0711111111", Publish.inFeed(post.getString("key")).getString("tel"));
    }

    @Test
    public void carouselOfTwoCells() throws Exception {
        AddCaroussel screen = Publish.open(AddCaroussel.class, null);
        // The first image is picked without tapping select_image; the second goes through
        // select_image and fills a second cell.
        Publish.pick(screen, Publish.image("c1.png"));
        screen.findViewById(R.id.select_image).performClick();
        Publish.pick(screen, Publish.image("c2.png"));
        // The cells in car_cel are in pick order, and the stored "content" array keeps that order,
        // so cell 1's title "Après" ends up at index 1.
        ViewGroup cells = screen.findViewById(R.id.car_cel);
        ((EditText) cells.getChildAt(0).findViewById(R.id.car_title)).setText("Avant");
        ((EditText) cells.getChildAt(1).findViewById(R.id.car_title)).setText("Après");
        Publish.type(screen, R.id.post_comment, "Rénovation");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        JSONObject post = Publish.posted(before);
        assertEquals("carousel_1", post.getString("type"));
        JSONArray content = post.getJSONArray("content");
        assertEquals(2, content.length());
        assertEquals("Après", content.getJSONObject(1).getString("title"));
        // Each cell's image is stored in the backend under the name in its "base" field.
        assertNotNull(Backend.start().file(content.getJSONObject(0).getString("base")));
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void carouselNeedsTwoCells() throws Exception {
        AddCaroussel screen = Publish.open(AddCaroussel.class, null);
        Publish.pick(screen, Publish.image("c1.png"));
        Publish.type(screen, R.id.post_comment, "Une seule");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // A carousel with a single cell is refused with this message and sends nothing.
        nothingSent("deux cellule requis");
    }
}
