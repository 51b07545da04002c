package br.com.garlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Salva o estado pela ponte, dispara o alarme armado e devolve {título, texto} ou null. */
    private String[] fire(String json) throws Exception {
        nm.cancelAll();
        page.setReminder(json);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        shadowOf(am).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : new String[]{
            n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)};
    }

    private static String state(String mode, String pet, int stage, int days) {
        return "{\"on\":true,\"hour\":7,\"name\":\"Ana\",\"mission\":\"Corrida\",\"mode\":\"" + mode
            + "\",\"pet\":\"" + pet + "\",\"petSp\":\"dragão\",\"petStage\":" + stage
            + ",\"last\":\"" + daysAgo(days) + "\"}";
    }

    @Test
    public void reminderArmsAtTheHourAndPostsItsMission() throws Exception {
        page.setReminder("{\"on\":true,\"hour\":7,\"name\":\"Ana\",\"mission\":\"20 flexões\"}");
        ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        String[] n = fire("{}");
        assertEquals("[ SISTEMA ] Missão diária disponível", n[0]);
        assertEquals("Ana: 20 flexões", n[1]);
    }

    @Test
    public void theTextFollowsModePetAndDaysAway() throws Exception {
        String[] training = fire(state("treino", "Rex", 2, 5));
        assertEquals("Treino de hoje", training[0]);
        assertEquals("Ana: Corrida · 5 dias desde o último treino", training[1]);

        String[] sad = fire(state("jornada", "Rex", 2, 4));
        assertEquals("[ SISTEMA ] Rex está triste", sad[0]);
        assertTrue(sad[1].startsWith("Rex, seu dragão, não luta há 4 dias."));

        assertEquals("[ SISTEMA ] O ovo de Rex está esperando", fire(state("jornada", "Rex", 0, 4))[0]);
        assertEquals("[ SISTEMA ] A penalidade começa amanhã", fire(state("jornada", "", 0, 3))[0]);
        assertNull("já treinou hoje", fire(state("jornada", "", 0, 0)));
    }

    @Test
    public void nothingIsPostedWithoutTheTokenOrWhenOff() throws Exception {
        page.setReminder(state("jornada", "", 0, 3));
        app.sendBroadcast(new Intent(app, ReminderReceiver.class)
            .setAction("br.com.garlarex.LEMBRETE").putExtra("k", "outro"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));

        page.setReminder("{\"on\":false}");
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        ReminderReceiver.pending(app).send(); // alarme antigo que ainda dispare
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void bootRearmsDailyAndFutureGroupReminders() {
        app.getSharedPreferences(ReminderReceiver.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("on", true).putInt("hour", 7).commit();
        long later = System.currentTimeMillis() + 3_600_000;
        SharedPreferences agenda = app.getSharedPreferences(AgendaReceiver.PREFS, Context.MODE_PRIVATE);
        agenda.edit().putString("futuro", "{\"w\":" + later + ",\"t\":\"Grupo\",\"x\":\"Parque\"}")
            .putString("passado", "{\"w\":1000,\"t\":\"Velho\",\"x\":\"\"}").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertTrue(alarms.get(0).getTriggerAtMs() == later || alarms.get(1).getTriggerAtMs() == later);
        assertTrue(agenda.contains("futuro"));
        assertFalse(agenda.contains("passado"));
    }
}
