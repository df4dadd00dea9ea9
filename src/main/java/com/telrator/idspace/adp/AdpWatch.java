/*
 * Feeds a ViewPager2 with two fixed watch_actu pages, built with "" and "follow". Both fragments
 * are created once with the adapter, and any position other than 1 returns the first.
 */
package com.telrator.idspace.adp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrator.idspace.frag.watch.watch_actu;

public class AdpWatch extends FragmentStateAdapter {
    public AdpWatch(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
    /**
     * The same instances are returned each time createFragment is called, rather than new ones.
     */
    public watch_actu actu=watch_actu.newInstance("");
    public watch_actu follow=watch_actu.newInstance("follow");

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return actu;
            case 1:
                return follow;
            default:
                return actu;
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
