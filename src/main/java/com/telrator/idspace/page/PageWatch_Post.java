package com.telrator.idspace.page;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpWatchList;
import com.telrator.idspace.moteur.LinkUtils;

import java.util.ArrayList;

/**
 * Shows watch items in a three-column grid. While it is the page shown, its RecyclerView and adapter
 * are also stored on the All application object so other code can fill the list.
 */
public class PageWatch_Post extends Fragment {

    View vue;
    RecyclerView grd;
    AdpWatchList adp;
    TextView notdata;
    int position = 0;
    ViewPager2 vdp;

    public PageWatch_Post() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vue = inflater.inflate(R.layout.fragment_page_watch__post, container, false);

        // The adapter starts empty; items arrive through the reference stored on All. A view made
        // again, when the tab comes back, keeps the items already loaded.
        if (adp == null) adp = new AdpWatchList(new ArrayList<>(), vue.getContext());
        grd = vue.findViewById(R.id.page_post_rc);
        notdata = vue.findViewById(R.id.notdata);
        if (adp.getItemCount() > 0) notdata.setVisibility(View.GONE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(vue.getContext(), 3);

        grd.setLayoutManager(gridLayoutManager);
        grd.setAdapter(adp);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(vue.getContext(), DividerItemDecoration.VERTICAL);
        grd.addItemDecoration(itemDecoration);

        // Together with the vertical divider this draws lines between both rows and columns.
        DividerItemDecoration itemDecoration2 = new DividerItemDecoration(vue.getContext(), DividerItemDecoration.HORIZONTAL);
        grd.addItemDecoration(itemDecoration2);

        return vue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid on screen is the one a playlist opened from it shares.
        ((All) vue.getContext().getApplicationContext()).watch_page_recycle = grd;
        ((All) vue.getContext().getApplicationContext()).watch_page_adp = adp;
    }



    @Override
    public void onDestroyView() {
        All app = (All) vue.getContext().getApplicationContext();
        if (app.watch_page_recycle == grd) app.watch_page_recycle = null;
        if (app.watch_page_adp == adp) app.watch_page_adp = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("viens", "attacher");
    }

    /**
     * setView must be called first, because vdp is used without a null check. The local height
     * change runs first, then LinkUtils runs on a new thread with position.
     */
    public void updategrid() {
        adp.notifyDataSetChanged();
        adjustViewPagerHeight(vdp);

        Thread thread = new Thread(() -> {
            LinkUtils.adjustViewPagerHeight(vdp, position);
        });
        thread.start();
    }


    public RecyclerView getRecyclerView() {
        return grd;
    }

    /**
     * getCurrentItem is used as a child index. When a child exists, the height becomes its height
     * times 12, e.g. 200 px gives 2400 px. Without a child the height stays as it is, but a
     * relayout is still requested.
     */
    private void adjustViewPagerHeight(ViewPager2 viewPager) {
        View view = viewPager.getChildAt(viewPager.getCurrentItem());
        if (view != null) {
            int currentHeight = view.getHeight();
            int nouvelleHauteur = currentHeight * 4 * 3;
            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
            layoutParams.height = nouvelleHauteur;
            viewPager.setLayoutParams(layoutParams);
        }
        viewPager.invalidate();
        viewPager.requestLayout();

    }

    private void adjustViewPagerHeightAuto(ViewPager2 viewPager) {
        // Obtenir la vue actuellement affichée dans le ViewPager2
        View currentView = viewPager.getChildAt(viewPager.getCurrentItem());

        if (currentView != null) {
            // Récupère la hauteur actuelle
            int currentHeight = currentView.getHeight();

            // Adapter la hauteur automatiquement en fonction du contenu
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewPager.setLayoutParams(params);
        }
        viewPager.invalidate();
        viewPager.requestLayout();
    }

    public void setView(ViewPager2 viewPager2){
        vdp = viewPager2;
    }

    public void settype(int positio) {
        position = positio;
    }
}
