/*
 * Sends a JSON payload by HTTP POST through OkHttp, shows upload progress in a low-priority
 * notification and forwards the same events to a ProgressListener. The caller sets the URL, which
 * also resets the body, then fills jsonBody or replaces it with setJsonBody, and then calls send.
 * While writing, the inner body wrapper turns bytes written into percentages. The OkHttp callback
 * then reports an error or the finish. After a connection failure it schedules a resend of the
 * same payload on the main thread 5 seconds later. stop cancels pending resends and running calls.
 */
package com.telrator.idspace.add_post.post;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telrator.idspace.R;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

import org.json.JSONObject;

public class PostImg {
    private static final String CHANNEL_ID = "upload_channel";
    private static final int NOTIFICATION_ID = 1;

    private Context context;
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private ProgressListener progressListener;
    /**
     * Counts failures across every send made by this instance and is never reset here; once it
     * reaches 7, delayed resends no longer issue a request.
     */
    public int tentative = 0;
    /**
     * setURL also discards any JSON built so far, so the URL must be set before fields are added
     * to jsonBody.
     */
    private String URL;
    public JSONObject jsonBody;
    OkHttpClient client;
    /**
     * Main-thread handler that holds the delayed resends, so stop can drop them all in one call.
     */
    private final Handler retry = new Handler(Looper.getMainLooper());
    public void stop(){
        // Pending resends are removed before the running calls are cancelled, so a scheduled retry
        // cannot start a new request after the stop; onabout is reported even if nothing was in
        // flight.
        retry.removeCallbacksAndMessages(null);
        client.dispatcher().cancelAll();
        progressListener.onabout();
    }
    public void setURL(String URL) {
        this.URL = URL;
        jsonBody = new JSONObject();
    }

    /**
     * Interface d'écouteur de progression pour mettre à jour l'interface utilisateur.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onerror(IOException e);

        void onfinish();

        void onabout();

        void onstart();


    }


    // Constructeur
    public PostImg(Context context, ProgressListener listener) {
        this.context = context;

        this.progressListener = listener;
        jsonBody = new JSONObject();
    }


    /**
     * Each call builds a new client and posts the initial notification. The request body is a
     * snapshot of jsonBody.toString() taken at this point, so later edits to jsonBody do not reach
     * this request. A retry sends the same snapshot to the same URL again.
     */
    public void send() {
        send(URL, jsonBody.toString());
    }

    /**
     * Each pass, including every retry, reports onstart again, rebuilds the notification at 0 %
     * and replaces client, so stop only reaches the calls of the latest client.
     */
    private void send(final String url, final String body) {
        progressListener.onstart();
        createNotificationChannel();
        notificationManager = NotificationManagerCompat.from(context);
        buildNotification();

        // Configuration d'OkHttpClient
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .readTimeout(500, TimeUnit.SECONDS)
                .writeTimeout(500, TimeUnit.SECONDS)
                .build();
        // Corps JSON initial
// Corps avec progression
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)
        );

        // The wrapper keeps the JSON media type and length of the wrapped body; it only changes
        // how the bytes are written to the connection.
        Request request = new Request.Builder()
                .url(url)
                .post(progressRequestBody)
                .build();

        // Envoi asynchrone
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Runs on an OkHttp worker thread; the counter rises on every failure, not only
                // connection failures.
                tentative++;
                // Only a ConnectException schedules a resend; timeouts and other I/O errors end
                // with the error reports below.
                if (e instanceof ConnectException) {

                    try {
                        retry.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The count is checked when the delay expires. After the first
                                // failure it is 1 and a resend follows; the seventh failure brings
                                // it to 7, so at most six resends follow the first attempt.
                                if (tentative < 7) {
                                    send(url, body);
                                }

                            }
                        }, 5000);

                    } catch (Exception ex) {
                        Log.d("ex-OkHttp", ex.toString());
                    }
                }

                // Even when a resend is scheduled, this attempt still reports onerror and progress
                // 0, and the notification is cancelled right after its error text is set.
                progressListener.onerror(e);
                Log.e("PostImg", "Erreur d'envoi : " + e.getMessage());
                updateNotification("Erreur lors de l'envoi", 0);
                if (progressListener != null) {
                    progressListener.onProgress(0);
                }
                hidehotif();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // onfinish is reported for any HTTP response, before its status is checked; only a
                // 2xx status plays the sound and reports progress 100.
                progressListener.onfinish();
                try {
                    hidehotif();

                    // For a non-2xx status the response is closed here, and the error text is
                    // posted again through updateNotification, provided the permission is granted.
                    if (!response.isSuccessful()) {
                        Log.e("PostImg", "Réponse non réussie : " + response.code());
                        updateNotification("Erreur lors de l'envoi", 0);
                        response.close();
                        return;
                    }
                    playSuccessSound();
                    // string() reads and closes the body; any exception while reading falls into
                    // the catch below and is only logged.
                    Log.d("PostImg", "Réponse du serveur : " + response.body().string());
                    updateNotification("Envoi terminé", 100);
                    hidehotif();
                    if (progressListener != null) {
                        progressListener.onProgress(100);
                    }
                } catch (Exception e) {
                    Log.e("PostImg", "Réponse non  : " + e);
                }


            }
        });
    }

    /**
     * The tone lasts 500 ms, and the generator is released on the main thread after the same
     * delay.
     */
    private void playSuccessSound() {
        // Son de succès
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 500);
    }

    /**
     * Crée un channel de notification pour les versions Android 8.0+ (Oreo).
     */
    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; creating an existing channel again on each send
        // leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Envoi de fichiers",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Construit une notification initiale.
     */
    private void buildNotification() {
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_cloud_upload_24) // Icône de notification
                .setContentTitle("Envoi de fichier")
                .setContentText("Envoi en cours...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, 0, false);

        // Without POST_NOTIFICATIONS the builder is still prepared, so later updates can change
        // it, but nothing is shown.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Cancels by the fixed id 1, which every PostImg instance shares, so one upload notification
     * stands for all of them.
     */
    public void hidehotif() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Met à jour la notification avec le pourcentage de progression.
     */
    private void updateNotification(String message, int progress) {
        // The text and progress are set on the shared builder before the permission check, so its
        // state stays current even when nothing is posted.
        notificationBuilder.setContentText(message)
                .setProgress(100, progress, false);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Classe pour suivre la progression de l'envoi du RequestBody.
     */
    private class ProgressRequestBody extends RequestBody {
        private final RequestBody requestBody;
        private final ProgressListener progressListener;

        ProgressRequestBody(RequestBody requestBody) {
            this.requestBody = requestBody;
            this.progressListener = PostImg.this.progressListener;
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapped body is first copied whole into memory, then moved to the sink in pieces
            // of at most 2048 bytes, and each piece is flushed. A 5000-byte body goes out as 2048,
            // 2048 and 904 bytes, reported as 40, 81 and 100. An empty body ends the loop at once
            // with no progress and no division.
            long totalBytes = contentLength(); // Taille totale de la requête
            long uploadedBytes = 0;

            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);

            long bytesRead;
            while ((bytesRead = buffer.read(sink.buffer(), 2048)) != -1) {
                uploadedBytes += bytesRead; // Met à jour la progression
                sink.flush();

                // 100L keeps the product in long arithmetic; integer division truncates, so 100
                // appears only when the last byte is written.
                int progress = (int) (100L * uploadedBytes / totalBytes);
                // Runs on the OkHttp thread, so both the notification update and the listener call
                // happen off the main thread.
                updateNotification("Envoi en cours...", progress); // Met à jour la notification

                if (progressListener != null) {
                    progressListener.onProgress(progress); // Met à jour l'UI
                }
            }
        }
    }
    public void setJsonBody(JSONObject jsonBody) {
        this.jsonBody = jsonBody;
    }

}
