/*
 * Supplies the four tabs of a watch ViewPager2: two PageWatch_Post and two Page_Post fragments.
 * Each gets a tab number 0 to 3 through settype and a reference to the pager through setView.
 * createFragment returns these prebuilt instances by position, with all as the fallback, and
 * setView re-points all four at another pager.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.telrator.idspace.page.PageWatch_Post;
import com.telrator.idspace.page.Page_Post;

public class AdpPageWatch extends FragmentStateAdapter {
    int pointer;

    /**
     * Both Page_Post tabs are created with "watch" and differ only in the number later passed to
     * settype.
     */
    public Page_Post musique = Page_Post.newInstance("watch"), promotion = Page_Post.newInstance("watch");

    public PageWatch_Post all = new PageWatch_Post(), repost = new PageWatch_Post() ;

    public AdpPageWatch(FragmentActivity fragmentActivity, ViewPager2 view) {
        super(fragmentActivity);

        all.setView(view);
        all.settype(0);
        repost.setView(view);
        repost.settype(1);

        musique.setView(view);
        musique.settype(2);
        promotion.setView(view);
        promotion.settype(3);
    }

    @NonNull
    @Override
    public Fragment createFragment(int i) {
        switch (i) {
            case 0: return all;
            case 1: return repost;
            case 2: return musique;
            case 3: return promotion;
        }



        return all;
    }


    public void setView(ViewPager2 view) {
        all.setView(view);
        repost.setView(view);

        musique.setView(view);
        promotion.setView(view);
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
