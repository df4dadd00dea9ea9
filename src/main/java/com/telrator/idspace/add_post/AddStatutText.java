/*
 * Lets the user post a text status over a chosen background. On creation it requests a JSON array
 * of background image paths from the server through reqEE and also renders the copy cached in the
 * app's external files, so choices appear before the network answers. Each path becomes a
 * clickable 48 dp thumbnail card, and tapping one stores the path in back and draws it into the
 * text_back preview. Each array that renders fully is written back to the cache on a background
 * thread. save_data sends the text, back and the session keys through the application's shared
 * PostImg, then closes.
 */
package com.telrator.idspace.add_post;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.VolleyError;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.xhr.reqEE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddStatutText extends AppCompatActivity {
    DatabaseManager db;
    LinearLayout text_back_panel;
    ImageView text_back;

    EditText text;

    PostImg xhr;
    /**
     * Sent as "color"; it keeps this colour string until a card is tapped, after which it holds
     * that card's image path.
     */
    String back = "#000000";

    reqEE xc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_statut_text);

        xc = new reqEE();
        db = ((All)getApplication()).getDb();

        text_back_panel = findViewById(R.id.back_panel);
        text_back = findViewById(R.id.text_back);

        // The network answer arrives after the cached render below has run, so it replaces the
        // cached thumbnails when it comes.
        xc.getSimpleContent(this, db.getConfig(), "https://api.example/data/actu/api/config/v1/get_text_back.php", new reqEE.xhr() {
            @Override
            public void onresponse(String response) {
                struct_back_button(response);
                Log.d("flog", response);
            }

            @Override
            public void onerror(VolleyError error) {
                Log.d("flog", String.valueOf(error));
            }

            @Override
            public void out() {

            }
        });

        try {
            // getData returns null when the cache is missing or unreadable; the parse in
            // struct_back_button then fails and is logged, and no cards are added.
            struct_back_button(getData());
        } catch (Exception ignored) {}
        db = ((All)getApplication()).getDb();

        text = findViewById(R.id.text);

        text_back_panel = findViewById(R.id.back_panel);
        text_back = findViewById(R.id.text_back);


        xhr = ((All) getApplication()).postimg;
        // PostImg is shared with other screens, so the status endpoint is set here each time.
        xhr.setURL("https://api.example/data/actu/api/post/statut.text.php");

        findViewById(R.id.sender).setOnClickListener(view -> save_data());
    }

    public String getData() {
        // Lines are joined without separators, which is harmless for JSON but drops any line
        // breaks inside string values.
        File file = new File(getExternalFilesDir(null), "idspace/dataobjets/text_back.json");

        if (!file.exists()) {
            Log.d("rl", "fichier 404");
            return null;
        }

        StringBuilder jsonBuilder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("rl", e.toString());
            return null;
        }

        return jsonBuilder.toString();

    }

    private void struct_back_button(String response) {

        try {
            JSONArray jsonArray = new JSONArray(response);

            // Vider avant d'ajouter les nouvelles données (si nécessaire)
            text_back_panel.removeAllViews();

            for (int i = 0; i < jsonArray.length(); i++) {

                // Création de la CardView
                CardView cardView = new CardView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The margins and radius are raw pixels, while the image size below is converted
                // from dp: 48 dp at density 2.0 gives 96 pixels.
                params.setMargins(16, 16, 16, 16); // Marges autour de la carte
                cardView.setLayoutParams(params);
                cardView.setRadius(12); // Rayon des bords arrondis
                cardView.setCardElevation(0); // Élévation (ombre) de la carte

                // Ajout de l'image dans la carte
                ImageView imageView = new ImageView(this);
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()); // Taille de l'image en dp
                ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(size, size);
                imageView.setLayoutParams(imageParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // Centrer l'image
                new ImageGen(this, imageView, jsonArray.getString(i), db);

                // A final copy so the click lambda captures this card's path, not the loop index.
                final String imagePath = jsonArray.getString(i);

                // Ajout d'un écouteur de clic
                cardView.setOnClickListener(view -> {
                    Log.d("flog", "e-.toString()");
                    try {
                        back = imagePath;
                        new ImageGen(this, text_back, imagePath, db);
                    } catch (Exception f) {
                        Log.d("flog", f.toString());
                    }
                });

                // Ajout de l'image dans la carte
                cardView.addView(imageView);

                // Ajout de la carte dans le layout
                text_back_panel.addView(cardView);
            }

            // Reached only if every element parsed, so the cache is rewritten only with an array
            // that rendered fully.
            new Thread(() -> {
                ((All)getApplication()).save_file_data(response, "idspace/dataobjets/text_back.json");
            }).start();

        } catch (Exception e) {
            // Gérer l'erreur de parsing ou autres
            Log.d("flog", e.toString());
        }
    }

    /**
     * An empty text shows a toast and stays; otherwise finish runs even if building the body
     * threw, since it sits outside the try.
     */
    private void save_data() {
        if (!text.getText().toString().isEmpty()) {
            Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();

            JSONObject config = db.getConfig();

            JSONObject img_detail = new JSONObject();

            try {
                xhr.jsonBody.put("key", config.getString("session_serie"));
                xhr.jsonBody.put("session", config.getString("session_timbre"));
                xhr.jsonBody.put("serie", config.getString("serie"));
                xhr.jsonBody.put("directive", config.getString("directive"));
                xhr.jsonBody.put("timbre", config.getString("timbre"));
                xhr.jsonBody.put("color", back);
                xhr.jsonBody.put("cmt", text.getText().toString());
                xhr.send();
                Log.d("sen", "de");
            } catch (Exception s) {
                Log.d("sen", s.toString());
            }

            finish();

        } else {
            Toast.makeText(this, "Aucun Fichier", Toast.LENGTH_SHORT).show();
        }
    }
}
