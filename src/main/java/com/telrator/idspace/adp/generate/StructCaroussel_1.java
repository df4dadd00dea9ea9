/*
 * Fills a carousel post view: the caption, one card per entry of the "content" array, and an
 * optional link preview built from "link_data". Each call clears the card panel and hides the link
 * frame before refilling them, so a recycled view shows only the current post. Card covers are
 * queued through QueueBitmapGen on background threads, and cards with a cover color open the
 * stored image in PictureVisio. The link preview falls back to the URL's domain for a missing
 * title or subtitle, and its button opens the URL with https added when no scheme is given.
 */
package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.moteur.LinkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StructCaroussel_1 {
    Context context;
    DatabaseManager database;

    /**
     * Keeps only the context and database; every view comes from the rootView passed to
     * setCarousel_1, so one instance can fill many rows.
     */
    public StructCaroussel_1(Context context, DatabaseManager database) {
        this.context = context;
        this.database = database;
    }

    public void setCarousel_1(View rootView, JSONObject json, int position){

        LinearLayout carouselList = rootView.findViewById(R.id.cars_panel);
        TextView caption = rootView.findViewById(R.id.post_body_comment);
        carouselList.removeAllViews();
        // The link frame starts hidden and is shown again only when link_data has a non-empty url.
        rootView.findViewById(R.id.link_frame).setVisibility(View.GONE);
        try {
            caption.setText(json.getString("commentaire"));
            // The caption is passed to LinkUtils.makeTextViewResizable with 7 and a trailer of
            // "..." plus the voir_plus text.
            com.telrator.idspace.moteur.LinkUtils.makeTextViewResizable(caption, 7,"..."+context.getString(R.string.voir_plus), true);

            // content is a JSON array stored as a string. Each entry needs title, base and cover,
            // where cover is itself a JSON string, and may have url. A failing entry ends the
            // loop, and cards already added stay. The panel is emptied first, so calling this again
            // on the same rootView shows one set.
            JSONArray carouselData = new JSONArray(json.getString("content"));
            for(int i=0;i<carouselData.length();i++){
                View item = LayoutInflater.from(rootView.getContext())
                        .inflate(R.layout.item_carousel_1, carouselList, false); // false évite la double insertion
                carouselList.addView(item);

                ImageView cover = item.findViewById(R.id.cel_cover);
                CardView card = item.findViewById(R.id.cel_card);
                TextView title = item.findViewById(R.id.car_title);

                CardView add = item.findViewById(R.id.add);
                title.setText(carouselData.getJSONObject(i).getString("title"));

                // cover is parsed as its own JSON object, so a cover that is not valid JSON ends
                // the loop here, after the card has been added.
                JSONObject carouselCele = new JSONObject(carouselData.getJSONObject(i).getString("cover"));
                String ibase = carouselData.getJSONObject(i).getString("base");

                // rang copies i because the thread lambda needs an effectively final value.
                int rang = i;
                new Thread(() -> {
                    try {
                        QueueBitmapGen.getInstance(rootView.getContext()).addImage(cover, carouselData.getJSONObject(rang).getString("base"), database);
                    } catch (JSONException ignored) {}
                }).start();

                // Only covers with "color" get a background color and a click handler, so cards
                // without it cannot be tapped. A color that Color.parseColor rejects is logged,
                // and the handler is still set.
                if(carouselCele.has("color")){
                        try {
                            card.setCardBackgroundColor(Color.parseColor(carouselCele.getString("color")));
                        }catch (Exception e){
                            Log.d("carou",e.toString());
                        }
                        card.setOnClickListener(view -> {
                            try{
                                Intent intent = new Intent(rootView.getContext(), PictureVisio.class);
                                // The viewer receives element 1 of the record returned by
                                // database.getFile for this entry's base. Any failure, such as an
                                // unknown base, is logged and no activity starts.
                                intent.putExtra("image",database.getFile(ibase)[1]);
                                rootView.getContext().startActivity(intent);
                            }catch (Exception e){
                                try{
                                    Log.d("edrf",e.toString());
                                }catch (Exception e2){
                                    Log.d("carou",e2.toString());
                                }

                            }
                        });
                }

                // The link button is hidden by default and shown only when "url" is present and
                // non-empty.
                add.setVisibility(View.GONE);
                    if(carouselData.getJSONObject(i).has("url")){
                        if(!carouselData.getJSONObject(i).getString("url") .isEmpty() ){
                            add.setVisibility(View.VISIBLE);

                            String mURL = carouselData.getJSONObject(i).getString("url");
                            // This URL opens as given, with no scheme added, and a failed launch
                            // shows the imp00 toast.
                            add.setOnClickListener(view -> {
                                try{
                                    Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
                                    adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    rootView.getContext().startActivity(adIntent);

                                }catch (Exception e) {
                                    Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.imp00), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
            }
        } catch (JSONException e) {
            Log.d("carou",e.toString());
        }

        //url de données
        try {
            if(json.has("link_data")){
                if(!json.getString("link_data").isEmpty()){
                    Log.d("imj-ex",json.getString("link_data"));

                    // link_data is a JSON string parsed here; invalid JSON goes to the outer catch
                    // while the frame is still hidden.
                    JSONObject dataLink = new JSONObject(json.getString("link_data"));
                    if(dataLink.has("url") && !dataLink.getString("url").isEmpty()) {
                            // canContinue becomes true when any of title, url, subtitle or an http
                            // cover is non-empty, and the frame is hidden again at the end if none
                            // is.
                            boolean canContinue = false;

                            rootView.findViewById(R.id.link_frame).setVisibility(View.VISIBLE);

                            //On définit le titre et l'url
                            if(dataLink.has("title")) {
                                // An empty or absent title shows the domain from
                                // LinkUtils.getFullDomain in the title slot.
                                if(!dataLink.optString("title").isEmpty()){
                                    canContinue = true;
                                    ((TextView)rootView.findViewById(R.id.link_top)).setText(
                                            dataLink.optString("title")
                                    );
                                }else{
                                    ((TextView)rootView.findViewById(R.id.link_top)).setText(
                                            LinkUtils.getFullDomain(
                                                    dataLink.optString("url")
                                            )
                                    );
                                }
                            }else{
                                //permet d'afficher le titre
                                ((TextView)rootView.findViewById(R.id.link_top)).setText(
                                        LinkUtils.getFullDomain(
                                                dataLink.optString("url")
                                        )
                                );
                            }

                            if(dataLink.has("url")){
                                if(!dataLink.optString("url").isEmpty()){
                                    canContinue = true;
                                    ((TextView)rootView.findViewById(R.id.link_url)).setText(
                                            LinkUtils.getFullDomain(
                                                    dataLink.optString("url")
                                            )
                                    );
                                }
                            }


                            //On définit la sous page
                            if(dataLink.has("subtitle")) {
                                // The subtitle follows the same rule: its own text when non-empty,
                                // otherwise the URL's domain.
                                if(!dataLink.optString("subtitle").isEmpty()){
                                    canContinue = true;
                                    ((TextView)rootView.findViewById(R.id.link_bottom)).setText(
                                            dataLink.optString("subtitle")
                                    );
                                }else{
                                    ((TextView)rootView.findViewById(R.id.link_bottom)).setText(
                                            LinkUtils.getFullDomain(
                                                    dataLink.optString("url")
                                            )
                                    );
                                }
                            }else{
                                ((TextView)rootView.findViewById(R.id.link_bottom)).setText(
                                        LinkUtils.getFullDomain(
                                                dataLink.optString("url")
                                        )
                                );
                            }

                            //On charge la cover si elle est définie
                            if(dataLink.has("cover")){
                                if(!dataLink.getString("cover").isEmpty()){
                                    // A cover is loaded only when it starts with "http"; otherwise
                                    // link_cover_card keeps its current visibility.
                                    if(dataLink.getString("cover") .startsWith("http")){
                                        rootView.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                        new ImageGen(rootView.getContext(), (ImageView) rootView.findViewById(R.id.link_cover),dataLink.getString("cover"),database);
                                        canContinue = true;
                                    }
                                }
                            }

                            rootView.findViewById(R.id.action_btn).setOnClickListener(view -> {
                                try{
                                    String urlString = dataLink.getString("url").trim();
                                    if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                                        urlString = "https://" + urlString;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    rootView.getContext().startActivity(intent);
                                }catch (Exception e){
                                    Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.imp00), Toast.LENGTH_SHORT).show();
                                }

                            });

                            if(!canContinue){
                                //On ferme tout
                                rootView.findViewById(R.id.link_frame).setVisibility(View.GONE);
                            }

                    }else{
                        //S'il est absent ou vide
                        rootView.findViewById(R.id.link_frame).setVisibility(View.GONE);
                    }
                }
            }
        }catch (Exception e){
            // An exception after the frame was shown leaves it visible with whatever fields were
            // already set.
            Log.d("imj-ex",e.toString());
        }

    }
}
