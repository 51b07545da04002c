package br.com.garlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences stored = app.getSharedPreferences(AgendaReceiver.PREFS, Context.MODE_PRIVATE);
    private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final long now = System.currentTimeMillis();

    private List<ScheduledAlarm> alarms() {
        return shadowOf(am).getScheduledAlarms();
    }

    private Notification fire(ScheduledAlarm alarm) {
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void eachReminderFiresAtItsTimeWithItsTexts() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.scheduleAgenda("a", now + 60_000, "Corrida", "Parque às 7h");
        page.scheduleAgenda("b", now + 120_000, "Trilha", "Serra");
        assertEquals(2, alarms().size());
        ScheduledAlarm first = alarms().get(0);
        assertEquals(now + 60_000, first.getTriggerAtMs());
        assertEquals(now + 120_000, alarms().get(1).getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, first.getWindowLengthMs());

        Notification n = fire(first);
        assertEquals("Corrida", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Parque às 7h", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(stored.contains("a"));
        assertTrue(stored.contains("b"));
    }

    @Test
    public void pastTimesAndEmptyIdsChangeNothingAndCancelUndoes() {
        page.scheduleAgenda("velho", now - 1000, "Ontem", "");
        page.scheduleAgenda("", now + 60_000, "Sem id", "");
        assertTrue(alarms().isEmpty());
        assertTrue(stored.getAll().isEmpty());

        page.scheduleAgenda("a", now + 60_000, "Corrida", "");
        page.cancelAgenda("a");
        assertTrue(alarms().isEmpty());
        assertFalse(stored.contains("a"));
    }

    @Test
    public void withoutExactGrantTheAlarmIsInexactAndLongTitlesAreCut() throws Exception {
        StringBuilder title = new StringBuilder();
        while (title.length() < 100) title.append("Treino ");
        page.scheduleAgenda("a", now + 60_000, title.toString(), "Parque");
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(now + 60_000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

        String cut = title.substring(0, 80);
        assertEquals(cut, new JSONObject(stored.getString("a", "")).getString("t"));
        assertEquals(cut, fire(alarm).extras.getString(Notification.EXTRA_TITLE));
    }
}
