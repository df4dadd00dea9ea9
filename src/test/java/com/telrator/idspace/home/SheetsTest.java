/*
 * Robolectric tests that open the option sheet of a contact row and of a profile page, then check
 * the sheet's entries. The report entry must start Nav with a report URL, the share entry must
 * wrap a plain-text send intent, and the unfollow entry must remove the follow from the test
 * backend. Each test gets its backend and signed-in account in setUp, and Jobs.settle runs after
 * it.
 */
package com.telrator.idspace.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.Jobs;
import com.telrator.idspace.R;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.menu_top.contact;
import com.telrator.idspace.page.page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** J22/J23: the contact sheet of the contact list and the page sheet of a profile; their report opens act/Nav. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /**
     * Handle on the test backend, read to decide row order and to confirm the follow is gone after
     * the unfollow entry.
     */
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /** Taps the entry of the latest bottom sheet and returns the browser the app opened, on the url it asked for. */
    static String reportedUrl(Activity from) {
        // Needs an option sheet showing, since getLatestDialog is the most recently created
        // dialog. Nav is then built from the same intent so its WebView really loads, and the URL
        // Nav loaded is returned rather than one read from the intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.signaler).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(Nav.class.getName(), next.getComponent().getClassName());
        Nav nav = Robolectric.buildActivity(Nav.class, next).setup().get();
        return shadowOf((WebView) nav.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void contactSheetUnfollowsAndReports() {
        contact list = Robolectric.buildActivity(contact.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.contact_panel);
        // A view holder at position 1 means both rows are laid out; without this,
        // findViewHolderForAdapterPosition below could return null.
        Jobs.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null);
        // Rows follow the backend's follows order: if the first follow targets the account under
        // test its row is 0, otherwise 1.
        int bob = backend.all("follows").optJSONObject(0).optString("to").equals("bob") ? 0 : 1;
        View row = rows.findViewHolderForAdapterPosition(bob).itemView;
        row.findViewById(R.id.contact_option).performClick();
        assertEquals("https://app.example/action/?type=signaler&type=page&ref=bob", reportedUrl(list));
        // Registers one activity able to take a plain-text ACTION_SEND, so the share entry's send
        // can resolve to something in the test package manager.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "Share";
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        // The sheet is reopened before each entry so getLatestDialog refers to a fresh sheet.
        row.findViewById(R.id.contact_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shared).performClick();
        // The started activity is a chooser wrapping the real send intent as EXTRA_INTENT, so the
        // shared text is read from that inner intent.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.example/@/bob", send.getStringExtra(Intent.EXTRA_TEXT));
        row.findViewById(R.id.contact_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unfollow).performClick();
        // Unfollowing drops the list from two rows to one, and the backend then holds no follow to
        // that account.
        Jobs.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertNull(backend.find("follows", "to", "bob"));
    }

    @Test
    public void pageSheetReportsInTheBrowser() {
        page bob = Robolectric.buildActivity(page.class, new Intent().putExtra("ipost", "bob")).setup().get();
        Jobs.waitFor(() -> "Bob Diallo".equals(((TextView) bob.findViewById(R.id.account_nom)).getText().toString())); // the profile came
        bob.findViewById(R.id.post_head_option).performClick();
        // The expected report URL here has a different host than the contact sheet's, with the
        // same type and ref query.
        assertEquals("https://portal.example/action/?type=signaler&type=page&ref=bob", reportedUrl(bob));
    }
}
