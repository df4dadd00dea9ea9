/*
 * Drives the Index home screen and OpenPost against the backend with alice signed in. It covers
 * page switching and the top menu screens, one feed holder per post type, rows rebound to other
 * posts, the link browser, paging, offline retry and the media cache. It also covers likes, the
 * option sheet, saving a video, following from a repost header, event actions and the image
 * viewer. openIndex builds Index and waits for a populated feed. row finds a post by key, scrolls
 * to it and returns its holder. tap clicks and idles. started reads what the last tap launched.
 */
package com.telrator.idspace.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telrator.idspace.All;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.Adp_panel_actu;
import com.telrator.idspace.adp.viewholder.*;

import org.json.JSONArray;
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

/** J15-J18, J20, J22, J24, J25, J83: the home shell, the feed and what a user does on a post. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The backend returned by Jobs.backend(); tests read and seed its collections directly.
     */
    Backend backend;
    /**
     * Set by openIndex or by a test; adp() and row() read the feed through it.
     */
    Index index;

    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    Index openIndex() {
        index = Robolectric.buildActivity(Index.class).setup().get();
        // More than five items means the first page has been loaded, not just placeholder rows.
        Jobs.waitFor(() -> index.home.panel_actu != null && adp().list.size() > 5);
        return index;
    }

    Adp_panel_actu adp() {
        return (Adp_panel_actu) index.home.panel_actu.getAdapter();
    }

    /** Scrolls the feed to the post and gives its holder. */
    RecyclerView.ViewHolder row(String key) {
        RecyclerView feed = index.home.panel_actu;
        // Linear scan by key; a key absent from the loaded list runs past the end and throws.
        int i = 0;
        while (!adp().list.get(i).optString("key").equals(key)) i++;
        feed.scrollToPosition(i);
        // Five idle rounds let layout and posted binding work run after the scroll; the returned
        // holder can still be null if the row was not laid out.
        for (int k = 0; k < 5; k++) Jobs.idle();
        return feed.findViewHolderForAdapterPosition(i);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after the click so handlers and any dialog or started activity are in place before
        // the caller checks.
        Jobs.idle();
    }

    String started() {
        Intent next = shadowOf(index).getNextStartedActivity();
        // Explicit intents give the short class name with its leading dot, such as
        // ".menu_top.search". Implicit ones give their action, such as ACTION_DIAL, and null means
        // nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
    }

    @Test
    public void shellSwitchesPagesAndOpensTheTopScreens() {
        openIndex();
        ViewPager2 pages = index.findViewById(R.id.frameLayout);
        tap(index.getWindow().getDecorView(), R.id.m_market);
        // Bottom menu items map to pager pages: market 1, file 2, explore 3, home 0.
        assertEquals(1, pages.getCurrentItem());
        tap(index.getWindow().getDecorView(), R.id.m_file);
        assertEquals(2, pages.getCurrentItem());
        // On the file page, linearLayout2 is hidden.
        assertEquals(View.GONE, index.findViewById(R.id.linearLayout2).getVisibility());
        tap(index.getWindow().getDecorView(), R.id.m_explore);
        assertEquals(3, pages.getCurrentItem());
        tap(index.getWindow().getDecorView(), R.id.m_home);
        assertEquals(0, pages.getCurrentItem());
        Jobs.waitFor(() -> adp().list.size() > 5); // the feed made again shows its first page again
        // Earlier starts are cleared so each started() below reads only the activity from the tap
        // just before it.
        shadowOf(index).clearNextStartedActivities();
        tap(index.getWindow().getDecorView(), R.id.menu_btn_search);
        assertEquals(".menu_top.search", started());
        tap(index.getWindow().getDecorView(), R.id.menu_btn_notif);
        assertEquals(".menu_top.notification", started());
        tap(index.getWindow().getDecorView(), R.id.menu_btn_contact);
        assertEquals(".menu_top.contact", started());
        tap(index.getWindow().getDecorView(), R.id.menu_btn_account);
        assertEquals(".menu_top.account", started());
        tap(index.getWindow().getDecorView(), R.id.fab);
        // The fab opens a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The badge counts alice's unread notifications on the stand-in.
        TextView badge = index.findViewById(R.id.notif_label);
        Jobs.waitFor(() -> badge.getText().length() > 0);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void feedShowsEveryTypeWithItsHolder() {
        openIndex();
        String[][] types = {{"p_img", "ImageViewHolder"}, {"p_txt", "TextViewHolder"}, {"p_link", "LinkViewHolder"},
                {"p_vid", "WatchViewHolder"}, {"p_ec", "EcViewHolder"}, {"p_doc", "SimpleDocHolder$viewHolder"},
                {"p_job", "ImageViewHolder"}, {"p_car", "CarousselViewHolder"}, {"p_event", "EventViewHolder"},
                {"p_article", "EventViewHolder"}};
        for (String[] t : types) {
            RecyclerView.ViewHolder h = row(t[0]);
            // The regex strips everything up to the last dot. For example,
            // "...viewholder.SimpleDocHolder$viewHolder" becomes "SimpleDocHolder$viewHolder", so
            // nested holders keep their outer name.
            assertEquals(t[0], t[1], h.getClass().getName().replaceFirst(".*\\.", ""));
            TextView name = h.itemView.findViewById(R.id.post_head_title);
            // The expected header name follows the post's x_ipost to the account's "nom".
            String owner = backend.find("accounts", "ipost", backend.find("posts", "key", t[0]).optString("x_ipost")).optString("nom");
            // Some holders have no post_head_title; for those the name check is skipped.
            if (name != null) assertEquals(t[0], owner, name.getText().toString());
        }
        // The "djdjf" entry is bound as a StatutViewHolder.
        assertTrue(row("djdjf") instanceof StatutViewHolder);
    }

    @Test
    public void carouselRowBoundToAnotherPostShowsOnlyItsCells() throws Exception {
        openIndex();
        RecyclerView.ViewHolder h = row("p_car");
        int i = h.getAdapterPosition();
        // A copy made through toString, so editing it leaves the adapter's original object
        // untouched.
        JSONObject other = new JSONObject(adp().list.get(i).toString());
        JSONArray cells = new JSONArray(other.getString("content"));
        // Drops the cell at index 2 from the "content" JSON string; rebinding must then show only
        // the remaining cells, without leftover views.
        cells.remove(2);
        other.put("content", cells.toString());
        adp().list.set(i, other);
        // Rebinding the same holder directly reproduces RecyclerView reusing a row for a different
        // post.
        adp().onBindViewHolder(h, i);
        ViewGroup panel = h.itemView.findViewById(R.id.cars_panel);
        assertEquals(2, panel.getChildCount());
        assertEquals("Un", ((TextView) panel.getChildAt(0).findViewById(R.id.car_title)).getText().toString());
    }

    /** Rows reused for another post show that post's text, and no text or link card left from the one before. */
    @Test
    public void rowsReboundToAnotherPostShowThatPost() throws Exception {
        openIndex();
        String link = new JSONObject().put("url", "https://news.example/article").put("title", "Article").toString();
        Object[][] rows = {{"p_ec", "title", R.id.ec_post_title}, {"p_doc", "title", R.id.post_body_title}, {"p_vid", "commentaire", R.id.post_body_comment}};
        for (Object[] r : rows) {
            RecyclerView.ViewHolder h = row((String) r[0]);
            int i = h.getAdapterPosition();
            JSONObject post = adp().list.get(i);
            // Each holder is bound twice. The first bind has an empty text and a link_data card,
            // and the second has "Autre texte" and only the original post's fields. The second
            // bind must show the text and hide the card left by the first.
            for (JSONObject other : new JSONObject[]{new JSONObject(post.toString()).put((String) r[1], "").put("link_data", link), new JSONObject(post.toString()).put((String) r[1], "Autre texte")}) {
                adp().list.set(i, other);
                adp().onBindViewHolder(h, i);
            }
            TextView text = h.itemView.findViewById((int) r[2]);
            assertEquals(r[0] + " text", "Autre texte", text.getText().toString());
            assertEquals(r[0] + " text", View.VISIBLE, text.getVisibility());
            assertEquals(r[0] + " link", View.GONE, h.itemView.findViewById(R.id.link_frame).getVisibility());
        }
        // A video row bound to a tall coloured video, then to a wide one, gets the layout's wide black panel back.
        RecyclerView.ViewHolder vid = row("p_vid");
        int v = vid.getAdapterPosition();
        JSONObject wide = adp().list.get(v);
        // The first bind uses a tall 720x1280 size with a colour, so the second bind must restore
        // the 16:9 ratio, the black panel and empty backgrounds.
        adp().list.set(v, new JSONObject(wide.toString()).put("sizeof", new JSONObject().put("width", 720).put("height", 1280).put("color", "/dzFF0000").toString()));
        adp().onBindViewHolder(vid, v);
        adp().list.set(v, wide);
        adp().onBindViewHolder(vid, v);
        View panel = vid.itemView.findViewById(R.id.watch_panel);
        assertEquals("16:9", ((androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) panel.getLayoutParams()).dimensionRatio);
        assertEquals(android.graphics.Color.BLACK, ((android.graphics.drawable.ColorDrawable) panel.getBackground()).getColor());
        assertNull(vid.itemView.findViewById(R.id.cover).getBackground());
        assertNull(vid.itemView.findViewById(R.id.watch_exoplayer).getBackground());
        RecyclerView.ViewHolder event = row("p_event"); // an event without a colour after one with it
        int e = event.getAdapterPosition();
        // The event's "size" carries width and height but no colour, so no cover background may
        // remain.
        adp().list.set(e, new JSONObject(adp().list.get(e).toString()).put("size", new JSONObject().put("width", 400).put("height", 300)));
        adp().onBindViewHolder(event, e);
        assertNull(event.itemView.findViewById(R.id.frame_cover).getBackground());
        for (String key : new String[]{"p_img", "p_link"}) { // recycled, then bound to another post
            RecyclerView.ViewHolder h = row(key);
            int i = h.getAdapterPosition();
            adp().list.set(i, new JSONObject(adp().list.get(i).toString()).put("title", "Autre texte"));
            // onViewRecycled is called first, as RecyclerView does before reusing a row, and the
            // next bind must still set the title.
            adp().onViewRecycled(h);
            adp().onBindViewHolder(h, i);
            assertEquals(key, "Autre texte", ((TextView) h.itemView.findViewById(R.id.post_body_title)).getText().toString());
        }
        // The post screen shows a document with the full holder.
        OpenPost doc = Robolectric.buildActivity(OpenPost.class, new Intent().putExtra("key", "p_doc")).setup().get();
        RecyclerView one = doc.findViewById(R.id.recup_data);
        Jobs.waitFor(() -> one.findViewHolderForAdapterPosition(0) != null);
        // OpenPost uses the same adapter class for its single row, so the document holder is
        // checked there as well.
        Adp_panel_actu adp = (Adp_panel_actu) one.getAdapter();
        adp.list.set(0, new JSONObject(adp.list.get(0).toString()).put("title", "Autre texte"));
        adp.onBindViewHolder(one.findViewHolderForAdapterPosition(0), 0);
        assertEquals("Autre texte", ((TextView) one.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_body_title)).getText().toString());
    }

    @Test
    public void linkPostOpensItsLinkInTheAppBrowser() {
        openIndex();
        View post = row("p_link").itemView;
        // The link row's button is labelled "Visiter".
        assertEquals("Visiter", ((TextView) post.findViewById(R.id.link_text)).getText().toString());
        shadowOf(index).clearNextStartedActivities();
        tap(post, R.id.open_url);
        Intent next = shadowOf(index).getNextStartedActivity();
        // The captured intent is used to build Nav, whose WebView must load the post's URL.
        com.telrator.idspace.act.Nav nav = Robolectric.buildActivity(com.telrator.idspace.act.Nav.class, next).setup().get();
        assertEquals("https://news.example/article", shadowOf((android.webkit.WebView) nav.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void scrollingLoadsTheNextPageOfTwentyThenEndsOnAnEmptyPage() throws Exception {
        for (int i = 0; i < 15; i++) {
            // Fifteen extra text posts with low timestamps, p_more0 being the oldest, so paging is
            // needed to reach them.
            backend.all("posts").put(new JSONObject().put("key", "p_more" + i).put("type", "txt").put("x_ipost", "bob").put("timestamp", 1000 + i));
        }
        openIndex();
        // 21 means a first page of 20 posts plus one trailing row of type "laoding_bar".
        Jobs.waitFor(() -> adp().list.size() == 21);
        row(adp().list.get(20).optString("key"));
        // Binding row 20 fetches the next page; 28 with no trailing "laoding_bar" row means 20
        // plus 8 more posts.
        Jobs.waitFor(() -> adp().list.size() == 28 && !adp().list.get(27).optString("type").equals("laoding_bar"));
        row("p_more0");
        // Reaching p_more0 asks for another page, which comes back empty; the loading row is
        // removed and the size stays 28.
        Jobs.waitFor(() -> !adp().list.get(adp().list.size() - 1).optString("type").equals("laoding_bar"));
        assertEquals(28, adp().list.size());
    }

    /** The platform's part: the connectivity broadcast that All's NetworkChangeReceiver listens to. */
    static void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes the detailed state, type, subtype, availability and
        // state. Only the final state changes with up, between CONNECTED and DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        // Sends the platform broadcast, then idles so registered receivers run before the caller
        // continues.
        app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Jobs.idle();
    }

    @Test
    public void offlineFeedShowsRetryThatLoadsItOnceOnline() throws Exception {
        // The server is stopped and the network reported down before Index is built, so the very
        // first feed load fails.
        backend.stop();
        network(false);
        index = Robolectric.buildActivity(Index.class).setup().get();
        RecyclerView feed = index.home.panel_actu;
        // A failed load ends the list with an item carrying "error", whose holder shows
        // none_connection.
        Jobs.waitFor(() -> adp().list.get(adp().list.size() - 1).has("error") && feed.findViewHolderForAdapterPosition(adp().list.size() - 1) != null);
        RecyclerView.ViewHolder bar = feed.findViewHolderForAdapterPosition(adp().list.size() - 1);
        assertEquals(View.VISIBLE, bar.itemView.findViewById(R.id.none_connection).getVisibility());
        Backend.start();
        network(true);
        // The retry is tapped only after both the server and the network are back, and it must
        // load the feed.
        tap(bar.itemView, R.id.none_connection);
        Jobs.waitFor(() -> adp().list.size() > 5);
    }

    @Test
    public void indexStartClearsTheMediaCacheThatTheFeedFills() throws Exception {
        All app = app();
        File old = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "old.png");
        assertTrue(old.createNewFile());
        // A cache entry registered before Index starts maps a URL to a real file.
        app.getDb().setFile("https://media.example/media/old.png", old.getAbsolutePath());
        openIndex();
        // After Index starts, the entry's path reads as the string "null" and the file is deleted.
        assertEquals("null", app.getDb().getFile("https://media.example/media/old.png")[1]);
        assertTrue(!old.exists());
        row("p_img");
        // Binding p_img downloads sunset.png and records its local path in the same table.
        Jobs.waitFor(() -> new File(app.getDb().getFile("https://media.example/media/sunset.png")[1]).isFile());
    }

    static All app() {
        return (All) org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void openPostShowsThePostOrTheDeletedState() {
        OpenPost shown = Robolectric.buildActivity(OpenPost.class, new Intent().putExtra("key", "p_txt")).setup().get();
        RecyclerView list = shown.findViewById(R.id.recup_data);
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.panel).getVisibility());
        OpenPost gone = Robolectric.buildActivity(OpenPost.class, new Intent().putExtra("key", "p_none")).setup().get();
        Jobs.waitFor(() -> gone.findViewById(R.id.none_connection).getVisibility() == View.VISIBLE);
        // An unknown key shows none_connection with this message instead of a post.
        assertEquals("La page demander est désactiver ou Supprimer", ((TextView) gone.findViewById(R.id.repose)).getText().toString());
    }

    @Test
    public void likeTogglesTheCountAndReachesTheServer() {
        openIndex();
        View post = row("p_txt").itemView;
        TextView count = post.findViewById(R.id.post_bottom_like);
        // The count changes at the tap, before the server answers; the waits then check that the
        // like is stored and later removed.
        assertEquals("0", count.getText().toString());
        tap(post, R.id.ln_like);
        assertEquals("1", count.getText().toString());
        Jobs.waitFor(() -> backend.find("likes", "key", "p_txt") != null);
        tap(post, R.id.ln_like);
        assertEquals("0", count.getText().toString());
        Jobs.waitFor(() -> backend.find("likes", "key", "p_txt") == null);
    }

    @Test
    public void optionsSheetDeletesOwnPostAfterConfirmAndRepostsOthers() {
        openIndex();
        View image = row("p_img").itemView;
        // Waits for the image's cached file before saving it.
        Jobs.waitFor(() -> new File(app().getDb().getFile("https://media.example/media/sunset.png")[1]).isFile());
        tap(image, R.id.post_head_option);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.action_save_image);
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "idspace");
        // Saving writes one file into Pictures/idspace.
        assertEquals(1, saved.list().length);

        tap(row("p_img").itemView, R.id.post_head_option);
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet.getWindow().getDecorView(), R.id.option_delete);
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion happens only after the confirm dialog's positive button.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> backend.find("posts", "key", "p_img") == null);
        Jobs.waitFor(() -> index.getString(R.string.post_supprimer).equals(ShadowToast.getTextOfLatestToast()));

        tap(row("p_txt").itemView, R.id.post_head_option);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.action_repost);
        // A repost is a new post whose "orig" is the source key and whose x_ipost is the user who
        // reposted.
        Jobs.waitFor(() -> backend.find("posts", "orig", "p_txt") != null);
        assertEquals("alice", backend.find("posts", "orig", "p_txt").optString("x_ipost"));
        // Reopened so the feed includes the new repost.
        openIndex(); // the repost's header: who reposted and when, then the original's author
        View repost = row(backend.find("posts", "orig", "p_txt").optString("key")).itemView;
        assertEquals("Alice Martin", ((TextView) repost.findViewById(R.id.post_head_title)).getText().toString());
        assertEquals("À l'instant", ((TextView) repost.findViewById(R.id.post_head_title_date)).getText().toString());
        assertEquals("Bob Diallo", ((TextView) repost.findViewById(R.id.share_head_title)).getText().toString());
        tap(repost, R.id.post_head_option); // on one's own repost: delete, no edit
        View mine = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.option_delete).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.option_parent).getVisibility());
        // On one's own repost, delete and option_parent are offered but modify is not.
        assertEquals(View.GONE, mine.findViewById(R.id.option_modifie).getVisibility());

        tap(row("p_txt").itemView, R.id.post_head_option);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.action_clip_url);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) index.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Copying the link gives req.php with the post key as "r".
        assertEquals("https://space.telrator.com/req.php?r=p_txt", clip.getPrimaryClip().getItemAt(0).getText().toString());

        tap(row("p_job").itemView, R.id.post_head_option);
        shadowOf(index).clearNextStartedActivities();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.option_modifie);
        // Modifying a job post opens UpEmploie, not UpPost.
        assertEquals(".add_post.update.UpEmploie", started());
    }

    @Test
    public void saveVideoWritesTheFileWithItsCompletedNotification() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openIndex();
        tap(row("p_vid2").itemView, R.id.post_head_option);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.option_watch);
        NotificationManager nm = index.getSystemService(NotificationManager.class);
        // Notification 101 without FLAG_ONGOING_EVENT means the download has finished.
        Jobs.waitFor(() -> shadowOf(nm).getNotification(101) != null && (shadowOf(nm).getNotification(101).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        String text = shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Téléchargement terminé : Nos_tissus_"));
        // The saved file name is taken from the notification text after its prefix and looked up
        // in DCIM/Camera.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), text.replace("Téléchargement terminé : ", ""));
        assertArrayEquals(backend.file("media/show.mp4"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void followFromARepostHeaderReachesTheServer() throws Exception {
        // Removes the first follow record, which makes bob unfollowed at the start.
        backend.all("follows").remove(0); // alice no longer follows bob
        // A repost of p_txt by bobshop whose share fields name bob, so the header's follow button
        // targets bob.
        JSONObject repost = new JSONObject(backend.find("posts", "key", "p_txt").toString()).put("key", "p_rep").put("x_ipost", "bobshop")
                .put("share_type", "1").put("share_ipost", "bob").put("share_date", System.currentTimeMillis() / 1000).put("timestamp", System.currentTimeMillis() / 1000);
        backend.all("posts").put(repost);
        openIndex();
        View head = row("p_rep").itemView;
        android.widget.Button follow = head.findViewById(R.id.sub_follow_btn);
        follow.performClick();
        // After following, the button stays visible and reads d_connecter; the backend holds a
        // follow to bob.
        Jobs.waitFor(() -> follow.getVisibility() == View.VISIBLE && follow.getText().toString().equals(index.getString(R.string.d_connecter)));
        assertNotNull(backend.find("follows", "to", "bob"));
        follow.performClick();
        // A second tap unfollows: the label goes back to connecter and the record is removed.
        Jobs.waitFor(() -> follow.getText().toString().equals(index.getString(R.string.connecter)));
        assertNull(backend.find("follows", "to", "bob"));
    }

    @Test
    public void eventRowMarksInterestDialsAndOpensTheMap() {
        openIndex();
        View event = row("p_event").itemView;
        shadowOf(index).clearNextStartedActivities();
        tap(event, R.id.interact_btn);
        Jobs.waitFor(() -> backend.find("interacts", "key", "p_event") != null);
        // Marking interest stores an interact and opens the event's URL.
        assertEquals("https://bobshop.example/event", shadowOf(index).getNextStartedActivity().getDataString());
        tap(event, R.id.block_tel);
        // The phone block starts an ACTION_DIAL intent.
        assertEquals(Intent.ACTION_DIAL, started());
        tap(event, R.id.block_lieu);
        assertNotNull(started());
        tap(event, R.id.interact_btn);
        // A second tap on interact_btn removes the stored interest.
        Jobs.waitFor(() -> backend.find("interacts", "key", "p_event") == null);
    }

    @Test
    public void tappingAPostImageOpensTheViewerOnTheCachedFile() {
        All app = app();
        openIndex();
        View post = row("p_img").itemView;
        // The viewer is opened only once the image's cached file exists.
        Jobs.waitFor(() -> new File(app.getDb().getFile("https://media.example/media/sunset.png")[1]).isFile());
        shadowOf(index).clearNextStartedActivities();
        tap(post, R.id.img90);
        Intent viewer = shadowOf(index).getNextStartedActivity();
        assertEquals(PictureVisio.class.getName(), viewer.getComponent().getClassName());
        PictureVisio shown = Robolectric.buildActivity(PictureVisio.class, viewer).setup().get();
        assertTrue(!shown.isFinishing());
        // The viewer must stay open and show a drawable in photoView.
        assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.photoView)).getDrawable());
    }
}
