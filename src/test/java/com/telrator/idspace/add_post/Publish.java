package com.telrator.idspace.add_post;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.telrator.idspace.All;
import com.telrator.idspace.Jobs;
import com.telrator.idspace.frag.home.Frag_Actu;
import com.telrator.idspace.xhr.getAb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** Shared steps of the publishing tests: files the user picks, the screens, the stored post, the feed. */
final class Publish {
    private Publish() {}

    /** A small picture in the app's cache, as a picker would hand it back. */
    static Uri image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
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
