package com.telrator.idspace.add_post;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.telrator.idspace.All;
import com.telrator.idspace.Index;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.R;
import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.log.getPostOPtion;
import com.telrator.idspace.xhr.getAb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** Shared steps of the publishing tests: files the user picks, the screens, the stored post, the feed. */
@SuppressWarnings("unchecked")
public final class Publish {
    private Publish() {}

    /** A small picture in the app's cache, as a picker would hand it back. */
    public static Uri image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A file of the app's cache as a content Uri of the app's FileProvider (the picker's answer carries a type). */
    static Uri content(Uri file) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.telrator.idspace.provider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.telrator.idspace.provider", new File(file.getPath()));
    }

    /** Answers the picker the screen opened last with this file. */
    public static void pick(Activity screen, Uri uri) {
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the post's option sheet on the home screen, taps "modify" and opens the screen it starts. */
    static Activity modify(JSONObject post) throws Exception {
        Index index = open(Index.class, null);
        new getPostOPtion(index, post).load();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_modifie).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent == null ? new Intent() : intent).setup().get();
    }

    /** Waits until the stand-in holds one post more than before and returns it. */
    static JSONObject posted(int before) throws Exception {
        JSONArray posts = Backend.start().all("posts");
        Jobs.waitFor(() -> posts.length() > before);
        return posts.getJSONObject(posts.length() - 1);
    }

    /** The first page of the home feed as getAb asks for it (getstruct.php). */
    static JSONArray feed() throws Exception {
        String[] answer = {null};
        All app = (All) RuntimeEnvironment.getApplication();
        new getAb().getPostActu(app, app.getDb().getConfig(), new Frag_Actu().new Actu() {
            @Override
            public void restruct(String response, int mode) {
                answer[0] = response;
            }
        }, 0);
        Jobs.waitFor(() -> answer[0] != null);
        return new JSONArray(answer[0]);
    }

    /** The feed item with this key, or null. */
    static JSONObject inFeed(String key) throws Exception {
        JSONArray feed = feed();
        for (int i = 0; i < feed.length(); i++) {
            if (feed.getJSONObject(i).getString("key").equals(key)) return feed.getJSONObject(i);
        }
        return null;
    }
}
