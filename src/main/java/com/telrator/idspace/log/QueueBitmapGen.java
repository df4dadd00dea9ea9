/*
 * Runs BitmapGen work one item at a time for plain ImageViews, with the same flow as
 * QueueBitmapCycle. addImage queues a BitmapGen when the stored path for the URL compares equal to
 * "null" and opens the others at once. startNext takes the head item, and its finish, abort or
 * error callback posts the next startNext to the main thread. One instance, created lazily by
 * getInstance, owns the queue and the running flag.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.telrator.idspace.db.DatabaseManager;

import java.util.LinkedList;
import java.util.Queue;

public class QueueBitmapGen {

    private static QueueBitmapGen instance;
    private final Queue<BitmapGen> queue = new LinkedList<>();
    private boolean running = false;
    private final Context appContext;

    /**
     * The constructor is private, so getInstance is the only way to get the shared queue. It keeps
     * the application context rather than the caller's context.
     */
    private QueueBitmapGen(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized QueueBitmapGen getInstance(Context context) {
        if (instance == null) {
            instance = new QueueBitmapGen(context);
        }
        return instance;
    }

    public synchronized void addImage(ImageView img, String url, DatabaseManager db) {
        // Only URLs whose stored path compares equal to "null" under == go through the queue. The
        // rest call Open directly.
        if (db.getFile(url)[1] == "null") {
            // Créer l’objet ici
            queue.offer(new BitmapGen(appContext, img, url, db));
            Log.d("QueueBitmapGen", "Ajouté à la queue: " + url);

            if (!running) {
                startNext();
            }
        } else {
            new BitmapGen().Open( appContext,  img,  url,  db);
        }
    }

    private synchronized void startNext() {
        BitmapGen current = queue.poll();
        // When nothing is left, running drops to false so the next addImage starts the chain
        // again.
        if (current == null) {
            running = false;
            return;
        }

        running = true;
        // Each of the three ending callbacks leads to onEnd, so success, abort and error all
        // advance the queue the same way.
        current.setEvent(new BitmapGen.event() {
            @Override
            public void onstart() {
                Log.d("QueueBitmapGen", "Start: " + current.url);
            }

            @Override
            public void onfinish() {
                onEnd();
            }

            @Override
            public void connexionAbout() {
                onEnd();
            }

            @Override
            public void onerror() {
                onEnd();
            }

            private void onEnd() {
                Log.d("QueueBitmapGen", "Finished: " + current.url);
                // The next item starts from the main thread's message queue, after this callback
                // returns.
                new Handler(Looper.getMainLooper()).post(() -> QueueBitmapGen.this.startNext());
            }
        });


    }
}
