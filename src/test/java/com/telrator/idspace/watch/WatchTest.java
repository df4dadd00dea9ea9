/*
 * Exercises the video feed on Index's m_file tab, view counting, the page_watch channel screen and
 * watch_playlist. Playback is checked only through the media items each player is built on. setUp
 * signs alice in and keeps the intent MainActivity starts, so index() and channel() can build new
 * screens. feed() walks from Index's file fragment through the AdpWatch pager to the actu tab's
 * row list. channel() and channelTabsKeepTheirOwnPagesOnce build page_watch inside
 * synchronized(backend), so the page's first replies are held back until tab 0's list exists.
 * tabs() reaches the AdpPageWatch pager, whose all, repost and musique tabs are checked.
 */
package com.telrator.idspace.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpPageWatch;
import com.telrator.idspace.adp.AdpWatch;
import com.telrator.idspace.adp.AdpWatchActu;
import com.telrator.idspace.page.page_watch;
import com.telrator.idspace.post.watch_playlist;

import java.io.File;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * J53 video feed, J19 view count, J54 channel page, J55 playlist. The stand-in serves no video
 * bytes and nothing decodes here: the checks stop at the media item the player is built on.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Started in setUp; tests read and add to its posts, likes and views collections.
     */
    Backend backend;
    /**
     * The Index intent that MainActivity starts for alice; index() reuses it to build a new Index
     * whenever one is needed.
     */
    Intent launched;

    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
        launched = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /** Index as the launcher opens it for the signed-in account. */
    private Index index() {
        return Robolectric.buildActivity(Index.class, launched).setup().get();
    }

    /** Index tab 2: the general feed once its first row is on screen. */
    private RecyclerView feed(Index index) {
        // m_file switches Index to its video tab; the fragment view, the player_page pager and the
        // actu tab's first row are then awaited in turn.
        index.findViewById(R.id.m_file).performClick();
        Jobs.waitFor(() -> index.file.getView() != null);
        AdpWatch tabs = (AdpWatch) ((ViewPager2) index.file.getView().findViewById(R.id.player_page)).getAdapter();
        Jobs.waitFor(() -> tabs.actu.getView() != null && rows(tabs.actu.getView()).getChildCount() > 0);
        return rows(tabs.actu.getView());
    }

    private static RecyclerView rows(View screen) {
        return screen.findViewById(R.id.actuview);
    }

    private static String media(View row) {
        // Reads the URI of the current item the row's player is built on; nothing has to play for
        // this.
        Player player = ((PlayerView) row.findViewById(R.id.watch_exoplayer)).getPlayer();
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The channel page as the feed opens it; the stand-in answers once tab 0 is on screen, as over a real network. */
    private page_watch channel(String ipost) {
        // ipost names the channel whose page opens.
        Intent open = new Intent().setClassName("com.telrator.idspace", page_watch.class.getName()).putExtra("ipost", ipost);
        // The lock is released on return, after the all tab's RecyclerView exists.
        synchronized (backend) {
            page_watch page = Robolectric.buildActivity(page_watch.class, open).setup().get();
            Jobs.waitFor(() -> tabs(page).all.getRecyclerView() != null);
            return page;
        }
    }

    private static AdpPageWatch tabs(page_watch page) {
        return (AdpPageWatch) ((ViewPager2) page.findViewById(R.id.post_page)).getAdapter();
    }

    @Test
    public void feedPlaysTheVideosAndOpensTheChannel() throws Exception {
        Index index = index();
        RecyclerView rv = feed(index);
        // Two videos: bob's shop video first, then alice's walk.mp4.
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bob Boutique", ((TextView) first.findViewById(R.id.post_head_title)).getText().toString());
        assertEquals("https://media.example/media/show.mp4", media(first));
        Player player = ((PlayerView) first.findViewById(R.id.watch_exoplayer)).getPlayer();
        assertTrue(player.getPlayWhenReady());
        // The first row plays once bound. Binding row 1 into a detached holder must not take
        // playback away from it, and tapping watch_panel then pauses and shows watch_read_btn.
        rv.getAdapter().bindViewHolder(rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(1)), 1); // the next row, made ready
        assertTrue(player.getPlayWhenReady());
        first.findViewById(R.id.watch_panel).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, first.findViewById(R.id.watch_read_btn).getVisibility());

        // A like shows a count of 1 at once and is then stored on the backend under key p_vid2.
        first.findViewById(R.id.watch_btn_like).performClick();
        assertEquals("1", ((TextView) first.findViewById(R.id.watch_like)).getText().toString());
        Jobs.waitFor(() -> backend.find("likes", "key", "p_vid2") != null);

        rv.scrollToPosition(1);
        Jobs.waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        View second = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Alice Martin", ((TextView) second.findViewById(R.id.post_head_title)).getText().toString());
        // The player taken from row 0 holds walk.mp4 at index 1, so that one player carries the
        // feed's next item.
        assertEquals("https://media.example/media/walk.mp4", player.getMediaItemAt(1).localConfiguration.uri.toString());

        ((TabLayout) index.file.getView().findViewById(R.id.tabLayout)).getTabAt(1).select(); // followed channels only
        AdpWatch feeds = (AdpWatch) ((ViewPager2) index.file.getView().findViewById(R.id.player_page)).getAdapter();
        // The followed tab's list ends with a single post, p_vid2.
        Jobs.waitFor(() -> feeds.follow.adp != null && feeds.follow.adp.getItemCount() == 1);
        assertEquals("p_vid2", feeds.follow.adp.list.get(0).getString("key"));

        // Tapping the post's title opens page_watch for channel bobshop.
        first.findViewById(R.id.post_head_title).performClick();
        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(page_watch.class.getName(), open.getComponent().getClassName());
        assertEquals("bobshop", open.getStringExtra("ipost"));
    }

    @Test
    public void aViewIsCountedOncePerVideo() throws Exception {
        AdpWatchActu adp = (AdpWatchActu) feed(index()).getAdapter();
        // setXhrView is called directly, twice with one key; the first call must reach the
        // backend's views collection.
        adp.xhr_view.setXhrView("p_vid2");
        Jobs.waitFor(() -> backend.find("views", "key", "p_vid2") != null);
        backend.all("views").remove(0); // a second send would store it again
        adp.xhr_view.setXhrView("p_vid2");
        // A one-second idle loop gives a second send time to land; an empty views list shows that
        // the adapter skipped it.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) Jobs.idle();
        assertEquals(0, backend.all("views").length());
    }

    @Test
    public void channelShowsItsVideosInTheTabAskedFor() {
        page_watch page = channel("bobshop");
        AdpPageWatch tabs = tabs(page);
        // In this data, bobshop has one video, no reposts and one music post.
        Jobs.waitFor(() -> tabs.all.getRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals("Bob Boutique", ((TextView) page.findViewById(R.id.account_nom)).getText().toString());
        // Loading the channel also writes its profile JSON under the app's external files dir.
        assertTrue(new File(page.getExternalFilesDir(null), "idspace/dataobjets/profils/bobshop.json").exists());
        TabLayout menu = page.findViewById(R.id.tabLayout);
        menu.getTabAt(1).select(); // reposts: none, the list ends empty
        // progressBar8 hides when the repost load ends; with an empty list, notdata is shown.
        Jobs.waitFor(() -> page.findViewById(R.id.progressBar8).getVisibility() == View.GONE);
        assertEquals(0, tabs.repost.getRecyclerView().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tabs.repost.getView().findViewById(R.id.notdata).getVisibility());
        menu.getTabAt(2).select(); // music
        Jobs.waitFor(() -> tabs.musique.getRecyclerView() != null && tabs.musique.getRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals(1, tabs.all.getRecyclerView().getAdapter().getItemCount()); // the first page came once
        menu.getTabAt(3).select();
        Jobs.idle();
        menu.getTabAt(0).select(); // the videos tab, made again, keeps its videos
        Jobs.waitFor(() -> tabs.all.getRecyclerView().isShown());
        assertEquals(1, tabs.all.getRecyclerView().getAdapter().getItemCount());
    }

    /** Each tab's pages go to that tab, once, wherever the user is when they land; a refresh starts the lists again. */
    @Test
    public void channelTabsKeepTheirOwnPagesOnce() throws Exception {
        for (int i = 0; i < 12; i++) { // 13 videos: tab 0 takes two pages; one is a repost
            // Each copy of p_vid2 gets a new key and ismusic 0, and only p_w0 gets share_type 1,
            // making it the repost. With p_vid2 this gives 13 videos, of which tab 0's first page
            // holds 12.
            backend.all("posts").put(new JSONObject(backend.find("posts", "key", "p_vid2").toString()).put("key", "p_w" + i).put("ismusic", "0").put("share_type", i == 0 ? "1" : "0"));
        }
        Intent open = new Intent().setClassName("com.telrator.idspace", page_watch.class.getName()).putExtra("ipost", "bobshop");
        page_watch page;
        TabLayout menu;
        synchronized (backend) {
            page = Robolectric.buildActivity(page_watch.class, open).setup().get();
            Jobs.waitFor(() -> tabs(page).all.getRecyclerView() != null);
            menu = page.findViewById(R.id.tabLayout);
            // Tab 2 is selected before the lock is released, so tab 0's first page arrives while
            // another tab is on screen.
            menu.getTabAt(2).select(); // tab 0's first page is still on its way
        }
        AdpPageWatch tabs = tabs(page);
        // Tab 0 receives its 12 videos and the music tab its single post, each in its own list.
        Jobs.waitFor(() -> tabs.all.getRecyclerView().getAdapter().getItemCount() == 12);
        Jobs.waitFor(() -> tabs.musique.getRecyclerView() != null && tabs.musique.getRecyclerView().getAdapter().getItemCount() == 1);
        menu.getTabAt(1).select();
        page.loadMoreData(); // as the page change's 1px scroll does
        Jobs.waitFor(() -> page.findViewById(R.id.progressBar8).getVisibility() == View.GONE && tabs.repost.getRecyclerView().getAdapter().getItemCount() > 0);
        for (int k = 0; k < 20; k++) Jobs.idle();
        // After twenty more idle passes the repost list still holds one item, so that page was not
        // added twice.
        assertEquals(1, tabs.repost.getRecyclerView().getAdapter().getItemCount());
        menu.getTabAt(3).select();
        page.loadMoreData(); // the promotions tab asks for nothing
        menu.getTabAt(0).select();
        page.loadMoreData();
        // Back on tab 0, loadMoreData brings in the 13th video.
        Jobs.waitFor(() -> tabs.all.getRecyclerView().getAdapter().getItemCount() == 13);
        page.findViewById(R.id.post_head_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refresh).performClick();
        // refresh in the options dialog starts the lists over, so tab 0 drops back to its first
        // page of 12.
        Jobs.waitFor(() -> tabs.all.getRecyclerView().getAdapter().getItemCount() == 12);
    }

    @Test
    public void playlistPlaysTheVideoTappedInTheChannel() throws Exception {
        // Adds p_vid3, a copy of p_vid under bobshop, so the channel lists more than one row and
        // child 1 can be tapped.
        backend.all("posts").put(new JSONObject(backend.find("posts", "key", "p_vid").toString()).put("key", "p_vid3").put("x_ipost", "bobshop"));
        page_watch page = channel("bobshop");
        Jobs.waitFor(() -> tabs(page).all.getRecyclerView().getChildCount() > 1);
        TabLayout menu = page.findViewById(R.id.tabLayout);
        menu.getTabAt(2).select(); // the other tabs come on screen and go again
        Jobs.waitFor(() -> tabs(page).musique.getRecyclerView() != null);
        menu.getTabAt(0).select();
        Jobs.waitFor(() -> tabs(page).all.getRecyclerView().isShown() && tabs(page).all.getRecyclerView().getChildCount() > 1);
        // Tapping child 1 opens watch_playlist; row 1 there carries the player with walk.mp4, the
        // video that was tapped.
        tabs(page).all.getRecyclerView().getChildAt(1).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(watch_playlist.class.getName(), play.getComponent().getClassName());
        watch_playlist list = Robolectric.buildActivity(watch_playlist.class, play).setup().get();
        RecyclerView rows = rows(list.getWindow().getDecorView());
        Jobs.waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        View row = rows.findViewHolderForAdapterPosition(1).itemView; // the video tapped, with the player on it
        assertEquals("https://media.example/media/walk.mp4", media(row));
        row.findViewById(R.id.watch_panel).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.watch_read_btn).getVisibility());
    }

    @Test
    public void channelWithoutNetworkSaysSo() throws Exception {
        // With the backend stopped before the page is built, notconnecterror shows and from_page
        // stays gone.
        backend.stop();
        page_watch page = channel("bobshop");
        Jobs.waitFor(() -> page.findViewById(R.id.notconnecterror).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.from_page).getVisibility()); // no profile to show
    }
}
