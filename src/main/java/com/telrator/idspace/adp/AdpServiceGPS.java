/*
 * Turns a list of JSON place records into RecyclerView rows in one of two modes, chosen by the
 * type string. An empty type inflates gps_services and binds through setdata, which shows a name
 * and a "healthcare" tag read from a nested "tags" JSON string. Any other type inflates
 * lieu_services and binds through setdataId, which fills a contact card with page, chat, phone,
 * share, email and map actions plus a strip of catalogue cards. The adapter holds the list, the
 * context, the icon and a DatabaseManager taken from the All application, and the holder reads
 * them while binding. Each holder keeps a curs flag so a recycled row can undo the visibility
 * changes of its previous bind.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.page.page;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpServiceGPS extends  RecyclerView.Adapter<AdpServiceGPS.viewHolder> {
    public List<JSONObject> list;
    public Context context;

    /**
     * Selects the row mode. onCreateViewHolder and onBindViewHolder both branch on this value, so
     * if it changes after holders exist, a holder inflated with one layout is bound by the other
     * mode's method.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both start empty, so without setType the adapter uses the GPS layout, and without setIcon
     * ImageGen receives an empty source.
     */
    String icon="",type="";
    DatabaseManager db;
    /**
     * The list is kept by reference, so the caller's later edits show up after a notify call. The
     * application context must be All, or the cast throws ClassCastException.
     */
    public AdpServiceGPS(List<JSONObject> list, Context ct) {

        this.list = list;
        this.context = ct;
        this.db=((All)ct.getApplicationContext()).getDb();

        // Stable ids let RecyclerView match rows across data changes; they come from getItemId
        // below.
        setHasStableIds(true);

    }
    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (type.isEmpty()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gps_services, parent, false);
            return new viewHolder(view);
        }
        view  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lieu_services, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        if (type.isEmpty()) {
            holder.setdata(list.get(position), position);
            return;
        }

        holder.setdataId(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Hashes the record's "id" string, or "fallback_" plus the position when "id" is absent, so a
     * record without an id at position 3 hashes "fallback_3". Two records with equal id strings
     * get the same id.
     */
    @Override public long getItemId(int position) {
        JSONObject obj = list.get(position);
        try {
            return  obj.optString("id", obj.optString("id", "fallback_" + position)).hashCode();
        } catch (Exception e) { return  position; }
    }

    /**
     * The icon is read at bind time, so rows bound before this call keep the older icon until they
     * are bound again.
     */
    public void setIcon(String i){
        this.icon=i;
    }

    public class viewHolder extends RecyclerView.ViewHolder {
        /**
         * curs is 0 until the first bind and 1 afterwards. subDefault keeps the layout's original
         * subtitle, captured on that first bind.
         */
        View vue;int curs=0; TextView title,subtitle; ImageView prf; CharSequence subDefault;
        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue=itemView;
            title=vue.findViewById(R.id.contact_title);
            subtitle=vue.findViewById(R.id.contact_type);
            prf=vue.findViewById(R.id.contact_profil);
        }

        public void setdata(JSONObject data,int position){
            // When a recycled holder is bound again, its row is shown again and the layout's own
            // subtitle text is restored before the new data is written.
            if(curs!=0){ vue.setVisibility(View.VISIBLE); subtitle.setText(subDefault); }else{ subDefault=subtitle.getText(); }
            curs=1;
            try {

                JSONObject infos;
                // "tags" is itself a JSON string parsed into infos. A missing "tags" or "name"
                // hides the whole row instead of showing partial data.
                infos=new JSONObject(data.getString("tags"));
                title.setText(infos.getString("name"));
                // Without "healthcare" the subtitle keeps the layout text that was restored or
                // captured above.
                if(infos.has("healthcare")){
                    subtitle.setText(infos.getString("healthcare"));
                }


                // Opens a maps URL built from "lat" and "lon", so lat 48.85 and lon 2.35 give
                // q=48.85,2.35. The maps app package is tried first, and when nothing resolves it
                // the same URL goes to any viewer. Missing coordinates make the tap do nothing.
                vue.setOnClickListener(view -> {
                    try{
                        String uri = "https://www.google.com/maps?q="+data.getString("lat")+","+data.getString("lon");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(mapIntent);
                        }else{
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        }
                    }catch (JSONException JSEX){}
                });
                // Loads the adapter-wide icon into the profile image, passing along the shared
                // DatabaseManager.
                new ImageGen(context,prf,icon,db);

            } catch (JSONException e) {
                vue.setVisibility(View.GONE);
            }
        }

        public void setdataId(JSONObject data,int position){
            // Views are looked up on every bind instead of being cached in the holder. rebind
            // records whether this holder was bound before, which decides whether earlier hides
            // must be undone.
            boolean rebind=curs!=0;
            curs=1;
            TextView nom,desc;
            ImageView image;CardView item;
            LinearLayout voir_page_repere, telephone, partager, email, catalogueList;
            LinearLayout whatsapp, voir_lieux;

            nom=vue.findViewById(R.id.title);
            desc=vue.findViewById(R.id.comment);
            image=vue.findViewById(R.id.img);
            item=vue.findViewById(R.id.badge);

            voir_page_repere=vue.findViewById(R.id.see_page);
            whatsapp=vue.findViewById(R.id.whatsapp);

            voir_lieux=vue.findViewById(R.id.see_lieu);
            telephone=vue.findViewById(R.id.tel);

            partager=vue.findViewById(R.id.share);
            email=vue.findViewById(R.id.email);
            catalogueList=vue.findViewById(R.id.catalogue_list);

            // A previous bind may have hidden these buttons and the description and added
            // catalogue cards. Restoring them first means each record starts from the full layout.
            if(rebind){
                whatsapp.setVisibility(View.VISIBLE);
                telephone.setVisibility(View.VISIBLE);
                partager.setVisibility(View.VISIBLE);
                email.setVisibility(View.VISIBLE);
                desc.setVisibility(View.VISIBLE);
                catalogueList.removeAllViews();
            }

            try {
                // The badge starts hidden on every bind and is shown again only when "certifier"
                // is 1.
                item.setVisibility(View.GONE);

                // The page button stays visible even without "repere", and a tap then does
                // nothing. With a value, page opens with it as the "ipost" extra.
                voir_page_repere.setOnClickListener(view -> {
                    try{
                        if(data.has("repere") && !data.getString("repere").isEmpty()){
                            Intent intent=new Intent(context,page.class);
                            intent.putExtra("ipost",data.getString("repere"));
                            context.startActivity(intent);
                        }
                    }catch (JSONException ex){}
                });

                // A chat-field error is caught here, so it does not skip the steps that follow.
                // The later fields fall through to the outer catch instead.
                try{
                    if(data.has("whatsapp") && !data.getString("whatsapp").isEmpty()){
                        whatsapp.setOnClickListener(view -> {
                            try{

                                String tl=data.getString("whatsapp");
                                if(!tl.isEmpty()) {
                                    try {
                                        // The number goes into the chat URL unchanged. A failure
                                        // to start the activity is only logged.
                                        String su = "https://wa.me/" + tl;
                                        Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(su));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    } catch (Exception e) {
                                        Log.d("ec-",e.toString());
                                    }
                                }
                            }catch (JSONException e){}
                        });
                    }else{
                        whatsapp.setVisibility(View.GONE);
                    }

                }catch (JSONException e){}

                // Phone, share and email follow the same rule: a non-empty value wires a click
                // handler that reads the field again at tap time, and an absent or empty value
                // hides the button.
                if(data.has("tel") && !data.getString("tel").isEmpty()){
                    telephone.setOnClickListener(view -> {
                        try{


                            String tl=data.getString("tel");
                            if(!tl.isEmpty()) {
                                try {
                                    String su = "tel://" + tl.replace(" ", "");
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(su));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    Log.d("ec-",e.toString());
                                }
                            }
                        }catch (JSONException e){}
                    });
                }else{
                    telephone.setVisibility(View.GONE);
                }
                if(data.has("repere") && !data.getString("repere").isEmpty()){
                    // The shared text is a link built from "repere". The chooser is shown only
                    // when some activity can handle plain text.
                    partager.setOnClickListener(view -> {
                        try{
                            String shareBody = "https://portal.example/@/"+data.getString("repere");
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            Intent chooser = Intent.createChooser(sharingIntent, context.getString(R.string.partager_via));
                            if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(chooser);
                            }
                        }catch (JSONException e){
                            Log.d("acc",e.toString());
                        }
                    });
                }else{
                    partager.setVisibility(View.GONE);
                }
                if(data.has("email") && !data.getString("email").isEmpty()){
                    email.setOnClickListener(view -> {
                        try{

                            String tl=data.getString("email");
                            if(!tl.isEmpty()) {
                                try {
                                    String su = "mailto:" + tl;
                                    Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(su));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    Log.d("ec-",e.toString());
                                }
                            }
                        }catch (JSONException e){}
                    });
                }else{
                    email.setVisibility(View.GONE);
                }

                // getInt accepts 1 or "1", and any other number leaves the badge hidden. A
                // non-numeric value throws and ends the bind at this point.
                if(data.has("certifier") && data.getInt("certifier")==1){
                    item.setVisibility(View.VISIBLE);
                }

                // Uses the same map action as GPS mode, with lat and lon read at tap time.
                voir_lieux.setOnClickListener(view -> {
                    try{
                        String uri = "https://www.google.com/maps?q="+data.getString("lat")+","+data.getString("lon");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(mapIntent);
                        }else{
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        }
                    }catch (JSONException JSEX){}
                });
                // A missing "profil" throws here and the outer catch ends the bind silently. The
                // name, description and catalogue views then keep whatever they showed before.
                QueueBitmapGen.getInstance(context).addImage(image,data.getString("profil"),db);
                nom.setText(data.getString("name"));
                if(data.has("commentaire") && !data.getString("commentaire").isEmpty()) {
                    String commentaire = data.getString("commentaire");

                    // Long comments are cut to their first 119 characters plus "...", so a
                    // 150-character comment shows 122 characters. Comments of 120 characters or
                    // fewer are shown whole.
                    if (commentaire.length() > 120) {
                        commentaire = commentaire.substring(0, 119) + "...";
                    }
                    desc.setText(commentaire);
                }else{
                    desc.setVisibility(View.GONE);
                }


                JSONArray jsonArray;
                // "catalogue" is a JSON array encoded as a string. Each entry appends one card,
                // and the container is cleared when a holder is bound again, so each bind shows a
                // single set. A parse error is only logged.
                if(data.has("catalogue") && !data.getString("catalogue").isEmpty()) {
                    try {
                        jsonArray=new JSONArray(data.getString("catalogue"));
                        Log.d("type",String.valueOf(jsonArray.length()));
                        for(int i=0;i<jsonArray.length();i++){
                            addCardViewToLayout(context,catalogueList,jsonArray.getJSONObject(i));
                        }

                    } catch (JSONException e) {
                        Log.d("type",e.toString());
                    }
                }
            } catch (JSONException e) {
            }
        }

        /**
         * Builds one square, rounded card holding a Fresco image view for a catalogue entry and
         * appends it to layout. setdataId passes catalogueList, which it clears on rebind. Sizes
         * are converted from dp, so at density 2.0 the card is 240 by 240 px, with a 20 px right
         * margin and a 40 px corner radius.
         */
        public void addCardViewToLayout(Context context, LinearLayout layout,JSONObject data) {
            // Taille du CardView en pixels
            int largeur = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
            int hauteur = largeur;

            // Marges en pixels
           int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

            // Radius en pixels
            float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

            // Paramètres de mise en page du CardView
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(largeur, hauteur);
            params.setMargins(0, 0, margin, 0);

            // CardView
            CardView cardView = new CardView(context);
            cardView.setLayoutParams(params);
            cardView.setRadius(cornerRadius);
            // Zero elevation gives a flat card with no shadow.
            cardView.setCardElevation(0f);

            // Crée un SimpleDraweeView avec les paramètres de mise en page définis
            SimpleDraweeView draweeView = new SimpleDraweeView(context);
            draweeView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                    // This color shows until the image arrives, and it stays when the entry has no
                    // cover.
                    draweeView.setBackgroundResource(R.color.image_back);
            cardView.addView(draweeView);



            try {
                Uri imageUri = Uri.parse(data.getString("cover"));
                ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                // The decoded image is resized to at most 300 by 300, which keeps these small
                // cards from holding full-size bitmaps.
                int maxWidth = 300;
                int maxHeight = 300;
                ResizeOptions resizeOptions = new ResizeOptions(maxWidth, maxHeight);
                requestBuilder.setResizeOptions(resizeOptions);

                ImageRequest imageRequest = requestBuilder.build();

                // Utilise le contrôleur pour charger l'image
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(draweeView.getController())
                        .build();


                // Charge l'image dans le SimpleDraweeView
                draweeView.setController(controller);
            } catch (JSONException e) {
                // An entry without "cover" keeps the plain background and the error is only logged.
                Log.d("type",e.toString());
            }

            // Ajoute le CardView au LinearLayout
            layout.addView(cardView);
        }


    }
}
