/*
 * Robolectric tests for the new-post sheet and the image post, signed in as "alice" against the
 * backend from Jobs.backend(). The sheet test taps each tile of the dialog opened by Index's fab
 * and checks which screen each tile starts. The image test follows one post all the way: the
 * picker started for a result, the editor started with the picked image, the title and the submit.
 * It then checks the stored post and its file and finds it in the feed. A submit with no image
 * must show a toast and add no post.
 */
package com.telrator.idspace.add_post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ImageEditView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** J27 the new-post sheet, J28 an image post through the picker and the editor (ImageEditView). */
@RunWith(RobolectricTestRunner.class)
public class AddImageTest {
    @Before
    public void signIn() throws Exception {
        Jobs.backend();
        Jobs.signIn("alice");
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    @Test
    public void sheetTilesOpenTheirScreens() {
        // The fab opens the sheet, which the test takes back as the latest dialog.
        Index index = Publish.open(Index.class, null);
        index.findViewById(R.id.fab).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // tiles and screens are read in step by index, so tile i must start screens[i] and both
        // arrays must stay the same length and in the same order.
        int[] tiles = {R.id.addpost_img, R.id.addpost_doc, R.id.addpost_video, R.id.addpost_ec, R.id.addpost_link,
                R.id.addpost_emploie, R.id.addpost_text, R.id.addpost_caroussel, R.id.addpost_vibro_event};
        Class<?>[] screens = {AddImage.class, AddDoc.class, AddVideo.class, AddEc.class, AddLink.class, AddEmploie.class,
                AddText.class, AddCaroussel.class, com.telrator.idspace.add_post.post_plus.AddEvent.class};
        for (int i = 0; i < tiles.length; i++) {
            sheet.findViewById(tiles[i]).performClick();
            // Each click adds one started activity and getNextStartedActivity takes it off the
            // queue, which keeps the next check aligned with the next tile.
            assertEquals(screens[i].getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        }
        // The article tile is checked by the "type" extra it sets, not by the class it starts.
        sheet.findViewById(R.id.addpost_vibro_article).performClick();
        assertEquals("article", shadowOf(index).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void pickedImageIsEditedAndPosted() throws Exception {
        // The post count before submitting lets Publish.posted(before) pick out the post this test
        // adds.
        int before = Backend.start().all("posts").length();
        AddImage screen = Publish.open(AddImage.class, null);
        screen.findViewById(R.id.file_up_image).performClick();
        // The image button must start an ACTION_PICK request for a result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning RESULT_OK with an image URI is what makes the screen start ImageEditView with
        // that image.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Publish.image("pick.png")));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageEditView.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the intent the screen started, and tapping check confirms the
        // image.
        Publish.open(ImageEditView.class, edit).findViewById(R.id.check).performClick();
        ((android.widget.EditText) screen.findViewById(R.id.post_title)).setText("Sunset");
        screen.findViewById(R.id.sub_follow_btn).performClick();
        // A successful submit closes the screen.
        assertTrue(screen.isFinishing());
        JSONObject post = Publish.posted(before);
        assertEquals("img", post.getString("type"));
        assertEquals("Sunset", post.getString("title"));
        // The uploaded image must exist in the backend under the name stored in the post's "file"
        // field.
        assertNotNull(Backend.start().file(post.getString("file")));
        assertNotNull(Publish.inFeed(post.getString("key")));
    }

    @Test
    public void noImageSendsNothing() throws Exception {
        int before = Backend.start().all("posts").length();
        Publish.open(AddImage.class, null).findViewById(R.id.sub_follow_btn).performClick();
        assertEquals("Aucun Fichier", ShadowToast.getTextOfLatestToast());
        // Jobs.idle() runs pending work first, so a request sent late would still show up in the
        // count.
        Jobs.idle();
        assertEquals(before, Backend.start().all("posts").length());
    }
}
