/*
 * Hosts a ViewPager2 filled by AdpWatch and driven by a TabLayout, with swiping turned off so that
 * selecting a tab is the only way to change page, and keeps the screen on while the view is shown.
 * pausewatch is called on the adapter's actu page in onPause, onStop and onDestroy, and
 * realisewatch is called after it in onDestroy. Each of these calls is wrapped so that any
 * exception is ignored.
 */
package com.telrator.idspace.frag.nav;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpWatch;
import com.telrator.idspace.moteur.LinkUtils;

public class Frag_File extends Fragment {
    private TabLayout menu;
    private ViewPager2 page;
    private AdpWatch adp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vue = inflater.inflate(R.layout.fragment_frag__file, container, false);
        vue.setKeepScreenOn(true);
        try{
            // Sets the head bar's height from the status bar height; a failure here leaves the bar
            // as it was inflated.
            LinkUtils.setViewHeightToStatusBar(vue.findViewById(R.id.head_bar), getActivity());
        }catch (Exception e) {

        }
        menu = vue.findViewById(R.id.tabLayout);
        page = (ViewPager2)vue.findViewById(R.id.player_page);
        adp = new AdpWatch(getActivity());
        page.setAdapter(adp);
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
        // Swiping is turned off, so the page changes only through the tab listener above.
        page.setUserInputEnabled(false);
        return  vue;
    }

    /**
     * Any exception is ignored, for example when actu or its adapter has not been created yet.
     */
    public void stopall() {
        try {
            adp.actu.adp.pausewatch();
        }catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        stopall();
        super.onStop();
        // Log an entry when the Fragment is stopped
        Log.d("rl", "Fragment has stopped");
    }
    @Override
    public void onPause() {
        stopall();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Playback is paused before realisewatch is called, and both happen before
        // super.onDestroy().
        stopall();
        try {
            adp.actu.adp.realisewatch();
        }catch (Exception e) {

        }
        super.onDestroy();

    }
}
