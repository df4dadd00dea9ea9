/*
 * Shows notification records (JSONObjects) in a RecyclerView, choosing a row layout from each
 * record's "type" string. getItemViewType maps "txt" to 0, the three comment types to 1 and
 * everything else to 8. onCreateViewHolder inflates item_notification, item_post_notification or
 * item_post_none for those values. onBindViewHolder sends "txt" rows to setData and comment rows
 * to setDataPost, and leaves other rows unbound. Both bind methods fill text, relative date and
 * icon and wire taps that open OpenPost or page; setDataPost also parses the nested "action" JSON
 * to show post, page and reply links.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.page.page;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpNotification extends RecyclerView.Adapter<AdpNotification.viewHolder> {
    public List<JSONObject> list;

    Context context;

    DatabaseManager db;



    /**
     * The database is passed in here rather than read from the application, and both bind methods
     * hand it to image loading.
     */
    public AdpNotification(List<JSONObject> loop, Context context, DatabaseManager db){
        this.list = loop;
        this.context = context;

        this.db = db;
        // Stable ids let RecyclerView match rows across data changes by getItemId instead of by
        // position.
        setHasStableIds(true);
    }


    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The layout depends on the value from getItemViewType: 0 and 1 have their own layouts,
        // and any other value, in practice 8, gets the placeholder item_post_none.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);

            return new viewHolder(view);
        }



        if(viewType == 1) {
            View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_notification, parent, false);

            return new viewHolder(vue);
        } else {

            View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_none, parent, false);

            return new viewHolder(vue);
        }








    }


    @Override
    public int getItemViewType(int position) {

        // A record without a "type" key makes getString throw; the catch logs, and the method
        // returns 8, so the row gets the placeholder layout instead of crashing.
        try {
            String type = list.get(position).getString("type");

            if(type.equals("txt")) {
                return 0;
            }





            // comment, comment_rep and comment_mention share view type 1 and one layout;
            // onBindViewHolder repeats this same test to choose setDataPost.
            if(type.equals("comment_mention") || type.equals("comment_rep") || type.equals("comment")) {

                return 1;

            }







            return 8;

        }catch (Exception e) {

            Log.d("inid",toString());

        }
        return 8;

    }

    @Override
    public long getItemId(int position) {
        JSONObject item = list.get(position);

        try {
            // The id is the hash of the record's "id" string; when that key is missing,
            // "fallback_<position>" is hashed instead, e.g. "fallback_3" at position 3. Records
            // with equal id strings get equal ids.
            return item.optString("id", item.optString("id", "fallback_" + position)).hashCode();
        } catch (Exception e) {
            return position;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {


        //get data de aDPTER position at JSON::
        try {

            // Rows of view type 8 match neither test and are not bound; a missing type throws here
            // and is swallowed.
            String type = list.get(position).getString("type");

            if(type.equals("txt")) {
                JSONObject jsn = list.get(position);
                holder.setData(jsn, position);

            }



            if(type.equals("comment_mention") || type.equals("comment_rep") || type.equals("comment")) {
                JSONObject jsn = list.get(position);
                holder.setDataPost(jsn, position);

            }







        } catch (JSONException e) {
        }


    }



    @Override
    public int getItemCount() {
        return list.size();
    }


    public class viewHolder extends RecyclerView.ViewHolder {
        //Profil
        ImageView prf;
        /**
         * repondre, see_page, see_post and cover belong to the comment layout, so they are looked
         * up in setDataPost rather than in the constructor.
         */
        TextView value, time, repondre, see_page, see_post;
        SimpleDraweeView cover;




        //view
        View vue;


        public viewHolder(@NonNull View view) {
            super(view);
            this.vue = view;

            //btn
            value = vue.findViewById(R.id.post_head_title);
            time = vue.findViewById(R.id.post_head_title_date);
            prf = vue.findViewById(R.id.post_head_profil);




        }

        public void setData(JSONObject jsn, int position){

            try {

                value.setText(jsn.getString("value"));
                // "date" is read as a string and parsed to a long before GetInfoTime turns it into
                // a relative label. A non-numeric date throws NumberFormatException, and the outer
                // catch then skips the icon and the tap setup.
                time.setText(GetInfoTime.getRelativeTime(Long.parseLong(jsn.getString("date"))));

                String c = jsn.getString("icon");
                // Icons not starting with https are relative and get the media base URL prepended;
                // https URLs are used unchanged.
                if(!jsn.getString("icon").startsWith("https")) { c = "https://media.example/" +c;};
                new ImageGen(context, prf, c, db);


                // A tap opens OpenPost with "key" for "txt" records, or page with "key" as the
                // ipost extra for "connect_txt"; for any other type the tap does nothing.
                vue.setOnClickListener(v -> {
                    try {
                        if(jsn.getString("type").equals("txt")) {
                            Intent intent = new Intent(context, OpenPost.class);
                            intent.putExtra("key", jsn.getString("key"));
                            context.startActivity(intent);
                        }

                        if(jsn.getString("type").equals("connect_txt")) {
                            Intent intent = new Intent(context, page.class);
                            intent.putExtra("ipost", jsn.getString("key"));
                            context.startActivity(intent);
                        }


                    } catch (Exception ignored) {}
                });


            } catch (Exception e) {

            }






        }

        public void setDataPost(JSONObject jsn, int position){


            try {

                Log.d("jsn", jsn.toString());

                // Looked up on every bind, from item_post_notification, the layout that view type
                // 1 rows use.
                cover = vue.findViewById(R.id.cover);
                see_page = vue.findViewById(R.id.see_page);
                see_post = vue.findViewById(R.id.see_post);
                repondre = vue.findViewById(R.id.repondre);



                value.setText(jsn.getString("value"));
                time.setText(GetInfoTime.getRelativeTime(Long.parseLong(jsn.getString("date"))));

                String c = jsn.getString("icon");
                if(!jsn.getString("icon").startsWith("https")) { c = "https://media.example/" +c;};
                new ImageGen(context, prf, c, db);



                // Default row tap, the same as in setData. When action parses it is replaced
                // below; otherwise it stays.
                vue.setOnClickListener(v -> {
                    try {
                        if(jsn.getString("type").equals("txt")) {
                            Intent intent = new Intent(context, OpenPost.class);
                            intent.putExtra("key", jsn.getString("key"));
                            context.startActivity(intent);
                        }

                        if(jsn.getString("type").equals("connect_txt")) {
                            Intent intent = new Intent(context, page.class);
                            intent.putExtra("ipost", jsn.getString("key"));
                            context.startActivity(intent);
                        }


                    } catch (Exception ignored) {}
                });


                // "action" holds a JSON object encoded as a string, e.g.
                // {"key":"p1","comment":"c9","emet":"u2"}. It is parsed here, and a parse failure
                // lands in the catch that hides the bud area.
                if(jsn.has("action") && !jsn.getString("action").isEmpty()) {


                    try {

                        // bud is shown before parsing so that the catch can hide it again if the
                        // string is not valid JSON.
                        vue.findViewById(R.id.bud).setVisibility(View.VISIBLE);
                        JSONObject action = new JSONObject(jsn.getString("action"));

                        if(action.has("key")) {

                            String key = jsn.optString("key");

                            if(key.equals("post")) {
                                String post = jsn.optString("post");
                            }

                            // Shown when action has key, which the click reads.
                            see_post.setVisibility(View.VISIBLE);
                            see_post.setOnClickListener(v -> {
                                try {
                                    Intent intent = new Intent(vue.getContext(), OpenPost.class);
                                    intent.putExtra("key", action.getString("key"));
                                    vue.getContext().startActivity(intent);
                                } catch (JSONException ignored) {}
                            });
                        } else {
                            // Without an action key the link is hidden, so a recycled row does not
                            // keep a link to another notification's post.
                            see_post.setVisibility(View.GONE);
                        }

                        if(action.has("cover") && !action.getString("cover").isEmpty()) {

                            // The cover is queued through the shared QueueBitmapCycle instance
                            // rather than ImageGen; without an action cover nothing is queued on
                            // this bind.
                            QueueBitmapCycle.getInstance(context).addImage(cover, action.getString("cover"), db);

                        }

                        // emet is the account to open: when present, see_page is shown and its tap
                        // opens page with emet as the ipost extra; when absent or empty the link
                        // is hidden.
                        if(action.has("emet") && !action.getString("emet").isEmpty()) {

                            see_page.setVisibility(View.VISIBLE);

                            see_page.setOnClickListener(v -> {
                                try {
                                    Intent intent = new Intent(vue.getContext(), page.class);
                                    intent.putExtra("ipost", action.getString("emet"));
                                    vue.getContext().startActivity(intent);
                                } catch (JSONException ignored) {}
                            });

                        }else {

                            see_page.setVisibility(View.GONE);

                        }


                        // Replaces the default tap for comment rows: OpenPost gets the post "key",
                        // "pointer" set to the action's comment value, the record type, and the
                        // whole action as "data". If action lacks "comment", the inner catch drops
                        // the tap silently.
                        vue.setOnClickListener(view -> {

                            try {
                                if(jsn.getString("type").equals("comment") || jsn.getString("type").equals("comment_rep") || jsn.getString("type").equals("comment_mention")) {

                                    try {
                                        Intent intent = new Intent(vue.getContext(), OpenPost.class);
                                        intent.putExtra("key", action.getString("key"));
                                        intent.putExtra("pointer", action.getString("comment"));
                                        intent.putExtra("type", jsn.getString("type"));
                                        intent.putExtra("data", action.toString());
                                        intent.putExtra("action", "comment");
                                        vue.getContext().startActivity(intent);
                                    } catch (Exception ignored) {}

                                };
                            } catch (JSONException e) {

                            }





                        });

                        // Sends the same extras as the row tap, plus action2 set to "ans", which
                        // is the only difference between the two.
                        repondre.setOnClickListener(view -> {

                            try {

                                Intent intent = new Intent(vue.getContext(), OpenPost.class);
                                intent.putExtra("key", action.getString("key"));
                                intent.putExtra("pointer", action.getString("comment"));
                                intent.putExtra("type", jsn.getString("type"));
                                intent.putExtra("data", action.toString());
                                intent.putExtra("action", "comment");
                                intent.putExtra("action2", "ans");


                                vue.getContext().startActivity(intent);
                            } catch (Exception ignored) {}

                        });


                    } catch (JSONException e) {

                        View bud = vue.findViewById(R.id.bud);
                        bud.setVisibility(View.GONE);



                    }

                } else {
                    // No action: both links are hidden and the reply listener is cleared, so a
                    // recycled row does not reopen an earlier notification.
                    see_post.setVisibility(View.GONE);
                    see_page.setVisibility(View.GONE);
                    repondre.setOnClickListener(null);
                }//endif







            } catch (Exception e) {

            }





        }// end set Data Post





    }

}
