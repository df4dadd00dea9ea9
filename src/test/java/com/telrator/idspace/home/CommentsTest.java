/*
 * Exercises the comments sheet of the seeded post p_img. setUp opens OpenPost for that key, taps
 * the comment button on its only row, and keeps the dialog's decor view in sheet and its
 * comment_panel list in list. It then waits for the single existing comment to be bound. The tests
 * read comment rows and replies, send a text with a picked mention and delete it, and record and
 * send audio comments. Each step waits on the backend's "comments" collection or the list's item
 * count.
 */
package com.telrator.idspace.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.Jobs;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpCommentData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

/** J21: the comments sheet of a post, opened from its comment button. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    Backend backend;
    View sheet;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
        // The post key travels in the "key" extra.
        OpenPost post = Robolectric.buildActivity(OpenPost.class, new android.content.Intent().putExtra("key", "p_img")).setup().get();
        RecyclerView one = post.findViewById(R.id.recup_data);
        // The row must be bound before its bottom_comment button can be clicked.
        Jobs.waitFor(() -> one.findViewHolderForAdapterPosition(0) != null);
        one.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bottom_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sheet's views live in the dialog's window, not the activity, so every lookup goes
        // through this decor view.
        sheet = dialog.getWindow().getDecorView();
        list = sheet.findViewById(R.id.comment_panel);
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /**
     * Waits until row i is bound, then returns its view; a position beyond the list makes the wait
     * never succeed.
     */
    View comment(int i) {
        Jobs.waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Types as a keyboard does: one character at a time at the cursor. */
    static void type(EditText entry, String text) {
        entry.requestFocus();
        // With no cursor (selection -1), the insert position is moved to the end of the text
        // first.
        if (entry.getSelectionStart() < 0) entry.setSelection(entry.length());
        // Each character is inserted at the cursor, so TextWatchers fire once per character.
        // Typing "@Bo" into an empty field inserts '@' at 0, 'B' at 1 and 'o' at 2, and mention
        // handling sees each partial prefix.
        for (char c : text.toCharArray()) entry.getText().insert(entry.getSelectionStart(), String.valueOf(c));
    }

    @Test
    public void listsCommentsAndOpensReplies() {
        View first = comment(0);
        assertEquals("Superbe !", ((TextView) first.findViewById(R.id.post_comment_value)).getText().toString());
        TextView replies = first.findViewById(R.id.comment_reponse);
        // The replies link shows the answer count, here one.
        assertEquals("Reponse(1)", replies.getText().toString());
        replies.performClick();
        RecyclerView answers = first.findViewById(R.id.answer_panel);
        // Tapping the link loads the answers into the row's own answer_panel adapter.
        Jobs.waitFor(() -> answers.getAdapter() != null && answers.getAdapter().getItemCount() == 1);
    }

    @Test
    public void sendsATextWithAMentionPickedFromSuggestionsAndDeletesIt() throws Exception {
        EditText entry = sheet.findViewById(R.id.editTextTextMultiLine);
        type(entry, "@Bo");
        RecyclerView suggestions = sheet.findViewById(R.id.sugpanel);
        // The "@" prefix alone makes the suggestion panel visible.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.open_suges).getVisibility());
        Jobs.waitFor(() -> suggestions.getAdapter().getItemCount() > 0 && suggestions.findViewHolderForAdapterPosition(0) != null);
        // Picking a suggestion inserts the name and records the tag; "merci" is then typed at the
        // cursor after it.
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        type(entry, "merci");
        // The same type_send_aud button sends text here and drives recording in the audio test.
        sheet.findViewById(R.id.type_send_aud).performClick();
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The newest comment is the last element of the backend array.
        JSONObject sent = backend.all("comments").getJSONObject(backend.all("comments").length() - 1);
        assertTrue(sent.getString("value").contains("Bob Diallo"));
        assertEquals("bob", sent.getJSONArray("tag").getJSONObject(0).getString("ipost"));
        assertNotNull(backend.find("notifications", "type", "comment_mention"));

        // The comment just sent is at list position 0, and it is the one deleted.
        comment(0).findViewById(R.id.comment_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String key = sent.getString("key");
        // Both the backend record and the list row must be gone before the next send.
        Jobs.waitFor(() -> backend.find("comments", "key", key) == null && list.getAdapter().getItemCount() == 1);

        // The same name typed by hand, without picking a suggestion, must yield an empty tag
        // array.
        type(entry, "Bob Diallo encore");
        sheet.findViewById(R.id.type_send_aud).performClick();
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2);
        JSONObject plain = backend.all("comments").getJSONObject(backend.all("comments").length() - 1);
        assertEquals("a name typed again is no mention", 0, plain.getJSONArray("tag").length());
    }

    @Test
    public void recordsAndSendsAnAudioComment() throws Exception {
        View mic = sheet.findViewById(R.id.type_send_aud);
        // The first tap on the button with an empty entry opens recor_panel to start recording.
        mic.performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.recor_panel).getVisibility());
        // The microphone's part: the recorder writes its file; then the user stops the recording and sends it.
        Files.write(new File(sheet.getContext().getExternalFilesDir(null), "recording.m4a").toPath(), new byte[]{1, 2, 3, 4});
        // Stopping first and then tapping the button sends the finished recording.
        sheet.findViewById(R.id.type_stop_recor).performClick();
        mic.performClick();
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Audio comments are stored with type "1" and point at their post through "post".
        assertEquals("p_img", backend.find("comments", "type", "1").getString("post"));
        assertEquals("Commentaire Envoyé", ShadowToast.getTextOfLatestToast());
        // A second recording sent while it still runs goes with its own sound.
        mic.performClick();
        Files.write(new File(sheet.getContext().getExternalFilesDir(null), "recording.m4a").toPath(), new byte[]{5, 6, 7});
        // This tap comes while the second recording is still running; the upload must carry the
        // newly written bytes, not the first file's.
        mic.performClick();
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 3);
        JSONObject second = backend.all("comments").getJSONObject(backend.all("comments").length() - 1);
        // The stored value names the uploaded file, whose bytes must be exactly 5, 6, 7.
        assertArrayEquals(new byte[]{5, 6, 7}, backend.file(second.getString("value")));
        // Closing the sheet frees the players of the answer lists too.
        ExoPlayer answers = ((AdpCommentData) ((RecyclerView) comment(0).findViewById(R.id.answer_panel)).getAdapter()).exoPlayer;
        ShadowDialog.getLatestDialog().cancel();
        Jobs.idle();
        assertTrue(answers.isReleased());
    }
}
