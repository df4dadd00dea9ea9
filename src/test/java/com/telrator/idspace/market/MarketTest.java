/*
 * Robolectric tests of the market screens, all run against the test backend with a signed-in
 * account: the market tab of Index, product pages (EcProduitPost) and shop pages (page_ec). Most
 * tests go through openIndex, which launches MainActivity, builds the Index it starts and waits
 * for four cached JSON files. market then picks a tab and returns its pager. The static helpers
 * wait for lists to reach a row count, force layout so view holders exist, read text and build the
 * next started activity. Offline and empty cases are made by stopping the backend or deleting
 * posts before a screen loads.
 */
package com.telrator.idspace.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.MainActivity;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.page.page_ec;
import com.telrator.idspace.post.EcProduitPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

/** J8, J47-J52: the market tab of Index (posts, product grid, shops, search), product and shop pages. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    Backend backend;
    /**
     * Set only by openIndex; cache and market depend on it, so tests that build pages directly
     * leave it null.
     */
    Index index;

    @Before
    public void signIn() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /** The launcher makes the folders and opens Index, which pre-fetches the market (J8). */
    void openIndex() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is replayed to build Index, so whatever MainActivity
        // prepares happens first.
        Intent next = shadowOf(main).getNextStartedActivity();
        index = Robolectric.buildActivity(Index.class, next).setup().get();
        // The prefetch counts as done only once all four files exist, because tests read them
        // right after.
        Jobs.waitFor(() -> cache("pre_ec_data").exists() && cache("ec_produit0").exists() && cache("ec_post0").exists() && cache("ec_boutique0").exists());
    }

    File cache(String name) {
        // Files sit under the external files dir, e.g. cache("ec_produit0") gives
        // idspace/dataobjets/ec_produit0.json there.
        return new File(index.getExternalFilesDir(null), "idspace/dataobjets/" + name + ".json");
    }

    /** Taps the market entry of the bottom bar, then the market tab. */
    View market(int tab) {
        openIndex();
        index.findViewById(R.id.m_market).performClick();
        // The tab layout exists only once the market screen is shown, so it is polled before the
        // cast below.
        Jobs.waitFor(() -> index.findViewById(R.id.tabLayout) != null);
        ((TabLayout) index.findViewById(R.id.tabLayout)).getTabAt(tab).view.performClick();
        Jobs.idle();
        return index.findViewById(R.id.market_pager);
    }

    /** A list once it holds count rows. */
    static RecyclerView rows(View root, int id, int count) {
        // The list is looked up again on each poll, because a pager page may create it later. The
        // exact count rejects an adapter that is only partly loaded.
        Jobs.waitFor(() -> {
            RecyclerView list = root.findViewById(id);
            return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
        });
        return root.findViewById(id);
    }

    /** The row at a position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // scrollToPosition only requests a scroll. The loop measures and lays out the list at its
        // current size until a holder is bound for the position.
        list.scrollToPosition(position);
        Jobs.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the started class before building from the same intent, so a wrong navigation fails
     * here rather than building the wrong screen.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void prefetchCachesTheMarket() throws Exception {
        openIndex();
        // The first cached product page must contain both seeded product keys, and the cached
        // categories must include Electronique.
        String products = new String(Files.readAllBytes(cache("ec_produit0").toPath()));
        assertTrue(products.contains("p_ec") && products.contains("p_ec2"));
        assertTrue(new String(Files.readAllBytes(cache("pre_ec_data").toPath())).contains("Electronique"));
    }

    @Test
    public void marketPostsListProducts() {
        // Tab 0 is the posts list, expected to hold two rows in this order.
        RecyclerView posts = rows(market(0), R.id.produit_post_page, 2);
        assertEquals("Pagne wax", text(row(posts, 0), R.id.ec_post_title));
        assertEquals("Sac en cuir", text(row(posts, 1), R.id.ec_post_title));
    }

    @Test
    public void productGridOpensProductPage() {
        RecyclerView grid = rows(market(1), R.id.produit_ex, 2);
        assertEquals("Pagne wax", text(row(grid, 0), R.id.produit_title));
        // row lays the grid out again before the click that opens the product page.
        row(grid, 0).performClick();
        EcProduitPost post = next(index, EcProduitPost.class);
        // The panel shows only once the product has loaded; the price is rendered with an F
        // suffix, e.g. 15000 F.
        Jobs.waitFor(() -> post.findViewById(R.id.panel).isShown());
        assertEquals("15000 F", text(post.findViewById(R.id.panel), R.id.ec_prix));
        assertEquals("Pagne wax bleu", text(post.findViewById(R.id.panel), R.id.cart_objet));
        assertEquals("Bob Boutique", text(post.findViewById(R.id.panel), R.id.post_head_title));
        // The contact button starts a view intent whose link is built from the seller's phone
        // number.
        post.findViewById(R.id.apt_wa).performClick();
        assertEquals("https://wa.me/+221700000000", shadowOf(post).getNextStartedActivity().getDataString());
        post.findViewById(R.id.post_head_profil).performClick();
        assertEquals("bobshop", shadowOf(post).getNextStartedActivity().getStringExtra("ipost"));
        post.findViewById(R.id.post_head_option).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyMarketShowsNoData() throws Exception {
        // Walks backwards so that removing index i shifts none of the entries still to be checked;
        // every post of type ec goes before the market loads.
        for (int i = backend.all("posts").length() - 1; i >= 0; i--) {
            if (backend.all("posts").getJSONObject(i).getString("type").equals("ec")) backend.all("posts").remove(i);
        }
        View pager = market(1);
        Jobs.waitFor(() -> pager.findViewById(R.id.none_data) != null && pager.findViewById(R.id.none_data).isShown());
        // With no products the empty view shows, and the grid's adapter exists but holds zero
        // items.
        assertEquals(0, ((RecyclerView) pager.findViewById(R.id.produit_ex)).getAdapter().getItemCount());
    }

    @Test
    public void productPageOfflineRetries() throws Exception {
        // The page is built while the backend is down, so its first load fails; after
        // Backend.start, a click on the no-connection view retries and fills the panel.
        backend.stop();
        EcProduitPost post = Robolectric.buildActivity(EcProduitPost.class,
                new Intent(RuntimeEnvironment.getApplication(), EcProduitPost.class).putExtra("key", "p_ec")).setup().get();
        Jobs.waitFor(() -> post.findViewById(R.id.none_connection).isShown());
        Backend.start();
        post.findViewById(R.id.none_connection).performClick();
        Jobs.waitFor(() -> post.findViewById(R.id.panel).isShown());
        assertEquals("15000 F", text(post.findViewById(R.id.panel), R.id.ec_prix));
    }

    @Test
    public void deletedProductShowsUnavailable() {
        // An unknown key also ends on the no-connection view, but with the unavailable-page
        // message in R.id.repose.
        EcProduitPost post = Robolectric.buildActivity(EcProduitPost.class,
                new Intent(RuntimeEnvironment.getApplication(), EcProduitPost.class).putExtra("key", "gone")).setup().get();
        Jobs.waitFor(() -> post.findViewById(R.id.none_connection).isShown());
        assertEquals("La page demander est désactiver ou Supprimer", text(post.findViewById(R.id.loading), R.id.repose));
    }

    @Test
    public void shopsAndCategoriesOpenShopPage() throws Exception {
        View pager = market(2);
        // Tab 2 holds three lists: three categories, a strip with one shop and a shop list with
        // one entry whose name opens page_ec.
        RecyclerView categories = rows(pager, R.id.ec_explore_categ, 3);
        assertEquals("Mode", text(row(categories, 0), R.id.ec_ex_categ_btn));
        RecyclerView strip = rows(pager, R.id.ec_explore_bout, 1);
        assertEquals("Bob Boutique", text(row(strip, 0), R.id.ec_ex_nom));
        RecyclerView shops = rows(pager, R.id.ec_ex_bout, 1);
        row(shops, 0).findViewById(R.id.account_nom).performClick();

        page_ec shop = next(index, page_ec.class);
        Jobs.waitFor(() -> text(shop.getWindow().getDecorView(), R.id.account_nom).equals("Bob Boutique"));
        RecyclerView grid = rows(shop.getWindow().getDecorView(), R.id.produit_ex, 1);
        assertEquals("Pagne wax", text(row(grid, 0), R.id.produit_title));
        // Opening the shop writes its profile to a cache file named after the shop id.
        assertTrue(new File(shop.getExternalFilesDir(null), "idspace/dataobjets/profils/bobshop.json").exists());
        shop.findViewById(R.id.account_profil).performClick();
        assertEquals(PictureVisio.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        shop.findViewById(R.id.post_head_option).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shopPageFollow() throws Exception {
        // Removes by index, so the test relies on the seed holding the follow to the shop at
        // position 2; the next assert confirms it.
        backend.all("follows").remove(2); // the seed's alice -> bobshop
        assertEquals(null, backend.find("follows", "to", "bobshop"));
        page_ec shop = Robolectric.buildActivity(page_ec.class, new Intent(RuntimeEnvironment.getApplication(), page_ec.class).putExtra("ipost", "bobshop")).setup().get();
        Jobs.waitFor(() -> text(shop.getWindow().getDecorView(), R.id.account_nom).equals("Bob Boutique"));
        shop.findViewById(R.id.sub_follow_btn).performClick();
        Jobs.waitFor(() -> backend.find("follows", "to", "bobshop") != null);
    }

    /** Types the text, picks the radio buttons and taps search; returns the result list. */
    RecyclerView search(View pager, String words, int... radios) {
        // The search tab is one RecyclerView whose row 0 is the header with the field, radios and
        // button; results follow it in the same adapter.
        Jobs.waitFor(() -> pager.findViewById(R.id.page) != null && pager.findViewById(R.id.page).isShown());
        RecyclerView page = pager.findViewById(R.id.page);
        View head = row(page, 0);
        ((EditText) head.findViewById(R.id.search)).setText(words);
        // Each listed radio is clicked in the order given, before search_btn.
        for (int radio : radios) head.findViewById(radio).performClick();
        head.findViewById(R.id.search_btn).performClick();
        return page;
    }

    @Test
    public void searchFilterNarrowsTheList() {
        View pager = market(3);
        search(pager, ""); // sends nothing, and stops no later search
        search(pager, "a");
        // With "a" and no filter, three rows are expected, counting the header at position 0.
        rows(pager, R.id.page, 3);
        RecyclerView page = search(pager, "a", R.id.dt2);
        // Radio dt2 leaves one result after the header, and the test requires position 1 to be
        // view type 1 before reading its product title.
        Jobs.waitFor(() -> page.getAdapter().getItemCount() == 2 && page.getAdapter().getItemViewType(1) == 1);
        assertEquals("Pagne wax", text(row(page, 1), R.id.produit_title));
    }

    @Test
    public void searchWithoutMatchShowsEmptyState() {
        View pager = market(3);
        RecyclerView page = search(pager, "zzz");
        // No match leaves only the header row, whose aucun_data view shows the empty state.
        Jobs.waitFor(() -> row(page, 0).findViewById(R.id.aucun_data).isShown());
        assertEquals(1, page.getAdapter().getItemCount());
    }
}
