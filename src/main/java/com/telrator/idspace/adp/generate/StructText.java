/*
 * Styles and fills a text post according to its color field. A value starting with # paints the
 * text block, an https value loads a background image 250 dp high, and any other non-empty value
 * switches to plain small text and may show a link preview. The first two styles apply only when
 * commentaire has at most 150 characters, and longer text takes the plain path. With a non-empty
 * color, the comment is then set and shortened to six lines by LinkUtils.
 */
package com.telrator.idspace.adp.generate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;

import org.json.JSONObject;

public class StructText {
    Context context;
    DatabaseManager db;
    /**
     * Starts at 0 and becomes 1 on the first settext call. Nothing in this class resets it, so a
     * StructText instance fills at most one view.
     */
    int bound=0;

    public StructText(Context context,DatabaseManager db) {
        this.context = context;
        this.db=db;
    }

    public void settext(View view,JSONObject jsonObj){
        if(bound==0) {
            ImageView back_post = view.findViewById(R.id.text_back);
            TextView textcontent_body = view.findViewById(R.id.post_text_content);


            bound=1;
            try {
                // An empty color skips all styling and also leaves the text unset, because setText
                // sits inside this branch.
                String color = jsonObj.getString("color");
                if (!color.isEmpty()) {
                    // For example "#FF8800" with a 120-character comment paints the block, while
                    // the same color with 151 characters falls through to the plain branch.
                    if (color.startsWith("#") && jsonObj.getString("commentaire").length() <= 150) {


                        LinearLayout p_text_block = view.findViewById(R.id.post_text_block);

                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setShape(GradientDrawable.RECTANGLE);
                        // parseColor throws on a malformed value such as "#12". The outer catch
                        // logs it and the text is then never set.
                        drawable.setColor(Color.parseColor(color));
                        p_text_block.setBackground(drawable);


                    } else if (color.startsWith("https") && jsonObj.getString("commentaire").length() <= 150) {

                        // The color value is used as the image URL and handed to ImageGen on a new
                        // background thread together with back_post.
                        new Thread(() -> {

                            ImageGen imageGen_cover = new ImageGen(view.getContext(), back_post, color, db);

                        }).start();


                        // 250 dp is converted to pixels for this screen, so density 3 gives 750
                        // pixels.
                        int desiredHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                250,  // Hauteur en dp souhaitée
                                view.getResources().getDisplayMetrics()
                        );

                        ViewGroup.LayoutParams params = back_post.getLayoutParams();
                        params.height = desiredHeight;
                        back_post.setLayoutParams(params);
                    } else {
                        // Plain path: 13 sp text in the theme text color, aligned to the top, full
                        // width, with a transparent background and the background image hidden.
                        textcontent_body.setTextColor(context.getColor(R.color.text_color));

                        textcontent_body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        textcontent_body.setGravity(Gravity.TOP);
                        textcontent_body.setTypeface(textcontent_body.getTypeface(), Typeface.NORMAL);
                        back_post.setVisibility(View.GONE);
                        textcontent_body.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                        textcontent_body.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
                        try {
                            // Unlike the document and listing rows, the link views are not reset
                            // first here. The presence of a url key alone shows the frame, even
                            // when its value is empty.
                            if (jsonObj.has("link_data") && !jsonObj.getString("link_data").isEmpty()) {
                                Log.d("imj-ex", jsonObj.getString("link_data"));
                                JSONObject jsynex = new JSONObject(jsonObj.getString("link_data"));
                                if (jsynex.has("url")) {
                                    View link_frame = view.findViewById(R.id.link_frame);
                                    link_frame.setVisibility(View.VISIBLE);
                                    boolean to_show = false;

                                    if (jsynex.has("title") && !jsynex.optString("title").isEmpty()) {
                                        view.<TextView>findViewById(R.id.link_top).setText(jsynex.optString("title"));
                                        to_show = true;
                                    }

                                    if (jsynex.has("url") && !jsynex.optString("url").isEmpty()) {
                                        // This layout puts the url's domain in link_url and the
                                        // subtitle, passed through getFullDomain, in link_bottom.
                                        view.<TextView>findViewById(R.id.link_url).setText(LinkUtils.getFullDomain(jsynex.optString("url")));
                                        to_show = true;
                                    }

                                    if (jsynex.has("subtitle") && !jsynex.optString("subtitle").isEmpty()) {
                                        view.<TextView>findViewById(R.id.link_bottom).setText(LinkUtils.getFullDomain(jsynex.optString("subtitle")));
                                        to_show = true;
                                    }
                                    if (jsynex.has("cover") && !jsynex.getString("cover").isEmpty()&&jsynex.getString("cover").startsWith("http")) {

                                        to_show = true;
                                        view.findViewById(R.id.link_cover_card).setVisibility(View.VISIBLE);
                                        ImageGen imageGen_profile_link = new ImageGen(view.getContext(), view.<ImageView>findViewById(R.id.link_cover), jsynex.getString("cover"), db);
                                    }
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

                                    // With no title, url, subtitle or cover, the frame shown above
                                    // is hidden again.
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

                    // On the plain path this is the first read of commentaire, so a missing key
                    // throws here after the link preview has already been bound.
                    textcontent_body.setText(jsonObj.getString("commentaire"));
                    // The text is collapsed to 6 lines with "..." followed by the voir_plus string
                    // as the expand suffix.
                    LinkUtils.makeTextViewResizable(textcontent_body, 6, "..."+context.getString(R.string.voir_plus), true);
                }
            } catch (Exception e) {
                Log.d("ini", e.toString());
            }
        }
    }
}
