/*
 * Binds one listing post from a JSON object onto a row view: square image, title, comment, price,
 * call and WhatsApp buttons, and location. It then binds the same optional link preview as the
 * document rows. The image sizing and the location text are deferred with View.post, so they run
 * after this method returns, once the image may have been measured. The phone number and key are
 * read from the JSON when a button is tapped, not when it is bound. The main part and the link
 * preview each catch and log their own failures.
 */
package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.moteur.LinkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StructEc {
    Context context;
    ImageGen imageGenprf;
    DatabaseManager db;


    /**
     * Keeps the context for starting the dial and WhatsApp activities, and db for the image
     * loaders.
     */
    public StructEc(Context context,DatabaseManager db) {
        this.context = context;
        this.db=db;
    }

    /**
     * manager supplies the display width when the image has not been laid out yet.
     */
    public void setSimpleEc(View view, JSONObject data, WindowManager manager){
        try {
            ImageView img_profile = view.findViewById(R.id.ec_post_img);
            // calculer taille ecran et charger en conséquence
            img_profile.post(() -> {

                // A zero or negative width means the view has not been measured, so the full
                // display width is used instead.
                int screenWidth = img_profile.getWidth();

                if (screenWidth <= 0) {

                    DisplayMetrics metrics = new DisplayMetrics();

                    manager.getDefaultDisplay().getMetrics(metrics);
                    screenWidth = metrics.widthPixels;
                }

                // The image is made square at that width, so a width of 1080 pixels gives a 1080
                // by 1080 view.
                ViewGroup.LayoutParams params = img_profile.getLayoutParams();
                params.width = screenWidth;
                params.height = screenWidth;
                img_profile.setLayoutParams(params);
                try {

                    // The cover is queued on the shared QueueBitmapGen instance. A missing cover
                    // key is ignored and nothing is queued.
                    QueueBitmapGen.getInstance(view.getContext()).addImage(img_profile, data.getString("cover"), db);
                } catch (JSONException ignored) {
                }
            });

            TextView ec_title=view.findViewById(R.id.ec_post_title);
            // A missing "title" leaves the title empty but visible.
            ec_title.setText(data.optString("title"));
            ec_title.setVisibility(View.VISIBLE);
            // Only an empty title hides the view. It is set back to visible first, so a reused row
            // does not keep a hidden state.
            if(data.has("title")&&data.getString("title").isEmpty()){
                ec_title.setVisibility(View.GONE);
            }

            TextView ec_comment=view.findViewById(R.id.ec_post_comment);
            // Unlike title, commentaire is read with getString, so a missing key throws and skips
            // everything below in this block: price, buttons and location.
            ec_comment.setText(data.getString("commentaire"));
            ec_comment.setVisibility(View.VISIBLE);

            if(data.has("commentaire")&&data.getString("commentaire").isEmpty()){
                ec_comment.setVisibility(View.GONE);
            }

            TextView ec_prix=view.findViewById(R.id.ec_prix);
            // The currency defaults to F. Only a devise of exactly "1" switches it to €.
            String devise="F";
            if(data.has("devise")&&data.getString("devise").equals("1")){
                devise="€";
            }
            // "prix" is a string parsed as a double. A non-numeric value is shown as is.
            try {
                // For example "1500" is formatted by LinkUtils.formatPrice with the chosen
                // currency, while "1 500" does not parse because of the space.
                ec_prix.setText(LinkUtils.formatPrice(Double.parseDouble(data.getString("prix")),devise));
            } catch (NumberFormatException e) {
                ec_prix.setText(data.getString("prix"));
            }

            TextView account_pays=view.findViewById(R.id.account_pays);
            TextView account_ville=view.findViewById(R.id.account_ville);
            LinearLayout ec_location=view.findViewById(R.id.account_location);
            LinearLayout apt_tel=view.findViewById(R.id.apt_tel);
            LinearLayout apt_wa=view.findViewById(R.id.apt_wa);
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in. A missing
            // tel key does nothing.
            apt_tel.setOnClickListener(v->{
                try {

                    String url = "tel:" + data.getString("tel");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }catch (JSONException ignored){}
            });
            apt_wa.setOnClickListener(v -> {
                try {
                    String phone= data.getString("tel");
                    // An empty phone makes the WhatsApp button do nothing.
                    if(!phone.isEmpty()) {
                        try{
                        // The prefilled text joins the request address carrying the post key, a
                        // space and the interesesse_whatsapp string. It is URL-encoded as UTF-8 so
                        // that spaces and symbols stay inside the one text parameter. The phone
                        // itself goes into the path unencoded.
                        String url = "https://wa.me/"+phone+"?text="+ URLEncoder.encode("https://media.example/req.php?r="+data.getString("key")+" "+context.getString(R.string.interesesse_whatsapp), "UTF-8");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }catch (UnsupportedEncodingException e){
                            Log.d("ec-",e.toString());
                        }
                    }
                }catch (JSONException e){
                    Log.d("ec-",e.toString());
                }
            });

            // Posted to the view's queue, so the location is filled after this bind has returned.
            account_pays.post(() -> {
                try {

                    account_pays.setText(data.getString("pays"));
                    account_ville.setText(data.getString("ville"));
                    // An empty pays falls back to pays_location, and the whole location row is
                    // hidden only when both are empty. A missing key throws inside this runnable
                    // and is only logged.
                    if(data.getString("pays").equals("")){

                        account_pays.setText(data.getString("pays_location"));

                        if(data.getString("pays_location").equals("")){
                            ec_location.setVisibility(View.GONE);
                        }
                    }

                    // An empty ville hides only the city text, not the location row.
                    if(data.getString("ville").equals("")){
                        account_ville.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    Log.d("pays_ec",e.toString());
                }
            });

        }catch (Exception e){
            Log.d("inid-ec",e.toString());
        }

        // This is the same link preview binding as in StructDoc. Parse errors are logged and leave
        // link_frame hidden.
        try {
            // Link extractor
            // A reused row first drops the link preview of the post it showed before.
            view.findViewById(R.id.link_frame).setVisibility(View.GONE);
            view.findViewById(R.id.link_cover_card).setVisibility(View.GONE);
            if (data.has("link_data") && !data.getString("link_data").isEmpty()) {
                Log.d("imj-ex", data.getString("link_data"));
                JSONObject jsynex = new JSONObject(data.getString("link_data"));
                if (jsynex.has("url") && !jsynex.getString("url").isEmpty()) {
                    View link_frame = view.findViewById(R.id.link_frame);
                    link_frame.setVisibility(View.VISIBLE);
                    boolean to_show = false;

                    if (jsynex.has("title") && !jsynex.optString("title").isEmpty()) {
                        view.<TextView>findViewById(R.id.link_top).setText(jsynex.optString("title"));
                        to_show = true;
                    } else {

                        view.<TextView>findViewById(R.id.link_top).setText(LinkUtils.getFullDomain(jsynex.optString("url")));

                    }

                    if (jsynex.has("url") && !jsynex.optString("url").isEmpty()) {
                        view.<TextView>findViewById(R.id.link_bottom).setText(LinkUtils.getFullDomain(jsynex.optString("url")));
                        to_show = true;
                    }
                    if (jsynex.has("cover") && !jsynex.getString("cover").isEmpty()&&jsynex.getString("cover").startsWith("http")) {

                        to_show = true;

                        view.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                        ImageGen imageGen_profile_link = new ImageGen(view.getContext(), view.<ImageView>findViewById(R.id.link_cover), jsynex.getString("cover"), db);
                    }
                    // The listener keeps this bind's parsed jsynex, so it opens the url of the
                    // post shown when it was bound.
                    view.findViewById(R.id.action_btn).setOnClickListener(v -> {
                        try {
                            String urlStr = jsynex.getString("url");
                            urlStr = urlStr.trim(); // Supprime les espaces avant/après

                            // Vérification du protocole
                            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                                urlStr = "https://" + urlStr; // Ajoute un protocole si manquant
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(view.getContext(),
                                    view.getContext().getString(R.string.imp00),                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    if (!to_show) {
                        view.findViewById(R.id.link_frame).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.link_frame).setVisibility(View.GONE);
                }
            }
        } catch (Exception w) {
            Log.d("imj-ex", w.toString());
        }

    }
}
