/*
 * Supplies the four pages of a ViewPager2 from fragments the caller builds: position 0 is home, 1
 * is market, 2 is file and 3 is explore, and any other position falls back to home. The same
 * instances are returned on every call, and the page count is fixed at 4 to match those cases.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.frag.nav.Frag_Explore;
import com.telrator.idspace.frag.nav.Frag_File;
import com.telrator.idspace.frag.nav.Frag_Market;

public class IndexAdp extends FragmentStateAdapter {
    public Frag_Actu home;
    public Frag_File file;
    public Frag_Market market;
    public Frag_Explore explore;

    public IndexAdp(@NonNull FragmentActivity fragmentActivity, Frag_Actu home, Frag_Market market, Frag_File file,Frag_Explore explore) {
        super(fragmentActivity);
        this.home = home;
        this.market = market;
        this.file = file;
        this.explore = explore;
    }



    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return home;
            case 1:
                return market;
            case 2:
                return file;
            case 3:
                return explore;
            default:
                return home;
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
