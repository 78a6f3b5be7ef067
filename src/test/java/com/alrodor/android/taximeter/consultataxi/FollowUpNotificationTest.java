package com.alrodor.android.taximeter.consultataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alrodor.android.taximeter.MainActivity;
import com.alrodor.android.taximeter.MainLooper;
import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.common.PreferenceUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FollowUpNotificationTest {

    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private ScheduledAlarm alarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void queryWithTheSettingOnSchedulesAReminderThatOpensThePrefilledReport() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceUtils.put(app, app.getString(R.string.key_notification_preference), true);
        long queried = System.currentTimeMillis();

        ConsultaTaxiTest.query("GHI789");
        ConsultaTaxiTest.awaitToast("La placa GHI789 no tiene reportes");
        ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(queried + 3_600_000L, alarm.getTriggerAtMs(), 5_000);

        alarm.operation.send();
        MainLooper.idle();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("TGPS", reminder.getChannelId());
        assertEquals("¿Cómo le fue en el taxi GHI789?", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent[] opened = shadowOf(reminder.contentIntent).getSavedIntents();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, opened[opened.length - 1]).setup().get();
        assertEquals("GHI789", ((TextView) report.findViewById(R.id.carId)).getText().toString());

        ((RatingBar) report.findViewById(R.id.ratingBar)).setRating(5);
        report.findViewById(R.id.enviar).performClick();
        MainLooper.await(report::isFinishing);
        assertNull(alarm());

        List<String> analytics = ShadowLog.getLogsForTag("Analytics").stream()
                .map(log -> log.msg.substring(log.msg.indexOf(' ') + 1)).collect(Collectors.toList());
        assertTrue(analytics.contains("event: Consulta Taxi / Query without Geo / null"));
        assertTrue(analytics.contains("screen: Query View"));
        assertTrue(analytics.contains("event: Consulta Taxi / Report from Notification / null"));
        assertTrue(analytics.contains("event: Consulta Taxi / Report Sent / Success"));
        assertTrue(analytics.contains("start: QueryActivity"));
    }

    @Test
    public void queryWithTheSettingOffSetsNoAlarm() throws Exception {
        ConsultaTaxiTest.query("JKL012");
        ConsultaTaxiTest.awaitToast("La placa JKL012 no tiene reportes");
        assertNull(alarm());
    }
}
