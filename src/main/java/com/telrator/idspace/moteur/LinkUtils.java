/*
 * Static helpers shared across screens. They size views to the system bars, caching each bar
 * height in AppSession so later calls skip the lookup. They also resize ViewPager2, GridView and
 * RecyclerView to their content, format numbers and prices, read and write text files under the
 * app's files directory, check input strings, and style or truncate TextViews. Link previews take
 * two steps: getUrlMeta posts a URL to the server and hands the raw reply to a callback, and
 * onurlreponse can build a title, subtitle and cover card from such a reply.
 */
package com.telrator.idspace.moteur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.xhr.xHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LinkUtils {

    /**
     * Base address of the server API; getUrlMeta appends its endpoint path to it.
     */
    public static final String SERVER = "https://app.example/data/actu/api/";


    /**
     * Returns the status bar height in pixels. On API 30+ it reads the top status bar inset of the
     * current window metrics; older versions fall back to the framework dimen resource. The result
     * stays 0 if that resource id is not found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            return windowInsets.getInsets(WindowInsets.Type.statusBars()).top;
        } else {
            // Fallback pour versions plus anciennes
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Same approach as getStatusBarHeight, but it reads the bottom inset of the navigation bars or
     * the navigation_bar_height dimen, and gives 0 when neither yields a value.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            return windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        } else {
            // Fallback pour versions plus anciennes
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }
    /**
     * Sets the view's height to the status bar height and leaves its width alone. The height is
     * cached in the shared AppSession field AppHeadValue, where 0 means not yet measured: the
     * first call computes and stores it, and later calls reuse it. If the real height is 0 it is
     * recomputed on every call. The view must already have LayoutParams.
     */
    public static void setViewHeightToStatusBar(View view, Activity activity) {
        // Obtenir la hauteur de la barre de statut
        int statusBarHeight = AppSession.getInstance(activity.getApplicationContext()).AppHeadValue;
        if(AppSession.getInstance(activity.getApplicationContext()).AppHeadValue==0)
        {
            statusBarHeight = getStatusBarHeight(activity);
            AppSession.getInstance(activity.getApplicationContext()).AppHeadValue = statusBarHeight;
        }

        // Obtenir les LayoutParams actuels de la vue
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Définir la hauteur de la vue uniquement (largeur inchangée)
        layoutParams.height = statusBarHeight;

        // Appliquer les nouveaux LayoutParams à la vue
        view.setLayoutParams(layoutParams);
    }
    /**
     * Mirror of setViewHeightToStatusBar that uses the navigation bar height and the
     * AppBottomValue cache field; the local statusBarHeight holds the navigation bar height.
     */
    public static void setViewHeightToNavigationBar(View view, Activity activity) {
        // Obtenir la hauteur de la barre de navigation
        int statusBarHeight = AppSession.getInstance(activity.getApplicationContext()).AppBottomValue;
        if(AppSession.getInstance(activity.getApplicationContext()).AppBottomValue==0)
        {
            statusBarHeight = getNavigationBarHeight(activity);
            AppSession.getInstance(activity.getApplicationContext()).AppBottomValue = statusBarHeight;
        }

        // Obtenir les LayoutParams actuels de la vue
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Définir la hauteur de la vue uniquement (largeur inchangée)
        layoutParams.height = statusBarHeight;

        // Appliquer les nouveaux LayoutParams à la vue
        view.setLayoutParams(layoutParams);
    }

    public static String getPlatformType(String url) {
        if (url == null) {
            return "unknown";
        }

        String lowerCaseUrl = url.toLowerCase();

        if (lowerCaseUrl.contains("youtube.com") || lowerCaseUrl.contains("youtu.be")) {
            return "youtube";
        } else if (lowerCaseUrl.contains("tiktok.com")) {
            return "tiktok";
        } else if (lowerCaseUrl.contains("facebook.com")) {
            return "facebook";
        } else if (lowerCaseUrl.contains("fb.watch")) {
            return "facebook_watch";
        } else {
            return "unknown";
        }
    }

    /**
     * Abbreviates counts. Below 1000 the number is printed as is. Otherwise it is divided by the
     * unit and printed with one decimal, then ".0" is stripped: with a dot as decimal separator,
     * 1500 gives "1.5K" and 2000000 gives "2M". Negative numbers all fall in the first branch.
     */
    public static String formatNumber(long number) {
        // Format abrégé : K (milliers), M (millions), B (milliards)
        if (number < 1000L) {
            return String.valueOf(number);
        } else if (number < 1000000L) {
            return String.format("%.1fK", number / 1000.0).replace(".0", "");
        } else if (number < 1000000000L) {
            return String.format("%.1fM", number / 1000000.0).replace(".0", "");
        } else {
            return String.format("%.1fB", number / 1000000000.0).replace(".0", "");
        }
    }

    /**
     * Resizes the ViewPager2 to the natural height of the page at position. The work is posted so
     * it runs after pending layout, when the page's view holder may exist. The pager's first child
     * is its internal RecyclerView. If that position has no bound holder yet, nothing changes.
     */
    public static void adjustViewPagerHeight(ViewPager2 viewPager2, int position) {
        viewPager2.post(() -> {
            // Obtenir le RecyclerView interne
            RecyclerView recyclerView = (RecyclerView) viewPager2.getChildAt(0);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

            if (viewHolder != null) {
                View view = viewHolder.itemView;
                // The page is measured at the pager's exact width and unbounded height, so the
                // measured height is what its content needs.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(viewPager2.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int height = view.getMeasuredHeight();

                // Ajuster la hauteur du ViewPager2
                ViewGroup.LayoutParams params = viewPager2.getLayoutParams();
                params.height = height;
                viewPager2.setLayoutParams(params);
            }
        });
    }

    public static String formatPrice(double price, String unite) {
        // Uses French grouping and decimal symbols, so 1234.5 becomes "1 234,5" with the locale's
        // grouping space. The unit is appended after a space only when it is non-empty.
        NumberFormat formatter = NumberFormat.getInstance(Locale.FRENCH);
        String formattedPrice = formatter.format(price);
        if (unite != null && !unite.isEmpty()) {
            formattedPrice += " " + unite;
        }
        return formattedPrice;
    }

    /**
     * Sets the GridView height so every row fits: rows = ceil(items / columns), and each row is
     * assumed to be as tall as the first item measured unconstrained. Vertical padding and a fixed
     * extra of 200 are added. Example: 7 items in 3 columns, 150 px items, no padding gives 3 rows
     * and 450 + 200 = 650. A null adapter or zero columns leaves the grid untouched.
     */
    public static void adjustGridViewHeight(GridView gridView, int nombreColonnes) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || nombreColonnes == 0) {
            return;
        }

        int totalItems = adapter.getCount();
        int totalRows = (int) Math.ceil((double) totalItems / nombreColonnes);
        int itemHeight = 0;

        if (totalItems > 0) {
            View firstItem = adapter.getView(0, null, gridView);
            firstItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemHeight = firstItem.getMeasuredHeight();
        }

        int totalHeight = (totalRows * itemHeight) + gridView.getPaddingTop() + gridView.getPaddingBottom();

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight+200;
        gridView.setLayoutParams(params);
        gridView.requestLayout();
    }

    /**
     * Shares an image file through the system chooser. The file is exposed as a content URI from
     * the FileProvider whose authority is the package name plus ".provider", which must be
     * declared in the manifest. The read-URI flag lets the receiving app open it. A missing file
     * shows a toast and launches nothing.
     */
    public static void ShareImage(Context context, String cheminImage) {
        File image = new File(cheminImage);
        if (!image.exists()) {
            Toast.makeText(context, "Fichier introuvable", Toast.LENGTH_SHORT).show();
            return;
        }

        // Crée l'URI avec le FileProvider
        Uri imageUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                image
        );

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, "Partager l’image via"));
    }



    /**
     * Sets the RecyclerView width in pixels to itemWidth times itemCount, so every item fits side
     * by side; for example, 120 px × 5 items gives 600. The height is unchanged.
     */
    public static void adjustRecyclerViewWidth(RecyclerView recyclerView, int itemWidth, int itemCount) {
        // Obtenir les LayoutParams actuels du RecyclerView
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();

        // Calculer la largeur totale du RecyclerView
        int totalWidth = itemWidth * itemCount;

        // Définir la largeur
        layoutParams.width = totalWidth;

        // Appliquer les LayoutParams au RecyclerView
        recyclerView.setLayoutParams(layoutParams);
    }


    public static String getFullDomain(String url) {
        try {
            // Si l'URL ne contient pas "http://" ou "https://", on l'ajoute
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            URL myUrl = new URL(url);
            return myUrl.getHost(); // Utiliser getHost() pour obtenir le domaine complet.
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts dp to pixels with the display density, rounded to nearest; at density 2.75, 16 dp
     * gives 44.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Writes the string to a file named fichierhash in the config_data folder of the app's
     * internal files directory, creating the folder on first use. FileWriter truncates an existing
     * file, so each call replaces earlier content. Write errors are only logged, and the caller
     * gets no failure signal. getFileContent reads such files back when given the same folder and
     * name.
     */
    public static void setConfigFile(Context context, String code_config, String fichierhash) {

        File cacheDir = new File(context.getFilesDir(), "config_data");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs(); // Créer le dossier s'il n'existe pas
        }
        // Fichier spécifique
        File configFile = new File(cacheDir, fichierhash);
        if (configFile.exists()) {
            if (configFile.isDirectory()) {
                // Supprimer le dossier
                configFile.delete();
            }
        }


        // Données à enregistrer en JSON
        String jsonData = code_config;

        // Enregistrer le fichier JSON
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(jsonData);
            writer.flush();
            Log.d("filer", "Fichier JSON enregistré : " + configFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e("filer", "Erreur d’écriture : " + e.toString());
        }


    }

    /**
     * Reads a text file and returns its lines joined without line separators, so a file holding
     * "{" and "}" on two lines comes back as "{}". Returns null if the file is missing, is a
     * directory, or fails to read. The full content is also logged at debug level.
     */
    public static String getFileContent(File cacheDir, String fileName) {
        // Crée un objet File pour le fichier à lire
        File configFile = new File(cacheDir, fileName);

        // Vérifie si le fichier existe et que ce n'est pas un dossier
        if (!configFile.exists() || configFile.isDirectory()) {
            Log.e("filer", "Le fichier config.json est introuvable ou est un dossier.");
            return null; // Si le fichier n'existe pas, retourne null
        }

        StringBuilder content = new StringBuilder(); // Utilisé pour stocker le contenu du fichier

        // Lit le contenu du fichier ligne par ligne
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line); // Ajoute chaque ligne au texte
            }
            Log.d("filer", "Fichier lu avec succès : " + content.toString());
        } catch (IOException e) {
            Log.e("filer", "Erreur de lecture : " + e.toString());
            return null; // En cas d’erreur, retourne null
        }

        return content.toString(); // Retourne le contenu du fichier
    }

    public static boolean isAlphaNumericOnly(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }

        // A set of characters tested one by one with indexOf, not a regex.
        String pattern ="]<[>/\\{@#%?&*()}\"=!+";

        boolean a = false;
        int c= 0;
        for(int i = 0; i<s.length(); i++){
            if(s.charAt(i) == '\''){
                c++;
            }
            if(pattern.indexOf(s.charAt(i))!=-1){
                a = true;
            }
        }
        // True when any listed character appears or when the string holds two or more single
        // quotes: "it's" gives false and "a''b" gives true. Null or empty input gives false.
        if(a==true || c>=2){
            return  true;
        }

        return  false;
    }

    /**
     * Parses a dd/MM/yyyy date strictly, so "31/02/2010" fails. Any failure, including null input,
     * returns false. The age is the year difference, minus one when today's day of year is before
     * the birth day of year.
     */
    public static boolean isAtLeast14YearsOld(String dateNaissanceStr) {
        // Formater la date reçue
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setLenient(false); // Vérifier que le format est strict

        try {
            // Parse la date de naissance
            Date dateNaissance = sdf.parse(dateNaissanceStr);

            // Convertir la date de naissance en objet Calendar
            Calendar calendarNaissance = Calendar.getInstance();
            calendarNaissance.setTime(dateNaissance);

            // Obtenir la date actuelle
            Calendar calendarAujourdHui = Calendar.getInstance();

            // Calculer la différence d'années
            int age = calendarAujourdHui.get(Calendar.YEAR) - calendarNaissance.get(Calendar.YEAR);

            // Vérifier si l'anniversaire est déjà passé cette année
            if (calendarAujourdHui.get(Calendar.DAY_OF_YEAR) < calendarNaissance.get(Calendar.DAY_OF_YEAR)) {
                age--; // Si l'anniversaire n'a pas encore eu lieu cette année, soustraire 1
            }

            // Vérifier si l'âge est au moins de 14 ans
            return age >= 14;

        } catch (Exception e) {
            return false; // Retourner faux si la date est invalide
        }
    }

    /**
     * Loose pattern: one or more letters, digits, +, _, . or - before a single @, then letters,
     * digits, dots or hyphens. No top-level domain is required, so "a@b" passes; null fails.
     */
    public static boolean isValidEmail(String email) {
        return email != null && email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$");
    }

    /**
     * Truncates the TextView to maxLine lines and appends expandText as a blue clickable span; a
     * click rebuilds the view through TextLinkifier with the full text. The untruncated text is
     * stored in the view's tag on the first call only, so repeat calls keep the original. The
     * viewMore flag is not read.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        // Posted because line count and layout are available only after the view has been laid
        // out.
        tv.post(new Runnable() {
            @Override
            public void run() {
                if (tv.getLineCount() > maxLine) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    // Keeps the text up to the end of the last allowed line, shortened by the
                    // length of expandText to make room, then appends a space and expandText.
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                    // Le texte d'expansion en bleu et cliquable
                    ssb.setSpan(new ForegroundColorSpan(Color.BLUE), text.length() - expandText.length(), text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Afficher le texte complet
                            new TextLinkifier(tv, tv.getTag().toString(), Color.parseColor("#1469EC"));
                        }
                    }, text.length() - expandText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tv.setText(ssb);
                    // Without LinkMovementMethod the ClickableSpan would not receive taps.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });

    }

    /**
     * Builds a preview card from the server's metadata JSON, with fallbacks at each step. The
     * title is twitter:title, else title_r, else title. The subtitle is meta twitter:description,
     * else meta description. The cover is meta twitter:image, else og:image, else
     * msapplication-TileImage. Missing or empty keys fall through to "". If any parse fails,
     * including a missing meta field, the error is logged and an empty card is returned.
     */
    public static JSONObject onurlreponse(String reponse) {
        JSONObject card = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(reponse);
            String title = "";
            String cover = "";

            String subtitle_r = "";
            String title_r = "";
            String cover_r = "";

            String subtitle_og = "";
            String title_og = "";
            String cover_og = "";


            if(jsonObject.has("title")){
                if(!jsonObject.getString("title").isEmpty()){
                    title_og = jsonObject.getString("title");

                }
            }
            if(jsonObject.has("title_r")){
                if(!jsonObject.getString("title_r").isEmpty()){
                    title_r = jsonObject.getString("title_r");
                }else{title_r = title_og;}
            }else{title_r = title_og;}
            if(jsonObject.has("twitter:title")){
                if(!jsonObject.getString("twitter:title").isEmpty()){
                    title = jsonObject.getString("twitter:title");
                }else{title = title_r;}
            }else{title = title_r;}

            // meta arrives as a JSON-encoded string, so it is parsed a second time.
            JSONObject meta = new JSONObject(jsonObject.getString("meta"));

            if(meta.has("description")){
                if(!meta.getString("description").isEmpty()){
                    subtitle_og = meta.getString("description");
                }
            }
            if(meta.has("twitter:description")){
                if(!meta.getString("twitter:description").isEmpty()){
                    subtitle_r = meta.getString("twitter:description");
                }else{subtitle_r = subtitle_og;}
            }else{subtitle_r = subtitle_og;}

            if(meta.has("msapplication-TileImage")){
                if(!meta.optString("msapplication-TileImage").isEmpty()){
                    cover_og = meta.optString("msapplication-TileImage");
                }
            }
            if(meta.has("og:image")){
                if(!meta.optString("og:image").isEmpty()){
                    cover_r = meta.optString("og:image");
                }else{cover_r = cover_og;}
            }else{cover_r = cover_og;}

            if(meta.has("twitter:image")){
                if(!meta.optString("twitter:image").isEmpty()){
                    cover = meta.optString("twitter:image");
                }else{cover = cover_r;}
            }else{cover = cover_r;}

            card.put("title",title);
            card.put("subtitle",subtitle_r);
            card.put("cover",cover);
        } catch (Exception e) {
            Log.d("link",e.toString());

        }

        return card;
    }


    /**
     * Posts the url as the form parameter "url" to the server's get_url_content endpoint. The raw
     * response string goes to callback.onresponse and a Volley error goes to callback.onerror.
     * Null or empty URLs send nothing and never invoke the callback. Exceptions thrown inside
     * onresponse are swallowed.
     */
    public static void getUrlMeta(RequestQueue mRequestQueue,  String url, xHttp.xhr callback) {
        if(url!=null)
        {
            if(!url.isEmpty()){
                // Création de la requête POST
                StringRequest postRequest = new StringRequest(Request.Method.POST," "+SERVER+"moteur/get_url_content.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    Log.d("content",response);

                                    callback.onresponse(response);

                                } catch (Exception e) {
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callback.onerror(error);
                            }
                        }) {
                    //post donnes a traiter
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("url", url);
                        } catch (Exception e) {
                            Log.d("vold",e.toString());
                        }

                        return params;
                    }
                };
                // Volley grows the timeout by backoff × current timeout after each failure. With a
                // multiplier of 1 it doubles, so the first try and its 3 retries wait 30 s, 60 s,
                // 120 s and 240 s.
                int duree = 30000; // 30 segundos
                int tentativas = 3;
                float backoff = 1;

                DefaultRetryPolicy novoTimeout = new DefaultRetryPolicy(duree,
                        tentativas,
                        backoff);

                postRequest.setRetryPolicy(novoTimeout);
                // Ajout de la requête à la file d'attente
                mRequestQueue.add(postRequest);
            }
        }

    }

    public static String findFirstUrl(String text) {
        // Regex pour capturer http/https (insensible à la casse) ou www,
        // suivi d'un ou plusieurs caractères non-espace (\S+)
        String urlPattern = "(https?://\\S+|www\\.\\S+)";

        // Compiler le Pattern (insensible à la casse)
        Pattern pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);

        // Créer un Matcher pour le texte
        Matcher matcher = pattern.matcher(text);

        // Trouver et renvoyer la première correspondance
        if (matcher.find()) {
            String matchedUrl = matcher.group();

            // Si l'URL commence par "www", ajouter "https://"
            if (matchedUrl.startsWith("www")) {
                return "https://" + matchedUrl; // Ajouter "https://"
            }

            return matchedUrl; // Retourner l'URL trouvée
        }

        // Retourner null si aucune URL n'est trouvée
        return null;
    }



    // Compatible Android 8+

    public static String verifierEtatOuverture(String heureOuverture, String heureFermeture) {

        // Below API 26 java.time is unavailable, so "1" is returned without any check.
        if (Build.VERSION.SDK_INT < 26) {
            return "1";
        }

        // Both times must be in HH:mm form, such as "08:30"; any other format throws
        // DateTimeParseException to the caller.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime ouverture = LocalTime.parse(heureOuverture, formatter);
        LocalTime fermeture = LocalTime.parse(heureFermeture, formatter);
        LocalTime maintenant = LocalTime.now();

        boolean estOuvert = false;

        if (ouverture.isBefore(fermeture)) {
            // Ouvert pendant la journée
            estOuvert = maintenant.isBefore(ouverture) || maintenant.isAfter(fermeture);
        } else {
            // Ouvert la nuit (passe minuit)
            estOuvert = maintenant.isBefore(ouverture) && maintenant.isAfter(fermeture);
        }

        return estOuvert ? "1" : "0";
    }




}
