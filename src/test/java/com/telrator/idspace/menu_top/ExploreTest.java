/*
 * Robolectric tests of the top-menu screens reached from Index: explore, search, notifications,
 * contacts and a user page. Each screen is opened by a click in Index, then built from the intent
 * Index started. Setup happens per test: home starts the backend, signs in and builds Index
 * through MainActivity. The After method settles jobs and stops the backend, so tests that stop it
 * themselves start a new one before ending. Views are found by their visible text, next skips
 * started intents that are neither explicit nor ACTION_VIEW, and as posts to the backend's HTTP
 * API to act as another account.
 */
package com.telrator.idspace.menu_top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.page.page;
import com.telrator.idspace.page.page_ec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.Backend;

/** J56–J60: explore, search, notifications, contacts and user pages, driven from Index as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    /**
     * Assigned in each test, through home or directly; tests that stop it reassign it before
     * ending, since the After step calls stop on it.
     */
    Backend backend;

    @After
    public void stop() throws Exception {
        Jobs.settle();
        backend.stop();
    }

    /** Signs in, lets MainActivity prepare the app folders and route, and shows Index. */
    Index home(String ipost) throws Exception {
        backend = Jobs.backend();
        Jobs.signIn(ipost);
        return index();
    }

    static Index index() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(Index.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Goes through next rather than the raw shadow so that permission-request starts are
        // skipped; a null means nothing navigable was started.
        Intent next = next(from);
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The visible view holding exactly this text. */
    static View find(View v, String text) {
        // Checks the view itself first, then its children depth-first, returning the first
        // TextView whose whole text matches. A view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The loop condition also tests for ViewGroup, so for a leaf view the loop body never
        // runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The row of the list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only the attached children of the list are searched, so a row outside the current layout
        // yields null.
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** The next activity started, past the permission requests Index makes. */
    static Intent next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null && !Intent.ACTION_VIEW.equals(next.getAction())) next = shadowOf(from).getNextStartedActivity();
        return next;
    }

    /** Waits for the text, then taps it (its row, in a list). */
    static void tap(View root, String text) {
        Jobs.waitFor(() -> find(root, text) != null);
        (root instanceof RecyclerView ? row((RecyclerView) root, text) : find(root, text)).performClick();
    }

    static int rows(RecyclerView list) {
        // A list with no adapter yet counts as zero rows instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Another account acting through the backend's HTTP API with its session fields. */
    static void as(String serie, String timbre, String url, String form) throws Exception {
        // The body is the session fields followed by the form, e.g.
        // serie=S-bob&timbre=T-bob&ckey=p_link. Values are joined as given, with no URL encoding.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("serie=" + serie + "&timbre=" + timbre + "&" + form).getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 answer fails the test before the app is checked.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void exploreCategoryListsPagesAndFollows() throws Exception {
        Index index = home("bob");
        index.findViewById(R.id.m_explore).performClick();
        // The explore fragment's view exists only after the click is handled, so the list is
        // looked up only then.
        Jobs.waitFor(() -> index.explore.getView() != null);
        View tab = index.explore.getView();
        RecyclerView list = tab.findViewById(R.id.list_page);
        // The default category is expected to list three pages.
        Jobs.waitFor(() -> rows(list) == 3 && find(list, "Alice Martin") != null);
        find(list, "Alice Martin").performClick();
        assertEquals("alice", open(index, page.class).getIntent().getStringExtra("ipost"));
        // Picking the shops category reloads the same list, down to one shop.
        tap(tab, "Boutiques");
        Jobs.waitFor(() -> rows(list) == 1 && find(list, "Bob Boutique") != null);
        // The button text flips from Connecter to Déconnecter once the follow is stored, and the
        // backend is checked afterwards.
        find(list, "Connecter").performClick();
        Jobs.waitFor(() -> find(list, "Déconnecter") != null);
        assertTrue(follows("bob", "bobshop"));
        find(list, "Bob Boutique").performClick();
        assertEquals("bobshop", open(index, page_ec.class).getIntent().getStringExtra("ipost"));
    }

    boolean follows(String from, String to) {
        // Scans every follow and requires both from and to to match, so a follow to the same
        // target from another account does not count.
        for (int i = 0; i < backend.all("follows").length(); i++) {
            if (backend.all("follows").optJSONObject(i).optString("from").equals(from) && backend.all("follows").optJSONObject(i).optString("to").equals(to)) return true;
        }
        return false;
    }

    @Test
    public void searchFindsPostsAndPagesAndNothingForAnUnknownWord() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_search).performClick();
        search screen = open(index, search.class);
        TextView entry = screen.findViewById(R.id.editTextTextMultiLine);
        RecyclerView list = screen.findViewById(R.id.notfi_panel);
        View menu = screen.findViewById(R.id.list_menu_btn);
        screen.findViewById(R.id.search_btn).performClick();
        // A blank query never sets an adapter, so getAdapter is null rather than empty.
        assertNull("a blank query sends nothing", list.getAdapter());

        entry.setText("soleil");
        screen.findViewById(R.id.search_btn).performClick();
        Jobs.waitFor(() -> rows(list) == 1);
        Jobs.waitFor(() -> find(list, "Coucher de soleil") != null);

        // With the shops category picked, the next search returns only the shop row.
        tap(menu, "Boutiques");
        entry.setText("Bob");
        screen.findViewById(R.id.search_btn).performClick();
        Jobs.waitFor(() -> find(list, "Bob Boutique") != null);
        assertEquals("shops only", 1, rows(list));

        entry.setText("zzzz");
        screen.findViewById(R.id.search_btn).performClick();
        // No match shows none_data and leaves the list empty.
        Jobs.waitFor(() -> screen.findViewById(R.id.none_data).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list));
    }

    @Test
    public void categoryPickedBeforeTypingIsTheOneSearched() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_search).performClick();
        search screen = open(index, search.class);
        RecyclerView list = screen.findViewById(R.id.notfi_panel);
        // The category is picked before any text is typed, and the search sent afterwards must
        // still be limited to it.
        tap(screen.findViewById(R.id.list_menu_btn), "Boutiques");
        ((TextView) screen.findViewById(R.id.editTextTextMultiLine)).setText("Bob");
        screen.findViewById(R.id.search_btn).performClick();
        Jobs.waitFor(() -> find(list, "Bob Boutique") != null);
        assertEquals(1, rows(list));
    }

    @Test
    public void searchWithoutServerShowsTheRetryView() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_search).performClick();
        search screen = open(index, search.class);
        // The backend stops after the screen opened, so only the search request fails.
        backend.stop();
        ((TextView) screen.findViewById(R.id.editTextTextMultiLine)).setText("soleil");
        screen.findViewById(R.id.search_btn).performClick();
        Jobs.waitFor(() -> screen.findViewById(R.id.none_connection).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(screen.findViewById(R.id.notfi_panel)));
        assertEquals("the search can be sent again", View.VISIBLE, screen.findViewById(R.id.search_btn).getVisibility());
        // A new backend is started so the After step has one to stop.
        backend = Jobs.backend();
    }

    @Test
    public void likeAndCommentByAnotherAccountShowAsNotificationsThatOpenThePost() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
        // Another account likes one post and comments on another before Index is built; the badge
        // is then expected to read 3.
        as("S-bob", "T-bob", "https://space.app.example/data/actu/api/set/setlike.php", "ckey=p_link");
        as("S-bob", "T-bob", "https://app.example/data/actu/api/set/set_cmt.php", "ckey=p_img&cmt=Superbe");
        // Index is built only after those actions, so its notification fetch includes them.
        Index index = index();
        TextView badge = index.findViewById(R.id.notif_label);
        Jobs.waitFor(() -> badge.getText().toString().equals("3"));

        index.findViewById(R.id.menu_btn_notif).performClick();
        notification screen = open(index, notification.class);
        RecyclerView list = screen.findViewById(R.id.notfi_panel);
        Jobs.waitFor(() -> rows(list) == 3);
        // Opening the notifications screen hides the badge.
        Jobs.waitFor(() -> badge.getVisibility() == View.GONE);

        tap(list, "Bob Diallo a commenté votre publication");
        // peek leaves the intent queued for open below. It carries the post key, the action
        // comment and, as pointer, the key of the new comment in the backend.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertEquals("p_img", next.getStringExtra("key"));
        assertEquals("comment", next.getStringExtra("action"));
        assertEquals(backend.find("comments", "value", "Superbe").getString("key"), next.getStringExtra("pointer"));
        OpenPost post = open(screen, OpenPost.class);
        Jobs.waitFor(() -> find(post.findViewById(R.id.recup_data), "Coucher de soleil") != null);
        // For a comment notification, OpenPost also shows a dialog that holds the comment panel.
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.comment_panel) != null);

        // The notifications list is still attached, so its like row can be tapped directly; it
        // opens the liked post.
        row(list, "Bob Diallo aime votre publication").performClick();
        assertEquals("p_link", next(screen).getStringExtra("key"));
    }

    @Test
    public void noNotificationShowsTheEmptyView() throws Exception {
        Index index = home("bob");
        index.findViewById(R.id.menu_btn_notif).performClick();
        notification screen = open(index, notification.class);
        // With no notifications, the empty view shows and the list is gone.
        Jobs.waitFor(() -> screen.findViewById(R.id.none_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.notfi_panel).getVisibility());
    }

    @Test
    public void contactsListFollowedAccountsAndTheFilterNarrowsIt() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_contact).performClick();
        contact screen = open(index, contact.class);
        RecyclerView list = screen.findViewById(R.id.contact_panel);
        Jobs.waitFor(() -> find(list, "Bob Diallo") != null && find(list, "Bob Boutique") != null);
        assertEquals("2 Connexions", ((TextView) screen.findViewById(R.id.contact_size)).getText().toString());

        ((TextView) screen.findViewById(R.id.search)).getEditableText().append("bout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Jobs.waitFor(() -> rows(list) == 1);
        Jobs.waitFor(() -> find(list, "Bob Boutique") != null && find(list, "Bob Diallo") == null);
    }

    @Test
    public void contactsShowTheCachedListWhenTheServerIsDown() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_contact).performClick();
        contact first = open(index, contact.class);
        Jobs.waitFor(() -> find(first.findViewById(R.id.contact_panel), "Bob Diallo") != null);
        // The backend stops after the first screen has loaded the contacts; the second screen
        // shows a refresh-failed toast and still lists them.
        backend.stop();
        index.findViewById(R.id.menu_btn_contact).performClick();
        contact again = open(index, contact.class);
        Jobs.waitFor(() -> "actualisation impossible".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Jobs.waitFor(() -> find(again.findViewById(R.id.contact_panel), "Bob Diallo") != null);
        backend = Jobs.backend();
    }

    /** The view of one tab of the user page's pager. */
    static View tabPage(page screen, int position) {
        // The pager's first child is cast to RecyclerView; the result is null while that tab has
        // not been bound.
        RecyclerView.ViewHolder holder = ((RecyclerView) ((ViewGroup) screen.findViewById(R.id.post_page)).getChildAt(0)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void userPageShowsProfileTabsAndFollows() throws Exception {
        Index index = home("alice");
        index.findViewById(R.id.menu_btn_contact).performClick();
        contact contacts = open(index, contact.class);
        tap(contacts.findViewById(R.id.contact_panel), "Bob Diallo");
        Intent toPage = next(contacts);
        assertEquals(page.class.getName(), toPage.getComponent().getClassName());
        // Only onCreate runs at first, so the test can let the first page answer before continuing
        // the lifecycle.
        ActivityController<page> opening = Robolectric.buildActivity(page.class, toPage).create();
        page screen = opening.get();
        Jobs.waitFor(() -> screen.cursor > 0); // the first page answered before tab 0's list exists
        // The rest of the lifecycle creates the tabs, which must still show the posts that were
        // already loaded.
        opening.start().postCreate(null).resume().visible();
        View root = screen.findViewById(R.id.main);
        Jobs.waitFor(() -> find(root, "Bonjour à tous, nouvelle collection demain !") != null);
        assertNotNull(find(root, "Sac en cuir"));

        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        Jobs.waitFor(() -> tabPage(screen, 1) != null && find(tabPage(screen, 1), "Sac en cuir") != null);
        // Tab 1 lists products only, so the text post of tab 0 is absent there.
        assertNull(find(tabPage(screen, 1), "Bonjour à tous, nouvelle collection demain !"));
        // A refresh from the option sheet shows tab 0's first page again, once.
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(0).view.performClick();
        Jobs.waitFor(() -> tabPage(screen, 0) != null);
        RecyclerView posts = tabPage(screen, 0).findViewById(R.id.page_post_rc);
        // The count before the refresh; an equal count afterwards means the first page replaced
        // the rows rather than being appended.
        int shown = posts.getAdapter().getItemCount();
        screen.findViewById(R.id.post_head_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refresh).performClick();
        Jobs.waitFor(() -> screen.cursor > 0);
        assertEquals(shown, posts.getAdapter().getItemCount());

        assertEquals("bob@example.com", ((TextView) screen.findViewById(R.id.page_ln_email_value)).getText().toString());
        screen.findViewById(R.id.page_ln_email).performClick();
        // The email row starts a mailto view intent built from the shown address.
        Intent mail = next(screen);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:bob@example.com", mail.getDataString());

        // Follow, then unfollow, on the user page; the backend must end with no follow from the
        // signed-in account to this page.
        tap(root, "Connecter");
        Jobs.waitFor(() -> find(root, "Déconnecter") != null);
        tap(root, "Déconnecter");
        Jobs.waitFor(() -> find(root, "Connecter") != null);
        assertFalse(follows("alice", "bob"));
    }
}
