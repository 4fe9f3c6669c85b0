/*
 * Checks the daily reminder set by ParentalActivity. Pausing schedules an alarm about one day
 * ahead and resuming cancels it. Firing the alarm posts exactly one notification, which opens
 * SplashScreenActivity.
 */
package com.dalratia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTest {
    @Test
    public void pausingSchedulesTheReminderForTomorrowResumingCancelsItAndItOpensTheApp() {
        ActivityController<ParentalActivity> parental = Robolectric.buildActivity(ParentalActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        parental.pause();
        // The 60000 ms tolerance absorbs the time between the pause and this reading of the clock.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                alarms.peekNextScheduledAlarm().triggerAtTime, 60000);
        parental.resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        parental.pause();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the alarm's broadcast be handled before the posted
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void switchedOffByTheParentsNothingIsScheduled() {
        ActivityController<ParentalActivity> parental = Robolectric.buildActivity(ParentalActivity.class).setup();
        // The switch is turned off after setup, so the preference is read when the screen pauses
        // rather than when it opens.
        prefs().setLocalNotifications(false);
        parental.pause();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
