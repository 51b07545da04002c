package br.com.garlarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Notification restOver() {
        return shadowOf(nm).getNotification(RestReceiver.NOTIF_ID);
    }

    @Test
    public void restAlarmPostsAndVibratesWhenItFires() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.startRest(90, "Fim do descanso", "Supino: série 2");
        ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 90_000, alarm.getTriggerAtMs());

        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fim do descanso", restOver().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Supino: série 2", restOver().extras.getString(Notification.EXTRA_TEXT));
        Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 350, 150, 350, 150, 600}, shadowOf(vib).getPattern());
    }

    @Test
    public void withoutExactGrantTheHandlerPostsAfterTheSeconds() {
        page.startRest(30, "", null);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(restOver());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[ SISTEMA ] Descanso acabou", restOver().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        page.cancelRest(); // pular também tira a notificação
        assertNull(restOver());
        page.startRest(30, "", null);
        page.cancelRest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(restOver());
    }

    @Test
    public void aNewStartReplacesTheAlarmAndSkipRemovesIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.startRest(30, "", null);
        page.startRest(60, "", null);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.get(0).getTriggerAtMs());

        page.cancelRest();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
