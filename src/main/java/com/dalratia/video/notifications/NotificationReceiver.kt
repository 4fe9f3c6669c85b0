/*
 * Builds and posts a reminder notification each time its broadcast arrives. Tapping the
 * notification opens SplashScreenActivity and dismisses it. On API 26 and later the channel is
 * created first, because a notification posted to a channel that does not exist is not shown
 * there.
 */
package com.dalratia.video.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dalratia.video.R
import com.dalratia.video.SplashScreenActivity

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        println("NotificationReceiver -> onReceive")
        val channelId = "daily_reminder"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val contentIntent = PendingIntent.getActivity(context, 0,
            Intent(context, SplashScreenActivity::class.java), flags)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(context.getString(R.string.notification_text))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // The fixed id 1 makes a new reminder replace one still in the shade instead of adding a
        // second.
        notificationManager.notify(1, notification)
    }
}
