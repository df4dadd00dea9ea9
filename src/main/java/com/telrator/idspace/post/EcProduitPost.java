/*
 * Shows one product listing, found by the key passed in the Intent extra "key". onCreate binds the
 * views and calls openpost, which sends the key through reqEE.getKeyPost and, on a reply, stores
 * the first JSON object in postJson and calls struct to fill the screen. process, success and
 * error switch the loading, content and offline panels, and tapping the offline panel calls
 * openpost again. postJson is shared state: the click handlers set up in struct read it when
 * tapped, so they always use the most recently loaded post.
 */
package com.telrator.idspace.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.getCommentData;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.TextLinkifier;
import com.telrator.idspace.page.page;
import com.telrator.idspace.xhr.reqEE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcProduitPost extends AppCompatActivity {
    DatabaseManager database;
    reqEE xhrRequest;
    WindowManager windowManager;
    LinearLayout loading,panel,chargement,none_connection;
    String key = "ywryrwyu823567fjfshf";
    JSONObject postJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_ec_produit_post);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar),this);
        // The "key" extra replaces the field's default, and openpost sends it as the last argument
        // of the request.
        String tup =getIntent().getStringExtra("key");
        Log.d("app_ec",tup);
        key = tup;



        database = ((All) getApplication()).getDb();
        xhrRequest = new reqEE();
        loading =  findViewById(R.id.loading);
        panel =  findViewById(R.id.panel);
        chargement =  findViewById(R.id.chargement);
        none_connection =  findViewById(R.id.none_connection);
        // Starts empty, and openpost replaces it with the first object of each non-empty reply.
        postJson = new JSONObject();
        openpost();
        // Retries the whole load from the offline panel, going back through process().
        none_connection.setOnClickListener(v -> {
            openpost();
        });
        // struct reads this only from the response callback, which runs after onCreate has
        // returned, so it is already set by then.
        windowManager = getWindowManager();





    }

    /**
     * Fills every detail view from postJson. A missing required key ("img", "title",
     * "commentaire", "prix", "x_name", "x_profil", "timestamp") throws and lands in the outer
     * catch, so the views after that point keep their layout defaults.
     */
    public void struct() {

        try {
            TextView postheadtitle = findViewById(R.id.post_body_title),
                    postbodycomment = findViewById(R.id.post_body_comment),
                    ec_prix = findViewById(R.id.ec_prix);

            ImageView post_img = findViewById(R.id.post_body_img);
            String imgurl = postJson.getString("img");
            // A relative image path is made absolute by adding the fixed site prefix in front of
            // it.
            if (!postJson.getString("img").startsWith("http")) {
                imgurl = "https://space.telrator.com/" + imgurl;
            }
            if (postJson.has("size") && !postJson.getString("size").isEmpty()) {
                Log.d("imgratio", ",sx.toString()");
                try {
                    JSONObject sx = new JSONObject(postJson.getString("size"));
                    Log.d("imgratio", sx.toString());
                    // "size" holds a JSON string nested inside the post. The float cast keeps the
                    // fraction: 800x600 gives 1.333, and a 1080 px width then gives a height of
                    // 810.
                    float ratio = (float) sx.getInt("width") / (sx.getInt("height"));
                    int wx = post_img.getWidth();

                    // Before the first layout pass the view reports width 0, so the full display
                    // width is used instead.
                    if (wx <= 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                        wx = displayMetrics.widthPixels;
                    }
                    int hx = (int) (wx / ratio);

                    ViewGroup.LayoutParams params = post_img.getLayoutParams();
                    params.height = hx;
                    post_img.setLayoutParams(params);
                } catch (Exception ex) {
                    Log.d("imgratio", ex.toString());
                }
            }

            new ImageGen(this, post_img, imgurl, database);
            // The server escapes "#" as "/dz" and "%" as "/pc", and both are restored here and in
            // the comment text below.
            String title = postJson.getString("title").replace("/dz", "#").replace("/pc", "%");
            if (title.isEmpty()) {
                postheadtitle.setVisibility(View.GONE);
            } else {
                new TextLinkifier(postheadtitle, title, Color.parseColor("#1469EC"));
            }

            String textaffiche = postJson.getString("commentaire").replace("/dz", "#").replace("/pc", "%");

            if (textaffiche.isEmpty()) {
                postbodycomment.setVisibility(View.GONE);
            } else {
                postbodycomment.setText(textaffiche);
                new TextLinkifier(postbodycomment, textaffiche, Color.parseColor("#1469EC"));
            }
            // The suffix defaults to "F" and switches to "€" only when "devise" is present and
            // equal to "1".
            String ch = "F";
            if (postJson.has("devise")) {
                if (postJson.getString("devise").equals("1")) {
                    ch = "€";
                }

            }
            ec_prix.setText(postJson.getString("prix") + " " + ch);
            TextView pays = findViewById(R.id.account_pays), ville = findViewById(R.id.account_ville);
            LinearLayout loc = findViewById(R.id.account_location),tel=findViewById(R.id.apt_tel),wa=findViewById(R.id.apt_wa);
            // The phone and WhatsApp handlers read "tel" from postJson at click time. A missing
            // "tel" is logged and the tap does nothing.
            tel.setOnClickListener(v->{
                try {
                    String tuurl = "tel:" + postJson.getString("tel");
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tuurl));
                    startActivity(telegramIntent);
                } catch (JSONException e) {
                    Log.d("ecproduitpost", e.toString());
                }

            });
            wa.setOnClickListener(v->{
                try {
                    String tuurl = "https://wa.me/" + postJson.getString("tel");
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tuurl));
                    startActivity(telegramIntent);
                } catch (JSONException e) {
                    Log.d("ecproduitpost", e.toString());
                }


            });
            // The country falls back to "pays_location", and the whole location row is hidden only
            // when both values are empty, while an empty city hides just the city. This block has
            // its own catch, so missing location keys do not stop the rest of struct.
            try {
                pays.setText(postJson.getString("pays"));
                ville.setText(postJson.getString("ville"));
                if (postJson.getString("pays").equals("")) {
                    pays.setText(postJson.getString("pays_location"));
                    if (postJson.getString("pays_location").equals("")) {
                        loc.setVisibility(View.GONE);
                    }
                }
                if (postJson.getString("ville").equals("")) {
                    ville.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                Log.d("pays_ec", ex.toString());
            }
            TextView cart_objet = findViewById(R.id.cart_objet), cart_expire = findViewById(R.id.cart_expire),cart_tel=findViewById(R.id.cart_tel);
            // These optional fields are set only when they are present and non-empty; otherwise
            // the layout's own text stays.
            if (postJson.has("objet")) {
                if (!postJson.getString("objet").isEmpty()) {
                    cart_objet.setText(postJson.getString("objet"));
                }
            }
            if (postJson.has("tel")) {
                if (!postJson.getString("tel").isEmpty()) {
                    cart_tel.setText(postJson.getString("tel"));
                }
            }

            if (postJson.has("expire_date")) {
                if (!postJson.getString("expire_date").isEmpty()) {
                    // "expire_date" must parse as a long. A non-numeric value throws
                    // NumberFormatException into the outer catch and skips everything after it.
                    cart_expire.setText(GetInfoTime.getRelativeTime(Long.parseLong(postJson.getString("expire_date"))));
                }
            }

            TextView post_head_title = ((TextView) findViewById(R.id.post_head_title));
            post_head_title.setText(postJson.getString("x_name"));
            ImageView prof = findViewById(R.id.post_head_profil);
            new ImageGen(this, prof, postJson.getString("x_profil"), database);

            // A tap on the avatar opens page with the author's "x_ipost". If that key is missing,
            // the tap does nothing and logs nothing.
            prof.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(this, page.class);
                    intent.putExtra("ipost", postJson.getString("x_ipost"));
                    startActivity(intent);
                } catch (JSONException e) {
                }

            });
            ImageView postbodybadge = findViewById(R.id.post_head_badge);
            // The badge is hidden first and shown again only when "certifier" equals 1, so a
            // reload cannot leave it showing by mistake.
            postbodybadge.setVisibility(View.GONE);
            if (postJson.has("certifier")) {
                if (postJson.getInt("certifier") == 1) {
                    postbodybadge.setVisibility(View.VISIBLE);
                }
            }
            /*option*/
            ImageButton option = findViewById(R.id.post_head_option), option_r = findViewById(R.id.post_head_option_r);
            option.setImageResource(R.drawable.chat_fill);
            /*!option*/
            option.setOnClickListener(v -> {
                try {
                    getopencomment(this, postJson.getString("key"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            });
            option_r.setOnClickListener(v -> {
                try {
                    congigoption();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            });


            TextView post_head_title_date = findViewById(R.id.post_head_title_date);
            GetInfoTime gt = new GetInfoTime();

            // The timestamp is parsed last, so a bad value here affects only this date text.
            post_head_title_date.setText(gt.getRelativeTime(Long.parseLong(postJson.getString("timestamp"))));


        } catch (Exception ex) {
            Log.d("ecproduitpost", ex.toString());
        }

    }

    /**
     * Only constructs getCommentData with the context, the key and the current postJson; the
     * instance is not kept.
     */
    private void getopencomment(Context ctx, String post_key) {

        getCommentData comment_data = new getCommentData(ctx, post_key, postJson);


    }

    /**
     * Builds the options handler from the current postJson and loads it at once.
     */
    private void congigoption() throws JSONException {
        getPostOPtion optionv = new getPostOPtion(this, postJson);
        optionv.load();

    }

    /**
     * Loading state: content hidden, loading and chargement shown, offline panel hidden.
     */
    public void process() {

        panel.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.GONE);
        chargement.setVisibility(View.VISIBLE);

    }

    /**
     * Content state: loading hidden, but chargement stays visible as it does in process().
     */
    public void success() {
        panel.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        none_connection.setVisibility(View.GONE);
        chargement.setVisibility(View.VISIBLE);

    }

    /**
     * Failure state: loading and the tappable offline panel shown, chargement hidden.
     */
    public void error() {
        panel.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        none_connection.setVisibility(View.VISIBLE);
        chargement.setVisibility(View.GONE);

    }

    public void openpost() {
        process();
        // Sends the stored configuration together with the key read in onCreate.
        xhrRequest.getKeyPost(this, database.getConfig(), new reqEE.xhr() {
            @Override
            public void onresponse(String response) {
                // success() runs before the reply is parsed. An empty array or a parse failure
                // then switches to error() and sets the message texts.
                success();

                try {

                    JSONArray rtz = new JSONArray(response);
                    // An empty array means no post matches the key, and it gets the same message
                    // as a parse failure.
                    if (rtz.length() == 0) {
                        error();
                        TextView repose = findViewById(R.id.repose), repose_with = findViewById(R.id.repose_with);
                        repose.setText("La page demander est désactiver ou Supprimer");
                        repose_with.setText("Aucun Donné");
                        return;
                    }
                    // Only the first element is used, and any further objects are ignored.
                    postJson = rtz.getJSONObject(0);
                    struct();


                } catch (Exception ex) {

                    error();
                    TextView repose = findViewById(R.id.repose), repose_with = findViewById(R.id.repose_with);
                    repose.setText("La page demander est désactiver ou Supprimer");
                    repose_with.setText("Aucun Donné");
                }


            }

            @Override
            public void onerror(VolleyError error) {

                // A network failure shows the offline panel but leaves the message texts as they
                // were.
                error();

            }

            @Override
            public void out() {

            }
        }, key);
    }

}
