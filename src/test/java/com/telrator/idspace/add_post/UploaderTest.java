/*
 * Covers the background upload that starts when AddText sends: the progress row on the home
 * screen, the upload notification channel, and the failure cases. Those are a refused account, a
 * server that is stopped, and a send repeated once the server is back. signIn grants
 * POST_NOTIFICATIONS, keeps the shadow NotificationManager in notifications, prepares the backend
 * and records the post count in before.
 */
package com.telrator.idspace.add_post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;

/** J7 the background uploader (PostImg through All.postimg): progress in the statut row, notification, errors. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    int before;
    /**
     * Shadow of the app's NotificationManager; tests count and read posted notifications through
     * it.
     */
    ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        // Granted before any screen opens, so the notification checks don't depend on a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        Jobs.backend();
        Jobs.signIn("alice");
        before = Backend.start().all("posts").length();
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /**
     * Only starts the send; callers wait for the outcome themselves.
     */
    private void postText(String text) {
        AddText screen = Publish.open(AddText.class, null);
        Publish.type(screen, R.id.text, text);
        screen.findViewById(R.id.sub_follow_btn).performClick();
    }

    @Test
    public void progressReachesTheStatutRowThenHides() throws Exception {
        // Index is opened first so its index_progress row exists while the upload runs.
        Index index = Publish.open(Index.class, null);
        View row = index.findViewById(R.id.index_progress);
        TextView percent = row.findViewById(R.id.textbar);
        postText("Progression");
        Publish.posted(before);
        Jobs.waitFor(() -> percent.getText().toString().equals("100%") && row.getVisibility() == View.GONE);
        Jobs.waitFor(() -> "Post Publier".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("upload_channel") != null);
        // The channel exists, but a successful upload leaves no notification behind.
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void refusedUploadLeavesAnErrorNotification() throws Exception {
        // Changing the account's "timbre" field makes the server refuse the upload. The test
        // expects one error notification and no new post.
        Backend.start().find("accounts", "ipost", "alice").put("timbre", "revoked");
        postText("Refusé");
        Jobs.waitFor(() -> notifications.getAllNotifications().size() == 1
                && "Erreur lors de l'envoi".equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(before, Backend.start().all("posts").length());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // With the server down, the failure is shown as a toast and, unlike the refused case, no
        // notification is posted.
        Backend.start().stop();
        postText("Hors ligne");
        Jobs.waitFor(() -> "Erreur de publication".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void refusedConnectionIsRetriedWithTheSamePost() throws Exception {
        Backend.start().stop();
        postText("Plus tard");
        Jobs.waitFor(() -> "Erreur de publication".equals(ShadowToast.getTextOfLatestToast()));
        Backend.start();
        // Advances five seconds of main-looper time after the restart; the resent post must arrive
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Publish.posted(before).toString().contains("Plus tard"));
    }
}
