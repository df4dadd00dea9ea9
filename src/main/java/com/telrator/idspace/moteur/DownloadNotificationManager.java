/*
 * Shows one download-progress notification and updates it in place. The constructor creates the
 * channel and posts a 0% notification. updateProgress, complete and error each change the same
 * builder and repost it under one fixed ID, so each post replaces the previous one. A post is
 * skipped when the notification permission isn't granted, but the builder still changes, so a
 * later post shows the latest state.
 */
package com.telrator.idspace.moteur;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class DownloadNotificationManager {

    private static final String CHANNEL_ID = "download_channel";
    /**
     * With one fixed ID, only one download notification shows at a time, and a second manager
     * replaces the first one's notification.
     */
    private static final int NOTIFICATION_ID = 101;


    private Context context;
    private NotificationCompat.Builder builder;

    public DownloadNotificationManager(Context context) {
        this.context = context;

        // On Android 8 and later the channel must exist before the first notify; creating a
        // channel that already exists has no effect.
        createNotificationChannel();

        // Ongoing keeps the notification from being swiped away until complete or error clears the
        // flag.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Téléchargement en cours")
                .setContentText("0%")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, 0, false);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public void updateProgress(int progress) {
        // Example: 42 shows "42%" with the bar 42 of 100 filled; the value is not clamped.
        builder.setContentText(progress + "%")
                .setProgress(100, progress, false);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public void complete(String filename) {
        // Progress 0 of max 0 removes the bar, and clearing ongoing lets the user dismiss the
        // finished notification.
        builder.setContentText("Téléchargement terminé : " + filename)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());

    }

    public void error(String message) {
        // Works like complete, but with an error icon and the message shown after the label.
        builder.setContentText("Erreur : " + message)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_notify_error);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Téléchargements";
            String description = "Notifications de téléchargement de fichiers";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
