/*
 * Binds an image post row and resets it for reuse. setData stores the flag and the JSON and feeds
 * givData, then setImage sizes the image from its "size" data, queues the picture load from a
 * worker thread, fills title and comment as link-aware text, shows job-offer details through
 * setEmpoie for posts of type "emploie", and builds the link preview from "link_data". The sur
 * flag stops a second fill after a bind with isNormal 0, and clearRessource undoes the row's
 * state, sur included, so the holder can show another post.
 */
package com.telrator.idspace.adp.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.OpenPost;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.adp.generate.GivData;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.BitmapGen;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;
import com.telrator.idspace.setter.return_follow;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageView img;
    /**
     * When true, the comment is shown in full and job offers show their extra block instead of the
     * option button.
     */
    boolean isdeploy;
    TextView pb_title,page_time;
    TextView pb_comment;
    WindowManager windowManager;
    BitmapGen bitmapGen;
    TextLinkifier lk_title,lk_comment;
    TextView ville,pays;
    boolean isSeeking=false;
    int islect=0;
    int position=0;

    /**
     * Guards setImage: it becomes 1 after a bind with isNormal 0 and is reset only by
     * clearRessource, so later setData calls on the same holder fill nothing until clearRessource
     * runs.
     */
    public int sur=0;
    View vue;
    DatabaseManager db;
    return_follow rtn;
    int isNormal=0;
    GivData givData;
    JSONObject jsn;
    List<String> contact_ip;
    public ImageViewHolder(View view, Context context, DatabaseManager db,boolean deploy) {
        super(view);

        this.vue=view;
        this.isdeploy=deploy;
        windowManager = ((Activity)view.getContext()).getWindowManager();

        rtn=new return_follow(context,db);
        this.givData=new GivData(context,vue,db);
        this.db=db;
        bitmapGen=new BitmapGen();
        pb_title=this.vue.findViewById(R.id.post_body_title);
        pb_comment=this.vue.findViewById(R.id.post_body_comment);
        img=this.vue.findViewById(R.id.post_body_img);
        page_time=this.vue.findViewById(R.id.post_head_title_date);


    }


    public void setData(JSONObject jsnt,int is_selft) {
       this.isNormal=is_selft;
       this.givData.setDatat(jsnt);
       this.jsn=jsnt;

        setImage();
    }

    /**
     * Sets the image view's height from the width and height held in the "size" JSON string. The
     * width used is the view's own, or the screen width while the view is not yet laid out and
     * reports 0.
     */
    private void ratio_apply(JSONObject jsn, ImageView v_imv) throws JSONException {
        if (jsn.has("size")&&!jsn.getString("size").isEmpty()) {
            Log.d("imgratio",",sx.toString()");
            try {
                JSONObject sx = new JSONObject(jsn.getString("size"));
                if (sx.has("color")) {
                    // Stored colors use "/dz" where Color.parseColor needs "#"; an unparsable
                    // color throws IllegalArgumentException, which the catch below logs, so the
                    // height is then left unchanged.
                    String cl=sx.getString("color").replace("/dz","#");
                    v_imv.setBackgroundColor(Color.parseColor(cl));
                }
                Log.d("imgratio",sx.toString());
                float ratio_img=(float) sx.getInt("width") / sx.getInt("height");
                int width=v_imv.getWidth();
                if (width<=0){
                    DisplayMetrics display = new DisplayMetrics();
                    this.windowManager.getDefaultDisplay().getMetrics(display);
                    width=display.widthPixels;
                }


                // Portrait images no narrower than half their height keep a square box: with a
                // 1080 px width and a 900 x 1200 size, ratio 0.75 leaves the height at 1080, and
                // the image is backed by its color or center-cropped. A 400 x 1000 size gives
                // ratio 0.4 and takes the other branch, 1080 / 0.4 = 2700.
                if(sx.getInt("width")<sx.getInt("height")&&ratio_img>0.5) {
                    if (sx.has("color")) {
                        String cl = sx.getString("color").replace("/dz", "#");
                        v_imv.setBackgroundColor(Color.parseColor(cl));

                    } else {
                        v_imv.setAdjustViewBounds(true);
                        v_imv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    }


                }else{
                    // Landscape and very tall images follow their ratio: a 1200 x 800 size gives
                    // ratio 1.5, so a width of 1080 becomes a height of 720.
                    width=(int)(width/ratio_img);
                }
                ViewGroup.LayoutParams params=(ViewGroup.LayoutParams) v_imv.getLayoutParams();
                params.height=width;
                v_imv.setLayoutParams(params);

            }catch (Exception e){
                Log.d("imgratio",e.toString());
            }
        }
    }

    private void setImage() {

        // A nonzero isNormal leaves sur at 0, so such binds refill the row every time setData is
        // called.
        if(sur==0){
            if(isNormal!=0){

            }else{
                sur=1;
            }
            try {
                // A missing "img", "title" or "commentaire" key throws to the outer catch below
                // and skips every later step of the body.
                String img_url = jsn.getString("img");
                // Relative paths get the media host prefix; any value starting with "http",
                // "https" included, is used as it is.
                if(!jsn.getString("img").startsWith("http")){
                    img_url="https://media.example/"+img_url;
                }


                image_to_visio("img");

                String finalImg_url = img_url;
                // The ratio is applied here and the image load runs on a worker thread. A JSON
                // error from ratio_apply is dropped so the image is still queued.
                try {
                    ratio_apply(jsn, img);
                } catch (JSONException e) {
                }
                new Thread(()-> {
                        // The queue is fetched with getInstance inside the worker thread and given
                        // the row's ImageView, the URL and the database there.
                        QueueBitmapGen queue= QueueBitmapGen.getInstance(vue.getContext());
                        queue.addImage(img,finalImg_url,db);



                }).start();

                // Stored text uses "/dz" and "/pc" where "#" and "%" belong; both are restored
                // before display.
                String title=jsn.getString("title").replace("/dz","#").replace("/pc","%");
                if(title.isEmpty()){
                    // An empty title hides its view, and only clearRessource makes it visible
                    // again.
                    pb_title.setVisibility(View.GONE);
                }else{
                    // The linkifier is made only while lk_title is null. clearRessource resets it,
                    // so the next bind makes a new one.
                    if(lk_title==null){
                        lk_title=new TextLinkifier(pb_title,title,Color.parseColor("#1469EC"));
                    }

                }
                String commentaire=jsn.getString("commentaire").replace("/dz","#").replace("/pc","%");
                if(commentaire.isEmpty()){
                    pb_comment.setVisibility(View.GONE);
                }else{
                    if(lk_comment==null){
                        // The text is set before the linkifier is built, and the four-line
                        // collapse with the voir_plus label is applied only when the post is not
                        // deployed; a failure in that step is ignored.
                        pb_comment.setText(commentaire);
                        lk_comment=new TextLinkifier(pb_comment,commentaire,Color.parseColor("#1469EC"));

                        if(!isdeploy) {
                            try {
                                LinkUtils.makeTextViewResizable(pb_comment, 4, vue.getContext().getString(R.string.voir_plus), true);
                            }catch (Exception e){

                            }
                        }

                    }

                }
                try {
                    // Only posts of type "emploie" show the job block; any other type hides it, so
                    // a reused row does not keep it. Errors here, those from setEmpoie included,
                    // are logged by this inner catch.
                    if (jsn.getString("type").equals("emploie")) {
                        vue.findViewById(R.id.emploi_session).setVisibility(View.VISIBLE);
                        setEmpoie(jsn);
                    } else {
                        vue.findViewById(R.id.emploi_session).setVisibility(View.GONE);
                    }


                }catch (Exception e) {
                    Log.d("ini", e.toString());
                }

            } catch (Exception e) {
                Log.d("ini",e.toString());
            }
            // The link preview is handled even when the post body failed to load
            try {

                // The preview frame and the button listener are reset first, so a row without
                // "link_data" shows nothing left from a previous post.
                vue.findViewById(R.id.link_frame).setVisibility(View.GONE);
                vue.findViewById(R.id.action_btn).setOnClickListener(null);
                if (jsn.has("link_data") && !jsn.getString("link_data").isEmpty()) {
                    Log.d("imj-ex",jsn.getString("link_data"));
                    // "link_data" holds a JSON object as a string; an unparsable value throws to
                    // the catch below with the frame already hidden.
                    JSONObject link_data = new JSONObject(jsn.getString("link_data"));
                    if (link_data.has("url") && !link_data.getString("url").isEmpty()) {
                        boolean visible_element_link = false;
                        vue.findViewById(R.id.link_frame).setVisibility(View.VISIBLE);
                        // Without a title, the top line falls back to the URL's domain from
                        // LinkUtils.getFullDomain.
                        if (link_data.has("title") && !link_data.optString("title").isEmpty()) {
                            ((TextView) vue.findViewById(R.id.link_top)).setText(link_data.optString("title"));
                            visible_element_link = true;
                        } else {
                            ((TextView) vue.findViewById(R.id.link_top)).setText(LinkUtils.getFullDomain(link_data.optString("url")));
                        }

                        if (link_data.has("url") && !link_data.optString("url").isEmpty()) {
                            ((TextView) vue.findViewById(R.id.link_bottom)).setText(LinkUtils.getFullDomain(link_data.optString("url")));
                            visible_element_link = true;
                        }

                        if (link_data.has("cover") && !link_data.getString("cover").isEmpty()) {
                            // Only cover URLs starting with "http" show the cover card; ImageGen
                            // is built with the cover view, the URL and the database.
                            if (link_data.getString("cover").startsWith("http")) {
                                vue.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                ImageGen gen= new ImageGen(vue.getContext(),(ImageView) vue.findViewById(R.id.link_cover),link_data.getString("cover"),db);
                                visible_element_link = true;

                            }
                        }

                        if (!visible_element_link) {
                            vue.findViewById(R.id.link_frame).setVisibility(View.GONE);

                        }

                        vue.findViewById(R.id.action_btn).setOnClickListener(view1 -> {
                            try {
                                String sika = link_data.getString("url").trim();
                                if (!sika.startsWith("http://") && !sika.startsWith("https://")) {
                                    sika = "https://" + sika;
                                }
                                Intent urli = new Intent(Intent.ACTION_VIEW, Uri.parse(sika));
                                urli.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                vue.getContext().startActivity(urli);

                            }catch (Exception e){

                                // Any failure, such as no app handling the link
                                // (ActivityNotFoundException), shows the imp00 toast instead.
                                Toast.makeText(vue.getContext(), vue.getContext().getString(R.string.imp00), Toast.LENGTH_SHORT).show();


                            }



                        });
                    }else{
                        vue.findViewById(R.id.link_frame).setVisibility(View.GONE);

                    }

                }


            }catch (Exception e){
                Log.d("imj-ex",e.toString());

            }
        }

    }



    /**
     * Wires img90 to open PictureVisio with the second entry of db.getFile for the post's image
     * URL; values not starting with "http" get the media host prefix, and a missing key throws
     * before the listener is set.
     */
    private void image_to_visio(String key) throws JSONException {
        final String[] img_url = {jsn.getString(key)};
        if (!img_url[0].startsWith("http")) {

            img_url[0] = "https://media.example/" + img_url[0];
        }

        vue.findViewById(R.id.img90).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(vue.getContext(), PictureVisio.class);
                intent.putExtra("image", db.getFile(img_url[0])[1]);
                vue.getContext().startActivity(intent);
            }catch (Exception e){
                Log.d("edrf", e.toString());

            }

        });
    }



    /**
     * Fills the job-offer block from the post JSON and wires its option button to open the post in
     * OpenPost by its "key".
     */
    private void setEmpoie(JSONObject data) {
        // Deployed posts show the expanded block, hide the option button and pad info_block by 7
        // dp converted to pixels.
        if(isdeploy){
            vue.findViewById(R.id.emploie_more).setVisibility(View.VISIBLE);
            vue.findViewById(R.id.option_emploie).setVisibility(View.GONE);
            int dip=LinkUtils.dpToPx(vue.getContext(),7);
            vue.findViewById(R.id.info_block).setPadding(dip,dip,dip,dip);
        }


        Context context=vue.getContext();
        // The job-offer label is appended to whatever page_time shows at this point;
        // clearRessource empties that text, so a refill after it does not append the label twice.
        String date= (String) page_time.getText();
        date+=context.getString(R.string.offre_d_emploie);
        page_time.setText(date);
        vue.findViewById(R.id.option_emploie).setOnClickListener(view -> {
            Intent detail = null;
            try {
                detail = new Intent(context, OpenPost.class);

                // A missing "key" is ignored, and nothing opens.
                detail.putExtra("key", data.getString("key"));
                context.startActivity(detail);
            } catch (JSONException ignored) {

            }
        });

        String[] option_etude=context.getResources().getStringArray(R.array.options_education_level);
        String[] option=context.getResources().getStringArray(R.array.options_job);

        TextView niveau=vue.findViewById(R.id.niveau);
        TextView temps=vue.findViewById(R.id.temps);
        TextView diplome=vue.findViewById(R.id.diplome);
        TextView compete=vue.findViewById(R.id.competence);
        TextView tel=vue.findViewById(R.id.tel);
        TextView web=vue.findViewById(R.id.web);
        TextView email=vue.findViewById(R.id.email);
        try {
            // Each contact or detail line is shown with linkified text only when its key is
            // present and not empty, and is hidden otherwise.
            if (data.has("tel") && !data.getString("tel").isEmpty()) {
                vue.findViewById(R.id.bl_tel).setVisibility(View.VISIBLE);
                TextLinkifier linkify = new TextLinkifier(tel, data.getString("tel"), Color.parseColor("#1469EC"));
            } else {
                vue.findViewById(R.id.bl_tel).setVisibility(View.GONE);

            }
            if (data.has("email") && !data.getString("email").isEmpty()) {
                vue.findViewById(R.id.bl_email).setVisibility(View.VISIBLE);
                TextLinkifier linkify = new TextLinkifier(email, data.getString("email"), Color.parseColor("#1469EC"));
            } else {
                vue.findViewById(R.id.bl_email).setVisibility(View.GONE);

            }
            if (data.has("diplome") && !data.getString("diplome").isEmpty()) {
                vue.findViewById(R.id.bl_diplome).setVisibility(View.VISIBLE);
                TextLinkifier linkdiplome = new TextLinkifier(diplome, data.getString("diplome"), Color.parseColor("#1469EC"));
            } else {
                vue.findViewById(R.id.bl_diplome).setVisibility(View.GONE);

            }
            if (data.has("competence") && !data.getString("competence").isEmpty()) {
                vue.findViewById(R.id.bl_compete).setVisibility(View.VISIBLE);
                TextLinkifier linkify = new TextLinkifier(compete, data.getString("competence"), Color.parseColor("#1469EC"));
            } else {
                vue.findViewById(R.id.bl_compete).setVisibility(View.GONE);

            }
            if (data.has("url") && !data.getString("url").isEmpty()) {
                vue.findViewById(R.id.bl_web).setVisibility(View.VISIBLE);
                TextLinkifier linkify = new TextLinkifier(web, data.getString("url"), Color.parseColor("#1469EC"));
            } else {
                vue.findViewById(R.id.bl_web).setVisibility(View.GONE);

            }

            // "temps" and "etude" are indexes into the options_job and options_education_level
            // arrays, with index 0 when absent; an index past the end throws
            // ArrayIndexOutOfBoundsException, which is not a JSONException and reaches the catch
            // in setImage.
            if (data.has("temps"))
                temps.setText(option[data.getInt("temps")]);
            else {
                temps.setText(option[0]);

            }
            // A non-numeric "temps" or "etude" throws JSONException, caught below, and leaves the
            // later fields as they were.
            if (data.has("etude"))
                niveau.setText(option_etude[data.getInt("etude")]);
            else {
                niveau.setText(option_etude[0]);

            }


        } catch (JSONException e) {

        }
    }


    /**
     * Returns the row to an empty state for reuse: the image, tap listeners, job blocks, texts and
     * date are cleared, title and comment are made visible, and the linkifiers, the JSON and sur
     * are reset so the next setData fills everything again. The link preview is not touched here
     * because setImage resets it on each fill.
     */
    public void clearRessource() {
        img.setImageDrawable(null);
        img.setBackground(null);
        View imageView=vue.findViewById(R.id.img90);
        if(imageView!=null) {
            imageView.setOnClickListener(null);

        }
        imageView=vue.findViewById(R.id.emploi_session);
        if(imageView!=null) {
            imageView.setVisibility(View.GONE);

        }
        imageView=vue.findViewById(R.id.emploie_more);
        if(imageView!=null) {
            imageView.setVisibility(View.GONE);

        }

        imageView=vue.findViewById(R.id.option_emploie);
        if(imageView!=null) {
            imageView.setOnClickListener(null);

        }



        pb_title.setText(null);
        pb_title.setVisibility(View.VISIBLE);
        pb_comment.setText(null);
        pb_comment.setVisibility(View.VISIBLE);
        page_time.setText("");
        lk_title=null;
        lk_comment=null;
        jsn=null;
        contact_ip=null;
        isSeeking=false;
        sur=0;
        Log.d("recy","vue recycler");

    }
}
