/*
 * Shows market pages from MarketAdp in a ViewPager2 whose swiping is disabled, with a TabLayout as
 * the only way to switch. A tab listener moves the pager and a page callback selects the matching
 * tab, so the two stay in step.
 */
package com.telrator.idspace.frag.nav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.MarketAdp;

public class Frag_Market extends Fragment {
    //variable global pour le menu page view
    private ViewPager2 page;
    private TabLayout menu;
    private MarketAdp adp;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frag__market, container, false);
        menu = view.findViewById(R.id.tabLayout);
        page = view.findViewById(R.id.market_pager);
        //adapter le menu entre fragment ----
        adp = new MarketAdp(getActivity());
        page.setAdapter(adp);
        // With swiping off, only the tab listener below changes the page.
        page.setUserInputEnabled(false);
        menu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                page.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        page.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Selecting a tab that is already selected reaches the empty onTabReselected, so
                // this callback and the tab listener do not trigger each other again.
                menu.getTabAt(position).select();
            }
        });
        return view;
    }
}
