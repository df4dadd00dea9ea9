/*
 * Serves a ViewPager2 from a fixed list of statut fragments: page i is element i of the list, and
 * the page count is the list's size.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * One page per statut fragment, in the order of the list AdpStatutData builds.
 */
public class AdpStatutLots extends FragmentStateAdapter {
    private final List<Fragment> list;

    public AdpStatutLots(FragmentActivity fragmentActivity, List<Fragment> list) {
        super(fragmentActivity);
        this.list = list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int i) {
        // Hands back the stored instance itself; i stays below getItemCount().
        return list.get(i);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
