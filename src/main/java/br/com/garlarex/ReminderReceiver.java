/*
 * Delivers the once-a-day training reminder and restores alarms after a boot or an app update.
 * schedule arms a daily inexact repeating alarm whose broadcast carries the random token from
 * token. onReceive accepts only that action with a matching token and calls notifyNow. notifyNow
 * reads the player state from the "despertar" preferences and picks a title and text from the
 * mode, the companion state and the days since the last training. The same pending() intent is
 * used to arm and to cancel, so each schedule replaces the earlier daily alarm.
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

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Lembrete diário: disparado pelo AlarmManager; no boot e após atualização
 *  rearma os alarmes. Lê as flags mantidas em SharedPreferences("despertar"). */
public class ReminderReceiver extends BroadcastReceiver {

    static final String PREFS = "despertar";
    static final String CHANNEL = "lembretes";

    @Override
    public void onReceive(Context ctx, Intent it) {
        String action = it.getAction();
        // The daily alarm is restored only when the "on" flag is set, using the saved hour (18
        // when absent). Group-training reminders are re-armed regardless of that flag.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Alarmes não sobrevivem ao boot. Religa o diário e também os
            // agendamentos de treino em grupo persistidos.
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean("on", false)) schedule(ctx, sp.getInt("hour", 18));
            AgendaReceiver.rescheduleAll(ctx);
            return;
        }
        if (!"br.com.garlarex.LEMBRETE".equals(action)) return;
        // A missing "k" extra reads as null and never equals the token, so broadcasts without it
        // are dropped.
        if (!token(ctx).equals(it.getStringExtra("k"))) return; // só o nosso alarme
        notifyNow(ctx);
    }

    /**
     * Creates the token lazily on first use: 16 random bytes written as 32 lowercase hex digits,
     * stored under "tk" and reused on every later call.
     */
    static String token(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String t = sp.getString("tk", null);
        if (t == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // %02x on a negative byte prints its unsigned value, so -1 becomes "ff" and every byte
            // yields exactly two digits.
            for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
            t = sb.toString();
            sp.edit().putString("tk", t).apply();
        }
        return t;
    }

    /** Agenda (substitui) o lembrete diário para a próxima vez que a hora cair. */
    static void schedule(Context ctx, int hour) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The first trigger is today at hour:00:00 if that is still ahead, otherwise the same time
        // tomorrow. With hour 18 at 19:30, the first trigger is 18:00 the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        // The alarm then repeats about every day, and the system may shift delivery.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY, pending(ctx));
    }

    static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(ctx));
    }

    /**
     * The request code is fixed at 7 and the token is added as an extra. FLAG_UPDATE_CURRENT keeps
     * a single PendingIntent, which both schedule and cancel target.
     */
    static PendingIntent pending(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 7,
            new Intent(ctx, ReminderReceiver.class)
                .setAction("br.com.garlarex.LEMBRETE")
                .putExtra("k", token(ctx)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void notifyNow(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Nothing is shown when reminders are off or when "last" already holds today's date.
        if (!sp.getBoolean("on", false)) return;
        String name = sp.getString("name", "");
        String mission = sp.getString("mission", "Treino do dia");
        String last = sp.getString("last", "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(last)) return; // já treinou hoje

        // The gap stays -1 when there is no last date or it fails to parse, which leads to the
        // plain branches. Rounding absorbs daylight-saving shifts: a 23-hour span of 82,800,000 ms
        // gives 0.958, which rounds to 1 day.
        int gap = -1; // dias inteiros desde o último treino
        try {
            if (!last.isEmpty()) {
                Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(last);
                long diff = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(today).getTime()
                    - d.getTime();
                gap = (int) Math.round(diff / 86_400_000.0);
            }
        } catch (Exception ignored) {}

        String pet = sp.getString("pet", "");        // nome do companheiro
        String petSp = sp.getString("petSp", "");    // espécie do companheiro
        int petStage = sp.getInt("petStage", 0);
        String text, title;
        // Branch order matters. Training mode wins over everything, then a hatched companion
        // (petStage above 0), then an unhatched egg. The penalty tiers by gap apply only when
        // there is no companion.
        if ("treino".equals(sp.getString("mode", "jornada"))) {
            // Modo treino: lembrete neutro, sem sistema e sem penalidade.
            text = (name.isEmpty() ? "" : name + ": ") + mission
                + (gap >= 3 ? " · " + gap + " dias desde o último treino" : "");
            title = "Treino de hoje";
        } else if (!pet.isEmpty() && petStage > 0) {
            // Companheiro ativo: o texto muda conforme os dias sem treinar.
            String quem = pet + (petSp.isEmpty() ? "" : ", seu " + petSp + ",");
            // Companion tiers run from 4 or more days, to exactly 3, to exactly 2; any other gap,
            // including -1 and 1, gets the ready message.
            if (gap >= 4) {
                title = "[ SISTEMA ] " + pet + " está triste";
                text = quem + " não luta há " + gap + " dias. Cumpra a missão de penalidade para ele voltar a ficar feliz.";
            } else if (gap == 3) {
                title = "[ SISTEMA ] " + pet + " sente sua falta";
                text = quem + " está triste. Treine hoje: " + mission + ". Amanhã começa a penalidade.";
            } else if (gap == 2) {
                title = "[ SISTEMA ] " + pet + " está com saudade";
                text = quem + " quer treinar com você hoje: " + mission + ".";
            } else {
                title = "[ SISTEMA ] " + pet + " está pronto";
                text = quem + " está animado para a missão de hoje: " + mission + ".";
            }
        } else if (!pet.isEmpty()) {
            // Ovo ainda não chocado: lembra que a missão de hoje o faz chocar.
            title = "[ SISTEMA ] O ovo de " + pet + " está esperando";
            text = "Cumpra a missão de hoje para o ovo chocar: " + mission + ".";
        } else if (gap >= 4) {
            // Penalidade ativa, anunciada na voz do sistema.
            title = "[ SISTEMA ] Missão de penalidade ativa";
            text = name + ", são " + gap + " dias sem treinar. A masmorra está trancada até cumprir a penalidade.";
        } else if (gap == 3) {
            // Avisa antes de a penalidade começar.
            title = "[ SISTEMA ] A penalidade começa amanhã";
            text = "Treine hoje para evitar: " + mission + ".";
        } else {
            // This branch is reached for any gap below 3; only a gap of exactly 2 adds the
            // countdown.
            text = (name.isEmpty() ? "" : name + ": ") + mission
                + (gap == 2 ? " · faltam 2 dias para a penalidade" : "");
            title = "[ SISTEMA ] Missão diária disponível";
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes de treino",
            NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(ctx, 8,
            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
        // Fixed id 1 means each reminder replaces the previous one. A SecurityException, such as
        // when notification permission is missing, is swallowed.
        try { nm.notify(1, n); } catch (SecurityException ignored) {} // sem permissão → silencioso
    }
}
