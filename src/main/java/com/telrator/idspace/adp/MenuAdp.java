/*
 * Backs a two-page ViewPager2 with the news feed at position 0 and the watch page at position 1;
 * any other position returns the feed. One instance of each is kept and returned on every call.
 * setParent passes the enclosing NestedScrollView on to the feed.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.frag.home.Frag_watch;

public class MenuAdp extends FragmentStateAdapter {
    Frag_Actu actu = new Frag_Actu();
    Frag_watch watch = new Frag_watch();
    private final FragmentActivity activity;

    public MenuAdp(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        activity = fragmentActivity;
    }



    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return actu;
            case 1:
                return watch;
            default:
                return actu;
        }
    }

    public void setParent(NestedScrollView parent) {
        actu.setParent(parent);
        // Also reaches any other Frag_Actu the activity's fragment manager holds, such as one the
        // pager restored from saved state instead of calling createFragment, so the feed page
        // actually shown gets the parent too.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Frag_Actu && f != actu) {
                ((Frag_Actu) f).setParent(parent);
            }
        }
    }
    @Override
    public int getItemCount() {
        return 2;
    }
}
