/*
 * Shows a notification when its broadcast arrives, asking the user to report the car whose id
 * comes in the "carId" extra. Tapping it opens ReportActivity flagged as coming from a
 * notification, with MainActivity placed beneath it so Back returns there. The intent must carry
 * "carId", because the value is read with toString without a null check. The fixed notification id
 * 1 makes each new alarm replace the previous one. DEFAULT_ALL adds the system sound, vibration
 * and lights.
 */
package com.alrodor.android.taximeter.consultataxi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.alrodor.android.taximeter.MainActivity;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.consultataxi.ReportActivity;

public class NotificationTimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String carId = bundle.get("carId").toString();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent reportIntent = new Intent(context, ReportActivity.class);
        reportIntent.putExtra("fromNotification", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(reportIntent);

        // FLAG_UPDATE_CURRENT with request code 0 reuses any earlier pending intent and refreshes
        // its extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean largeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        Notification notification = new NotificationCompat.Builder(context, "TGPS")
                .setSmallIcon(largeIcon ? R.drawable.ic_stat_report : R.drawable.ic_twitter_icon)
                .setContentTitle(context.getString(R.string.notification_content_title, carId))
                .setContentText(context.getString(R.string.notification_content_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        notification.defaults |= Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(1, notification);
    }
}
