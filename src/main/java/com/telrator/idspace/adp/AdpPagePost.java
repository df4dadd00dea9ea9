/*
 * Supplies the four fixed tabs of a ViewPager2 as Page_Post fragments made for "all", "ecom",
 * "watch" and "doc". The instances are built once with the adapter and kept in list.
 * createFragment returns the same object for each position, 0 to 3 in that order, and any other
 * index falls back to all.
 */
package com.telrator.idspace.adp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrator.idspace.page.Page_Post;

import java.util.ArrayList;
import java.util.List;

public class AdpPagePost extends FragmentStateAdapter {
    public List<Page_Post> list;
    public Page_Post all = Page_Post.newInstance("all"),
            ecom = Page_Post.newInstance("ecom"),watch = Page_Post.newInstance("watch"),
            doc = Page_Post.newInstance("doc") ;
    public AdpPagePost(FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        list = new ArrayList<>();

        list.add(all);
        list.add(ecom);
        list.add(watch);
        list.add(doc);


    }

    @NonNull
    @Override
    public Fragment createFragment(int i) {
        switch (i) {
            case 0: return all;
            case 1: return ecom;
            case 2: return watch;
            case 3: return doc;
        }


        return all;
    }

    @Override
    public int getItemCount() {
        // Must match the four cases handled in createFragment.
        return 4;
    }
}
