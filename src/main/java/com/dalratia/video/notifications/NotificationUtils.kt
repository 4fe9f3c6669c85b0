package com.dalratia.video.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dalratia.video.SharedPrefs

class NotificationUtils {

    fun scheduleNotification(context: Context) {
        if (!SharedPrefs.getInstance(context).localNotifications) return
        println("NotificationUtils -> scheduleNotification")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, getPendingIntent(context))
    }

    fun cancelAlarm(context: Context) {
        println("NotificationUtils -> cancelAlarm")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(getPendingIntent(context))
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, 0, Intent(context, NotificationReceiver::class.java), flags)
    }
}
