package br.com.garlarex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Timer de descanso entre séries com vibração e notificação quando a contagem
 *  termina, também em segundo plano.
 *
 *  Usa alarme EXATO (setExactAndAllowWhileIdle). Sem permissão para alarme
 *  exato cai para um Handler na memória, que funciona com o app aberto. */
public class RestReceiver extends BroadcastReceiver {

    static final String CHANNEL = "descanso";
    static final int NOTIF_ID = 7;

    /**
     * pending lives only in this process. It is cleared once it runs, is cancelled, or the alarm
     * fires.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pending; // fallback dentro do processo

    @Override
    public void onReceive(Context ctx, Intent it) {
        // O alarme venceu: o fallback não precisa mais rodar, senão a notificação
        // sairia duas vezes.
        if (pending != null) { handler.removeCallbacks(pending); pending = null; }
        show(ctx, it.getStringExtra("title"), it.getStringExtra("text"));
    }

    private static PendingIntent alarmIntent(Context ctx, String title, String text) {
        // The constant request code allows one rest alarm at a time. Scheduling again replaces it.
        return PendingIntent.getBroadcast(ctx, 77,
            new Intent(ctx, RestReceiver.class).putExtra("title", title).putExtra("text", text),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Agenda para `seconds` à frente. ELAPSED_REALTIME_WAKEUP: imune a mudança
     *  de hora do aparelho. */
    static void schedule(Context ctx, final int seconds, final String title, final String text) {
        final Context app = ctx.getApplicationContext();
        // Clears any earlier alarm, fallback and the last "rest over" notification before the new
        // countdown.
        cancel(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // At least 1 s. For example, 90 s gives elapsedRealtime() + 90000.
        long when = SystemClock.elapsedRealtime() + Math.max(1, seconds) * 1000L;
        boolean exact = am != null
            && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
        if (exact) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    when, alarmIntent(app, title, text));
                return;
            } catch (SecurityException ignored) {}
        }
        // Plano B: Handler. Não sobrevive se o processo for morto.
        pending = new Runnable() {
            @Override public void run() {
                // Cleared before show so a later cancel does not try to remove a Runnable that
                // already ran.
                pending = null;
                show(app, title, text);
            }
        };
        // postDelayed counts uptime, which stops during deep sleep, so this path can fire late if
        // the screen is off.
        handler.postDelayed(pending, Math.max(1, seconds) * 1000L);
    }

    static void cancel(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (pending != null) { handler.removeCallbacks(pending); pending = null; }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Matching ignores extras, so empty texts still cancel the armed alarm.
        if (am != null) am.cancel(alarmIntent(app, "", ""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID); // descanso foi pulado: some a notificação também
    }

    static void show(Context ctx, String title, String text) {
        // Vibração direta: cobre o caso de o usuário ter silenciado o canal "descanso".
        long[] pattern = {0, 350, 150, 350, 150, 600};
        try {
            Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Sound and vibration apply only when the channel is first created. Later changes here do
        // not reach an existing channel.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Fim do descanso", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Avisa quando o descanso entre séries acaba");
        ch.enableVibration(true);
        ch.setVibrationPattern(pattern);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        nm.createNotificationChannel(ch);

        PendingIntent open = PendingIntent.getActivity(ctx, 9,
            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title == null || title.isEmpty() ? "[ SISTEMA ] Descanso acabou" : title)
            .setContentText(text == null ? "Hora da próxima série" : text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setTimeoutAfter(90_000) // some da gaveta após 90 s
            .build();
        try { nm.notify(NOTIF_ID, n); } catch (SecurityException ignored) {} // sem POST_NOTIFICATIONS → silencioso
    }
}
