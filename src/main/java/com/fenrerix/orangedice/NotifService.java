/*
 * Polls the server once per start for the saved business's pending enquiries and posts one
 * notification when their count has grown past the last one announced. The count lives in the
 * static notified, shared by every service instance, so each rise is announced once and an
 * unchanged or lower count stays silent.
 */
package com.fenrerix.orangedice;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;

/**
 * Asks for the saved company's new enquiries. When more wait than it last told of, it posts
 * notification 1122334455, which opens Notifications. Notifications resets the count.
 */
public class NotifService extends IntentService {
    /**
     * Static because each IntentService run uses a new instance; it lasts only as long as the
     * process, so a restart announces all waiting enquiries again.
     */
    public static int notified = 0;

    public NotifService() {
        super("NotifService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        // With no business id saved there is nothing to ask for, so the service just ends.
        if (!sp.contains("id"))
            return;
        try {
            HttpRequest hr = HttpRequest.get(getResources().getString(R.string.api_url) + "get_new_enquiries?uid=" + sp.getString("id", "-1"));
            if (!hr.ok())
                return;
            int waiting = new JSONArray(hr.body()).length();
            // Example: 1 waiting with notified 0 posts and sets 1; a later run still seeing 1
            // posts nothing. A drop below notified is silent and leaves notified high.
            if (waiting > notified) {
                notified = waiting;
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Notification channels are required from API 26, and creating an existing one
                // again changes nothing.
                if (Build.VERSION.SDK_INT >= 26)
                    nm.createNotificationChannel(new NotificationChannel("enquiries", "Enquiries", NotificationManager.IMPORTANCE_DEFAULT));
                PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, Notifications.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nm.notify(1122334455, new NotificationCompat.Builder(this, "enquiries")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("New enquiries")
                        .setContentText(waiting + " new enquiries wait for you")
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
