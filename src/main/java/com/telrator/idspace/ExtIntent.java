/*
 * Routes links opened with ACTION_VIEW to the matching screen, both at launch and when the running
 * activity gets a new intent. The link is first split into query pairs. A query holding "r" sends
 * its value to OpenPost as "key". A link with no query pairs sends the path segment after "@/" to
 * page as "ipost", but only when the expected host sits just before "/@". A routed link finishes
 * this activity; any other link leaves it on its own empty layout.
 */
package com.telrator.idspace;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.page.page;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExtIntent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_ext_intent);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });




        // Gère le premier lancement via intent
        handleIntent(getIntent());
    }

    private void handleIntent(android.content.Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;

        android.net.Uri data = intent.getData();
        if (data == null) return;

        String url = data.toString();
        url = url.replace("//", "/");

        Log.d("URL_REÇUE", "Lien ouvert : " + url);

        String inteurl=url;
        Log.d("inteurl", inteurl);
        String rr=null;

        if(inteurl!=null) {
            JSONObject data_url = getQueryParamsAsJson(inteurl);
            try {
                // A query that has pairs but no "r" falls through both branches, so nothing opens.
                if (data_url.length() != 0) {
                    if (data_url.has("r")) {
                        rr=data_url.getString("r");
                        Intent i=new Intent(this, OpenPost.class);
                        i.putExtra("key",rr);
                        startActivity(i);
                        finish();
                    }

                } else {
                    // Sinon lien de page : .../@/identifiant
                    Log.d("cint", " ce type");
                    // Only reached when no query pair was found; e.g. "https:/host/@/alice/posts"
                    // gives "alice", and the host check must pass as well.
                    String result = extractValueAfterAt(inteurl);
                    if (result != null) {
                        if(inteurl.contains("social.example/@")) {
                            Intent k=new Intent(this, page.class);
                            k.putExtra("ipost", result);
                            startActivity(k);
                            finish();
                        }
                    }

                }
            }catch (Exception dd){
                // A failure from getString or startActivity is only logged, and this screen stays
                // open.
                Log.d("Lien reçu",dd.toString());
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // A later link reaches the running instance here and goes through the same routing.
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    /**
     * Only the text between the first and second "?" is read, and each "&" pair is split at its
     * first "=": "a?r=42&x&y=1=2" gives {"r":"42","x":"","y":"1=2"}. Values are not URL-decoded,
     * and a repeated key keeps its last value. A URL ending in "?" throws on the index below, and
     * the catch then returns an empty object.
     */
    public static JSONObject getQueryParamsAsJson(String url) {
        JSONObject result = new JSONObject();
        try {
            String query = "";
            if (url.contains("?")) {
                query = url.split("\\?")[1];
            }

            if (!query.isEmpty()) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyVal = pair.split("=", 2);
                    if (keyVal.length > 0) {
                        String key = keyVal[0];
                        String value = keyVal.length > 1 ? keyVal[1] : "";
                        result.put(key, value);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * The "+" accepts several slashes after "@", and the group stops at the next "/"; the first
     * match wins, and a URL without "@/" gives null.
     */
    public static String extractValueAfterAt(String url) {
        if (url == null) return null;

        // Capture le segment qui suit @ et une ou plusieurs barres obliques
        Pattern pattern = Pattern.compile("@/+([^/]+)");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
