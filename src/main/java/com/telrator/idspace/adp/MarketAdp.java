/*
 * Backs a four-page market ViewPager2: position 1 is product, 2 is explore, 3 is search, and 0 or
 * any other position is the post page. Each createFragment call also stores the fragment it
 * returns in the matching field, so a field points at the latest page made for its position.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrator.idspace.frag.market.market_explore;
import com.telrator.idspace.frag.market.market_post;
import com.telrator.idspace.frag.market.market_produit;
import com.telrator.idspace.frag.market.market_search;

/**
 * Four market pages, each created anew whenever the pager asks for it.
 */
public class MarketAdp extends FragmentStateAdapter {
    /**
     * These first instances are replaced as soon as the pager creates the matching page.
     */
    market_post post = new market_post();
    market_produit produit = new market_produit();
    market_explore explore = new market_explore();
    market_search search = new market_search();

    public MarketAdp(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return produit = new market_produit();
            case 2:
                return explore = new market_explore();
            case 3:
                return search = new market_search();
            default:
                return post = new market_post();
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
