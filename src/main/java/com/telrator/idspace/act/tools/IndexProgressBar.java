/*
 * Wraps a progress panel found inside a given view. It shows a 0–100 percentage both in a bar and
 * as a text label, and the panel can be shown or hidden. Its cancel button asks the application
 * object to cancel the post and then hides the panel.
 */
package com.telrator.idspace.act.tools;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;

public class IndexProgressBar {
    View vue;
    LinearLayout progr;
    ProgressBar bar;
    TextView bartext;
    Context context;

    public IndexProgressBar(View vue, Context context) {
        this.vue=vue;
        this.context=context;

        // The listener reads progr, which is assigned just below; this works because a click can
        // only arrive after the constructor has returned.
        vue.findViewById(R.id.post_cancel).setOnClickListener(v->{
            ((All) context.getApplicationContext()).cancelPost();
            progr.setVisibility(View.GONE);
        });
        progr=vue.findViewById(R.id.index_progress);
        bar=progr.findViewById(R.id.progressBar9);
        bartext=progr.findViewById(R.id.textbar);
        bar.setMax(100);
    }
    public void updateProgress(int total) {
        bar.setProgress(total);
        bartext.setText(total+"%");
    }
    public void setGoneBar(){
        progr.setVisibility(View.GONE);
    }
    public void setVisibleBar(){
        progr.setVisibility(View.VISIBLE);
    }
}
