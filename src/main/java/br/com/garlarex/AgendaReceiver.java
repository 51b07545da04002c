/*
 * Schedules one-off group-training reminders keyed by a string id. schedule trims the title and
 * text, saves them as JSON in the "despertar_agenda" preferences and arms an alarm whose broadcast
 * comes back to onReceive, which shows the notification and deletes the saved entry. cancel
 * disarms an id and deletes its entry. rescheduleAll rebuilds every future alarm from the saved
 * JSON alone, so the preferences file is the state shared by all of these paths.
 */
package br.com.garlarex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/** Lembrete de treino em grupo. Persiste os agendamentos e, à diferença do
 *  ReminderReceiver (alarme inexato), usa alarme exato
 *  (setExactAndAllowWhileIdle); sem permissão para alarme exato cai para
 *  inexato, melhor entregar atrasado que nunca. */
public class AgendaReceiver extends BroadcastReceiver {

    static final String CHANNEL = "agenda";
    static final String PREFS = "despertar_agenda"; // "id" → JSON {w:ms, t:title, x:text}

    @Override
    public void onReceive(Context ctx, Intent it) {
        // A null id still shows a notification, with notification id 4000, but removes nothing.
        // Deleting the entry after showing keeps rescheduleAll from re-arming a reminder that has
        // already fired.
        String id = it.getStringExtra("id");
        show(ctx, id, it.getStringExtra("title"), it.getStringExtra("text"));
        if (id != null) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .remove(id).apply();
        }
    }

    private static PendingIntent intentFor(Context ctx, String id, String title, String text) {
        Intent it = new Intent(ctx, AgendaReceiver.class)
            .putExtra("id", id).putExtra("title", title).putExtra("text", text);
        // The request code is the low 16 bits of the id hash plus 3000, giving a range of 3000 to
        // 68535; id "a" (hash 97) gives 3097. Alarm matching ignores extras, so cancel can rebuild
        // this intent with empty texts, and FLAG_UPDATE_CURRENT swaps in the newest extras when
        // the same id is scheduled again.
        return PendingIntent.getBroadcast(ctx, (id.hashCode() & 0xFFFF) + 3000,
            it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Agenda (ou substitui) o lembrete de `id` para `whenMs`. Datas no
     *  passado são ignoradas (sem notificação retroativa). */
    static void schedule(Context ctx, String id, long whenMs, String title, String text) {
        // Null or empty ids are rejected, and so is any time not strictly in the future, including
        // exactly now.
        if (id == null || id.isEmpty() || whenMs <= System.currentTimeMillis()) return;
        Context app = ctx.getApplicationContext();
        if (title == null) title = "Treino em grupo";
        // The trimmed values are the ones both saved and armed, so an alarm rebuilt after a reboot
        // shows the same text.
        if (title.length() > 80) title = title.substring(0, 80);
        if (text == null) text = "";
        if (text.length() > 200) text = text.substring(0, 200);
        try {
            // If building or saving the JSON throws, the alarm is still armed but cannot be
            // rebuilt later.
            JSONObject o = new JSONObject().put("w", whenMs).put("t", title).put("x", text);
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .putString(id, o.toString()).apply();
        } catch (Exception ignored) {}
        arm(app, id, whenMs, title, text);
    }

    private static void arm(Context app, String id, long whenMs, String title, String text) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = intentFor(app, id, title, text);
        // Below API 31 exact alarms need no grant; from 31 on, canScheduleExactAlarms decides, and
        // without it the inexact call is used.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        } catch (SecurityException e) {
            // This fallback is used if the exact call is still refused after the check.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        }
    }

    static void cancel(Context ctx, String id) {
        if (id == null || id.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Empty texts are enough to match the armed intent. The saved entry is deleted even when
        // no alarm service is available.
        if (am != null) am.cancel(intentFor(app, id, "", ""));
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply();
    }

    /** Rearma todos os agendamentos persistidos (boot / atualização). Os já
     *  vencidos são descartados. */
    static void rescheduleAll(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        long now = System.currentTimeMillis();
        // All removals go through one editor that is applied once after the loop. A missing "w"
        // reads as 0 and counts as expired. A non-string value or bad JSON throws and is dropped
        // by the catch.
        for (String id : sp.getAll().keySet()) {
            try {
                JSONObject o = new JSONObject(sp.getString(id, "{}"));
                long w = o.optLong("w", 0);
                if (w > now) arm(app, id, w, o.optString("t", "Treino em grupo"), o.optString("x", ""));
                else ed.remove(id);
            } catch (Exception e) { ed.remove(id); }
        }
        ed.apply();
    }

    static void show(Context ctx, String id, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Treino em grupo",
            NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(ctx, 9,
            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title == null ? "Treino em grupo" : title)
            .setContentText(text == null ? "" : text)
            .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
        // The notification id is 4000 plus the low 12 bits of the id hash, giving 4000 to 8095; id
        // "a" gives 4097. Repeating an id replaces its earlier notification.
        nm.notify(4000 + ((id == null ? 0 : id.hashCode()) & 0xFFF), n);
    }
}
