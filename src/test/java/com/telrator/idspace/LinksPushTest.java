/*
 * Robolectric tests that drive the app from outside. They cover a view intent on a shared post
 * link, a send intent carrying a PDF, two kinds of push, a badge that rises when another account
 * likes a post, an image share through the FileProvider, and connectivity broadcasts. Each test
 * starts from a reseeded backend and a signed-in account, so the app's config is loaded before any
 * screen is built. Assertions read started intents, posted notifications and the app's fields
 * (ext_type, ext_uri, isconnect) rather than the screens' drawing.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.telrator.idspace.add_post.AddDoc;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.xhr.MySingleton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

/** J3 push, J4 live badge, J5 connectivity, J80 shared links, J81 shared media, J84 (no caller) image share. */
@RunWith(RobolectricTestRunner.class)
public class LinksPushTest {
    /**
     * Reseeded before every test by Jobs.backend(); its data file supplies the accounts, the post
     * keys (p_img, p_link) and the media files that the tests read back with file().
     */
    private Backend backend;
    private All app;

    /**
     * The backend must be up before signing in, because Jobs.signIn reads the account from it and
     * waits for the config answer.
     */
    @Before
    public void signIn() throws Exception {
        backend = Jobs.backend();
        app = Jobs.signIn("alice");
        // Granted up front so the push tests run with the notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Drains the main looper so answers still on their way land in this test rather than at the
     * start of the next one.
     */
    @After
    public void settle() {
        Jobs.settle();
    }

    /**
     * The link's r parameter is what ExtIntent must pass on: r=p_img has to reach OpenPost as the
     * "key" extra p_img.
     */
    @Test
    public void sharedPostLinkOpensThePost() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://space.telrator.com/req.php?r=p_img"));
        // setup() runs create, start and resume, so any activity ExtIntent starts in those
        // callbacks is already recorded when the next line reads it.
        ExtIntent ext = Robolectric.buildActivity(ExtIntent.class, view).setup().get();
        Intent next = shadowOf(ext).getNextStartedActivity();
        assertEquals(OpenPost.class.getName(), next.getComponent().getClassName());
        assertEquals("p_img", next.getStringExtra("key"));
    }

    /**
     * The bundled PDF is copied into the cache dir so that Uri.fromFile names a real file the app
     * can open.
     */
    @Test
    public void sharedPdfOpensTheDocumentPostScreen() throws Exception {
        File pdf = new File(app.getCacheDir(), "shared.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(backend.file("media/guide.pdf"));
        }
        // Built the way a share sheet delivers a file: ACTION_SEND, a PDF MIME type and the file
        // URI in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        Index index = Robolectric.buildActivity(Index.class, send).setup().get();
        // Index classifies the shared content while setup runs, so ext_type is already "pdf"
        // without any waiting.
        assertEquals("pdf", app.ext_type);
        // Index shows a dialog of post kinds. Tapping the document entry must start AddDoc, and
        // ext_uri must still hold the shared URI for AddDoc to read.
        ShadowDialog.getLatestDialog().findViewById(R.id.addpost_doc).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(AddDoc.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(pdf), app.ext_uri);
    }

    @Test
    public void commentPushShowsTheRichNotificationThatOpensThePost() {
        // The push data map. The "comment" type takes the rich path, which carries a post key and
        // a cover image URL, unlike the plain push below.
        Bundle data = new Bundle();
        data.putString("type", "comment");
        data.putString("key", "p_img");
        data.putString("title", "Bob Diallo");
        data.putString("msg", "a commenté votre publication");
        data.putString("cover", "https://media.example/media/sunset.png");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Calls the service's handler directly with a RemoteMessage built from the bundle, so the
        // FCM delivery path is not involved.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The rich notification is not expected at once, so the main looper is run until one is
        // posted.
        Jobs.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("perso_channel", shown.getChannelId());
        // getSavedIntent reads back the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(OpenPost.class.getName(), open.getComponent().getClassName());
        assertEquals("p_img", open.getStringExtra("key"));
        // The post opens with its comments sheet.
        Robolectric.buildActivity(OpenPost.class, open).setup();
        // The comments sheet is a dialog, so it is looked for through ShadowDialog. The poll is
        // needed because the sheet appears only after the screen's answers arrive.
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.comment_panel) != null);
    }

    @Test
    public void otherPushShowsThePlainNotification() {
        // A type other than "comment" takes the plain path: default channel, tap opens
        // MainActivity.
        Bundle data = new Bundle();
        data.putString("type", "connect_txt");
        data.putString("title", "Bob Diallo");
        data.putString("msg", "vous suit");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read by id 0 with no waiting, so the plain path must post synchronously inside
        // onMessageReceived, under id 0 and no tag.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("default_channel_id", shown.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newNotificationUpdatesTheBadgeOverTheSocket() throws Exception {
        // Index shows the unread count in notif_label. A like by another account on the signed-in
        // user's post p_link must raise it by exactly one while the screen stays open.
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        TextView badge = index.findViewById(R.id.notif_label);
        // Waiting for the first count matters: taken too early, "before" could be blank and the
        // parseInt below would fail.
        Jobs.waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().length() > 0);
        String before = badge.getText().toString();
        // The like is sent as the other account, using the serie, timbre and directive seeded for
        // it in the backend.
        JSONObject bob = backend.find("accounts", "ipost", "bob");
        Thread.sleep(1000); // the socket opens and sends its handshake
        // Both the key/session pair and the serie/timbre pair are filled from the same two seeded
        // fields; ckey names the post being liked.
        okhttp3.Request like = new okhttp3.Request.Builder().url("https://app.example/data/actu/api/set/setlike.php")
                .post(new FormBody.Builder().add("key", bob.getString("serie")).add("session", bob.getString("timbre"))
                        .add("serie", bob.getString("serie")).add("timbre", bob.getString("timbre"))
                        .add("directive", bob.getString("directive")).add("ckey", "p_link").build()).build();
        // Executed synchronously on the test thread, so the like is recorded before the wait
        // begins. close() releases the response body.
        new OkHttpClient().newCall(like).execute().close();
        Jobs.waitFor(() -> !badge.getText().toString().equals(before));
        // For example, a badge reading 3 must read 4 after one like.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), badge.getText().toString());
    }

    @Test
    public void localImageIsSharedThroughTheFileProvider() throws Exception {
        // The image is written to the app-specific external Downloads dir, a path the FileProvider
        // has to turn into a content URI.
        File image = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(backend.file("media/sunset.png"));
        }
        // OpenPost serves only as the Activity that ShareImage starts the chooser from.
        OpenPost screen = Robolectric.buildActivity(OpenPost.class, new Intent().putExtra("key", "p_img")).setup().get();
        LinkUtils.ShareImage(screen, image.getAbsolutePath());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // ShareImage wraps its send intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's provider authority, not a file URI.
        // openInputStream then shows the provider resolves it back to the file.
        assertEquals("com.telrator.idspace.provider", shared.getAuthority());
        assertNotNull(app.getContentResolver().openInputStream(shared));
    }

    @Test
    public void connectivityBroadcastKeepsIsconnectAndRequeuesFailedRequests() {
        // A disconnected broadcast must set isconnect to 1; a connected one must set it to 0 and
        // re-send requests queued as failed.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        AtomicReference<String> answer = new AtomicReference<>();
        // The success listener stores the response string, so a non-null answer proves the queued
        // request was sent again and answered. Errors are ignored, so a request that never
        // succeeds ends in the waitFor timeout.
        StringRequest failed = new StringRequest(Request.Method.GET, "https://clients3.google.com/generate_204", answer::set, error -> {});
        // Only queued here, not sent; nothing but the reconnect broadcast should send it.
        MySingleton.getInstance(app).addFailedRequest(failed);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One idle pass delivers the broadcast to the receiver on the main looper before isconnect
        // is read.
        Jobs.idle();
        assertEquals(1, app.isconnect);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The re-sent request needs a real network answer, so this polls instead of idling once.
        Jobs.waitFor(() -> answer.get() != null);
        assertEquals(0, app.isconnect);
    }
}
