package com.telrator.idspace.page;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telrator.idspace.R;
import com.telrator.idspace.adp.Adp_panel_actu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists posts vertically. Its kind comes from the "sorte" argument given to newInstance.
 */
public class Page_Post extends Fragment {

    View vue;
    RecyclerView rc;
    Adp_panel_actu adp;
    int dt = 0;
    /**
     * The kind is stored in the arguments Bundle rather than a field, so it is still there when
     * the fragment is recreated.
     */
    public static Page_Post newInstance(String sorte) {
        Page_Post myFragment = new Page_Post();

        Bundle args = new Bundle();
        args.putString(ARG_TEXT, sorte);
        myFragment.setArguments(args);
        myFragment.type = sorte;

        return myFragment;
    }

    private static final String ARG_TEXT = "argText";
    private String myText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            myText = getArguments().getString(ARG_TEXT);
            type = myText;
            // Type and adapter are set only when arguments exist, so create this fragment through
            // newInstance. The adapter shows the records kept since then.
            adp = new Adp_panel_actu(records, getContext());
        }
    }
    public String type;
    /** Records of this tab, kept from the first reply on, even one that lands before onCreate. */
    final List<JSONObject> records = new ArrayList<>();

      int position = 0;

    public void settype(int positio) {
        position = 0;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vue = inflater.inflate(R.layout.fragment_page__post, container, false);

        try {

            rc = vue.findViewById(R.id.page_post_rc);
            manager = new LinearLayoutManager(vue.getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rc.setLayoutManager(manager);

            rc.setAdapter(adp);
            if (!records.isEmpty()) vue.findViewById(R.id.notdata).setVisibility(View.GONE);
            adp.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                }
            });
        }catch (Exception e){
            Log.d("excc", e.toString());
        }

        return vue;
    }
    public RecyclerView getRecyclerView() {
        return rc;
    }

    LinearLayoutManager manager;

    /**
     * Appends one post and redraws the whole list. The first successful call hides the notdata
     * placeholder. dt changes only if that succeeds, so a call made before the view exists tries
     * again next time, and the view hides it when made.
     */
    public void AddtoList(JSONObject objet){
        records.add(objet);
        if (adp != null) adp.notifyDataSetChanged();

        if(dt==0) {
            try {
                vue.findViewById(R.id.notdata).setVisibility(View.GONE);
                dt = 1;
            } catch (Exception e){}
        }
    }

    public RecyclerView getRecy() {
        return rc;
    }

    @Override
    public void onDetach() {
        try {
            // Watching is paused as soon as the fragment leaves its activity. Any exception here
            // is ignored so that super.onDetach still runs.
            adp.pausewatch();
        }catch (Exception e){}
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            // Pauses before clearing so the adapter stops watching before its watch data is
            // cleared.
            adp.pausewatch();
            adp.clearw();
        }catch (Exception e){}
        super.onDestroy();
    }

    ViewPager2 vdp;

    public void setView(ViewPager2 vp){
        vdp = vp;
    }
}
