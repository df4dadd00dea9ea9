/*
 * Runs BitmapCycle work one item at a time for URLs that have no stored file. One shared instance
 * from getInstance holds a FIFO queue and a running flag, and synchronized methods guard both.
 * addImage either queues a new BitmapCycle and calls startNext when idle, or calls Open on a fresh
 * BitmapCycle right away. startNext takes the head item and attaches an event listener. Its
 * finish, abort and error callbacks each post the next startNext to the main thread until the
 * queue is empty.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.db.DatabaseManager;

import java.util.LinkedList;
import java.util.Queue;

public class QueueBitmapCycle {
    private static QueueBitmapCycle instance;
    private final Queue<BitmapCycle> queue = new LinkedList<>();
    /**
     * True while a queued item has been handed its listener and has not yet ended; startNext sets
     * it to false only when the queue is empty.
     */
    private boolean running = false;
    private final Context appContext;

    public QueueBitmapCycle(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized QueueBitmapCycle getInstance(Context context) {
        if (instance == null) {
            instance = new QueueBitmapCycle(context);
        }
        return instance;
    }

    /**
     * A URL whose stored path compares equal to "null" under == is queued. Any other URL is opened
     * at once and skips the queue.
     */
    public synchronized void addImage(SimpleDraweeView img, String url, DatabaseManager db) {
        if (db.getFile(url)[1] == "null") {
            queue.offer(new BitmapCycle(appContext, img, url, db));
            Log.d("QueueBitmapCycle", "Ajouté à la queue: " + url);

            if (!running) {
                startNext();
            }
        } else {
           new BitmapCycle().Open( appContext,  img,  url,  db);
        }
    }

    private synchronized void startNext() {
        BitmapCycle current = queue.poll();
        // An empty queue ends the chain, so the next addImage call starts it again.
        if (current == null) {
            running = false;
            return;
        }

        running = true;
        // The queue moves on only when one of these callbacks fires. An item that never reports
        // keeps running true and holds up the queue.
        current.setEvent(new BitmapCycle.event() {
            @Override
            public void onstart() {
                Log.d("QueueBitmapCycle", "Start: " + current.url);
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
                Log.d("QueueBitmapCycle", "Finished: " + current.url);
                // Posting to the main looper runs the next startNext after the current callback
                // returns, not nested inside it.
                new Handler(Looper.getMainLooper()).post(() -> QueueBitmapCycle.this.startNext());
            }
        });


    }
}
