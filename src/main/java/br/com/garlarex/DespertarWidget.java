package br.com.garlarex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

/** Home-screen widget: mostra o status (nome, sequência, missão do dia) direto
 *  na tela inicial. Este provider só guarda o snapshot recebido em
 *  SharedPreferences e o desenha. */
public class DespertarWidget extends AppWidgetProvider {

    static final String PREFS = "despertar_widget"; // chave "data" -> JSON snapshot

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The content does not depend on the widget id, so one RemoteViews serves every instance.
        RemoteViews views = build(ctx);
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    /** Persiste o snapshot (JSON) e redesenha todas as instâncias do widget. */
    static void save(Context ctx, String data) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("data", data).apply();
        refresh(ctx);
    }

    /** Redesenha os widgets já colocados (sem alterar os dados). */
    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, DespertarWidget.class));
        // With no widget placed, the build and its bitmap decode are skipped.
        if (ids == null || ids.length == 0) return;
        RemoteViews views = build(ctx);
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    /**
     * Keeps at most max chars, with the last one an ellipsis. For example, a 20-char name with max
     * 18 becomes 17 chars plus "…". Null becomes "".
     */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /** Monta a RemoteViews a partir do snapshot persistido. Modo treino ganha
     *  um rótulo próprio e esconde a barra de XP (que não existe no treino). */
    static RemoteViews build(Context ctx) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_despertar);
        String data = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("data", "");

        String title = "DESPERTAR";
        String mission = "Abra o app para começar";
        String foot = "";
        int xpPct = 0;
        // active depends only on data being present. If parsing fails, the XP bar still shows, at
        // 0.
        boolean active = data != null && !data.isEmpty(), training = false;
        String petName = "";
        Bitmap petArt = null;
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject d = new JSONObject(data);
                training = "treino".equals(d.optString("mode"));
                // Locale.ROOT makes uppercasing independent of the device language.
                String name = cut(d.optString("name", "Jogador"), 18).toUpperCase(Locale.ROOT);
                title = training ? name
                    : name + " · NV " + d.optInt("lv", 1) + " · RANK " + d.optString("rank", "E");
                mission = cut(d.optString("mission", ""), 60);
                boolean done = d.optBoolean("done", false);
                // Clamped to 0..100 to match the progress bar maximum set below.
                xpPct = Math.max(0, Math.min(100, d.optInt("xp", 0)));
                int streak = d.optInt("streak", 0);
                foot = streak > 0 ? "Sequência: " + streak + (streak == 1 ? " semana" : " semanas")
                     : (done ? "Bom treino!" : "Treine hoje para começar a sequência");
                if (done) mission = "✓ " + mission;
                // Companheiro do jogador: nome + arte (base64 → miniatura).
                petName = cut(d.optString("pet", ""), 14);
                String petImg = d.optString("petImg", "");
                // The length cap bounds how much is decoded into memory for the widget.
                if (!petImg.isEmpty() && petImg.length() < 200_000) {
                    byte[] bytes = Base64.decode(petImg, Base64.DEFAULT);
                    Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray returns null for bytes that are not an image. The art is
                    // scaled to 96x96 with no filtering.
                    if (src != null) petArt = Bitmap.createScaledBitmap(src, 96, 96, false);
                }
            } catch (Exception ignored) {}
        }

        views.setTextViewText(R.id.w_title, title);
        views.setTextViewText(R.id.w_mission, mission);
        views.setTextViewText(R.id.w_foot, foot);
        views.setProgressBar(R.id.w_xp, 100, xpPct, false);
        views.setViewVisibility(R.id.w_xp, (active && !training) ? View.VISIBLE : View.GONE);

        // No modo treino não há companheiro; senão, só mostra se já houver arte.
        boolean showPet = petArt != null && !training;
        if (showPet) {
            views.setImageViewBitmap(R.id.w_pet, petArt);
            views.setTextViewText(R.id.w_petname, petName);
        }
        views.setViewVisibility(R.id.w_petbox, showPet ? View.VISIBLE : View.GONE);

        Intent tap = new Intent(ctx, MainActivity.class);
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 9, tap,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
