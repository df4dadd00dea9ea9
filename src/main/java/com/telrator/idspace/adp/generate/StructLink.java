package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrator.idspace.R;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.LinkUtils;

import org.json.JSONObject;

public class StructLink {
    Context context;
    DatabaseManager db;

    public StructLink(Context context,DatabaseManager db) {
        this.context = context;
        this.db=db;
    }

    public void setlink(View view,JSONObject jsonObj){

        TextView link_label=view.findViewById(R.id.link_text);
        TextView link_link=view.findViewById(R.id.link_url);

        try {

            LinearLayout open_url=view.findViewById(R.id.open_url);
            // The link is read again when tapped, so a reused row opens the post it shows now.
            open_url.setOnClickListener(v->{
                try{
                    String urlStr = jsonObj.getString("link");
                    // Ajoute protocole si manquant (http/https)
                    if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                        urlStr= "https://" + urlStr;
                    }
                    // The link opens in the in-app Nav activity rather than through ACTION_VIEW,
                    // with NEW_TASK set because context may not be an activity.
                    Intent intent= new Intent(context, Nav.class);
                    String url=urlStr;
                    intent.putExtra("url",url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }catch (Exception e){
                    Log.d("adpw",e.toString());
                }
            });
            String type=LinkUtils.getPlatformType(jsonObj.getString("link"));
            if(type=="facebook"){
                link_label.setText("Facebook");
            } else if (type=="facebook_watch"||type=="youtube"||type=="tiktok") {
                link_label.setText("Regarder la Video");

            }else {
                link_label.setText("Visiter");
            }
        }catch (Exception e){
            Log.d("adpw",e.toString());
            // A missing link key returns before the domain line, so link_url keeps whatever text
            // it already had.
            return;
        }
        try{
            // Domain extraction errors are dropped here, leaving the label already set.
            link_link.setText(LinkUtils.getFullDomain(jsonObj.getString("link")));
        }catch (Exception e){

        }
    }
}
