/*
 * Drives a follow/connect toggle button. Before restruct runs, setMarketResponse, setData and
 * setLayout must supply the button, the progress bar, the post id, the current state and the
 * layout. restruct then flips the stored "0"/"1" state, relabels and retints the control, and
 * binds a click that hides the button, shows the bar and calls follow_contact with this object and
 * a fixed flag. out and structerror only restore the button and hide the bar.
 */
package com.telrator.idspace.setter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.getAb;

public class return_follow {


    Context context;
    DatabaseManager db;
    String ipost;
    String number;

    Button btn;
    ProgressBar bar;

    LinearLayout flLayout;

    getAb apiClient;

    public return_follow(Context context, DatabaseManager db) {
        this.context = context;
        this.db = db;
        this.apiClient = new getAb();

    }


    public void restruct(String response) {
        Log.d("rsp", response.toString());
        btn.setVisibility(View.VISIBLE);
        bar.setVisibility(View.GONE);

        // number must parse as an integer, so a null or non-numeric value throws here. A stored 0
        // becomes "1" with the d_connecter label and green tint, and any other value becomes "0".
        if(Integer.parseInt(number)==0){
            number = String.valueOf(1);
            btn.setText(R.string.d_connecter);
            try {
                // A tint failure, such as a null layout, is swallowed so the label and the click
                // binding still apply.
                flLayout.setBackgroundTintList(context.getColorStateList(R.color.defaultforcegreenbtn));

            } catch (Exception e) {
            }

            // This replaces any earlier listener, so each response leaves exactly one click action
            // bound to the button.
            btn.setOnClickListener(
                    v -> {
                        btn.setVisibility(View.GONE);
                        bar.setVisibility(View.VISIBLE);

                        apiClient.follow_contact(context, db.getConfig(), this, ipost, "1");
                    }
            );
        }else{
            number = String.valueOf(0);
            btn.setText(R.string.connecter);

            try {
                flLayout.setBackgroundTintList(context.getColorStateList(R.color.defaultforcebtn));

            } catch (Exception e) {
            }

            btn.setOnClickListener(
                    v -> {
                        btn.setVisibility(View.GONE);
                        bar.setVisibility(View.VISIBLE);

                        apiClient.follow_contact(context, db.getConfig(), this, ipost, "0");
                    }
            );
        }

    }

    public void out(){
        btn.setVisibility(View.VISIBLE);
        bar.setVisibility(View.GONE);
    }


    public void structerror(VolleyError response) {

        try{
            btn.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);

        }catch (Exception e){}

    }

    public void setMarketResponse(ProgressBar bar,Button btn) {
        this.bar = bar;
        this.btn = btn;
    }

    public void setData(String ipost, String number) {
        this.ipost = ipost;
        this.number = number;
    }

    public void setLayout(LinearLayout fl){
        this.flLayout = fl;
    }
}
