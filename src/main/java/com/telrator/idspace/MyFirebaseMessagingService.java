/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into a local notification.
 * onMessageReceived reads the type, key, title, msg and cover fields. Post and comment types go
 * through NotifCover, which downloads the cover image and posts a custom-layout notification that
 * opens OpenPost. Every other type goes through showNotification, a plain notification that opens
 * MainActivity. Each path creates its own channel before posting.
 */
package com.telrator.idspace;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telrator.idspace.log.UDownloader;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData is the key/value data payload. A message with only a notification part gives an
        // empty map and shows nothing here, because every display path sits inside the non-empty
        // branch.
        Map<String, String> data = remoteMessage.getData();
        Log.d("notif_type", data.toString());
        // Asks the application's index object to reload its notifications. If the cast fails or
        // index is null, the exception is swallowed so the push is still displayed.
        try { ((All) getApplication()).index.RecupNotif(); } catch (Exception e) {}
        if (!data.isEmpty()) {
            try {

                Log.d("notif_type", "type");
                String type = data.get("type");
                String key = data.get("key");
                String title = data.get("title");
                String msg = data.get("msg");
                String cover = data.get("cover");


                // Only these four types carry the post key, and the type as its action, to
                // OpenPost. Any other or missing type falls through to the plain notification.
                if ("post_like".equals(type)
                        || "comment_mention".equals(type)
                        ||"comment".equals(type)
                        ||"comment_rep".equals(type)
                ) {
                    // The key and type travel as extras so OpenPost can load the post and tell
                    // whether to open its comments; the tap target only becomes live once the
                    // cover download has succeeded.
                    Intent intent = new Intent(this, OpenPost.class);
                    intent.putExtra("key", key);
                    intent.putExtra("action", type);
                    NotifCover(title, msg, cover, intent);
                    Log.d("notif_type-2", type);
                } else {
                    // String.valueOf turns a missing type into "null", since Log.d throws on a
                    // null message.
                    Log.d("notif_type", String.valueOf(type));
                    showNotification(title, msg);
                }

            } catch (Exception e) {
                // Reached when reading the payload or building the notification throws. It falls
                // back to the message's notification part, which exists only when the sender
                // included one.
                Log.e("notif_error", "Erreur de parsing ou autre: " + e.getMessage());
                // Les messages de données seuls n'ont pas de partie notification
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    showNotification(notification.getTitle(), notification.getBody());
                }
            }
        }
    }

    /**
     * Posts a plain text notification under the fixed id 0, so each new one replaces the previous
     * plain notification instead of stacking.
     */
    private void showNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require an explicit mutability flag on a PendingIntent, hence
        // FLAG_IMMUTABLE.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the channel created below; on Android 8+ the channel's
        // importance applies, and setPriority only matters on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_channel_id")
                .setSmallIcon(R.drawable.app_text_blue) // change selon ton icône
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);

        // Pour Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves that channel in place, so
            // repeating this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(
                    "default_channel_id",
                    "Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            manager.createNotificationChannel(channel);
        }

        // Without the POST_NOTIFICATIONS grant the notification is dropped silently.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.notify(0, builder.build());
    }

    /**
     * Builds collapsed and expanded custom layouts, sets the cover image once it has downloaded,
     * and posts under id 101, so a newer cover notification replaces the older one. If the
     * download fails, nothing is posted.
     */
    private void NotifCover(String title, String message, String cover, Intent intent) {
        // Layout réduit
        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_perso_single);
        customView.setTextViewText(R.id.notification_title, title);
        customView.setTextViewText(R.id.notification_message, message);
        // The collapsed view starts with the app icon; the expanded view has no image until the
        // download callback sets one.
        customView.setImageViewResource(R.id.notification_icon, R.drawable.app_96);

        // Layout agrandi
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_perso);
        expandedView.setTextViewText(R.id.notification_title, title);
        expandedView.setTextViewText(R.id.notification_message, message);

        // Intent clic
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Canal (Android 8.0+)
        String channelId = "perso_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Notif_cover",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Téléchargement image cover
        UDownloader.Download(this, cover, new UDownloader.DownloadCallback() {
            // filePath is the local copy of the cover. It is decoded once and set on both views,
            // replacing the collapsed view's default icon.
            @Override
            public void onSuccess(String url, String filePath) {
                // Chargement bitmap
                Bitmap bmp = BitmapFactory.decodeFile(filePath);

                // Mise à jour des RemoteViews avec le bitmap
                customView.setImageViewBitmap(R.id.notification_icon, bmp);
                expandedView.setImageViewBitmap(R.id.notification_icon, bmp);

                // Construire la notif
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.app_text_blue)
                        .setCustomContentView(customView)
                        .setCustomBigContentView(expandedView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                // Envoi
                try {
                    // From Android 13 posting needs a runtime grant. When it is missing, the
                    // request is raised through the application's index activity with request code
                    // 1001, and this notification is abandoned. If that call throws, the code goes
                    // on to notify below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(
                                    ((All)getApplicationContext()).index,
                                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                    1001
                            );
                            return;
                        }
                    }
                }catch (Exception e){

                }
                NotificationManagerCompat.from(getApplicationContext()).notify(101, builder.build());
            }

            // A failed download leaves no notification at all for this message.
            @Override
            public void onError(String url) {
                // On ne fait rien si bug
            }
        });
    }
}
