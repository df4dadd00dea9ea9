/*
 * Lists app shortcuts as rows built on the contact item layout, each with a title, a subtitle and
 * an image loaded through Fresco. Tapping a row opens the location or the web service screen
 * depending on its "type", passing the whole JSON object along as a string.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.services.ServiceLocation;
import com.telrator.idspace.act.services.ServiceWeb;
import com.telrator.idspace.db.DatabaseManager;

import java.util.List;

import org.json.JSONObject;

public class adpHomeApp extends RecyclerView.Adapter<adpHomeApp.viewHolder> {
    Context context;
    public List<JSONObject> list;
    DatabaseManager db;
    public adpHomeApp(List<JSONObject> list, Context context) {
        this.list = list;
        this.context = context;
        db = ((All)(context.getApplicationContext())).getDb();
    }

    /**
     * Every row uses the same layout, so viewType is not looked at.
     */
    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact,parent,false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        holder.setData(list.get(position),position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public class viewHolder extends RecyclerView.ViewHolder{
        View itemView;
        public viewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
        /**
         * The badge, option button and profile image of the contact layout are hidden and the
         * Fresco cover is shown instead. This happens on every bind, including for recycled rows.
         */
        public void setData(JSONObject datat,int po){
            ImageView imageView = itemView.findViewById(R.id.contact_profil);
            TextView name = itemView.findViewById(R.id.contact_title),
                    txt = itemView.findViewById(R.id.contact_type);
            ImageView more = itemView.findViewById(R.id.contact_badge);
            ImageButton close = itemView.findViewById(R.id.contact_option);
            SimpleDraweeView draweeView = itemView.findViewById(R.id.produit_cover);
            more.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            draweeView.setVisibility(View.VISIBLE);
            // A "lieu" type opens ServiceLocation and a "web" type opens ServiceWeb, each with the
            // object in the "data" extra. Any other type does nothing, and a missing "type" throws
            // in getString and is dropped, so the tap is ignored.
            itemView.setOnClickListener(v -> {
                try {
                     if(datat.has("type") && datat.getString("type").equals("lieu")){
                         Intent intent = new Intent(context, ServiceLocation.class);
                         intent.putExtra("data",datat.toString());
                         context.startActivity(intent);
                     }else {
                         if(datat.getString("type").equals("web")) {
                             Intent intent = new Intent(context, ServiceWeb.class);
                             intent.putExtra("data",datat.toString());
                             context.startActivity(intent);
                         }
                     }
                }catch (Exception ignored){

                }
            });
            // The steps run in order and stop at the first missing key. For example, an object
            // without "subtitle" shows its title but loads no image, keeping the subtitle and
            // picture left from the row's previous bind.
            try {
                Log.d("app",datat.toString());
                name.setText(datat.getString("title"));
                txt.setText(datat.getString("subtitle"));
                ImageRequestBuilder requestBuilder = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(datat.getString("img")));

                // Makes Fresco decode a bitmap scaled to about 300 by 300 instead of the full-size
                // image.
                ResizeOptions resizeOptions = new ResizeOptions(300, 300);
                requestBuilder.setResizeOptions(resizeOptions);

                ImageRequest imageRequest = requestBuilder.build();

                // Passing the old controller lets Fresco reuse it when a recycled row is bound
                // again.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(draweeView.getController())
                        .build();

                draweeView.setController(controller);

            } catch (Exception ignored) {

            }
        }
    }
}
