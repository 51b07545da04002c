package br.com.garlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
    private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final int id = launcher.createWidget(DespertarWidget.class, R.layout.widget_despertar);

    private String text(int view) {
        return ((TextView) launcher.getViewFor(id).findViewById(view)).getText().toString();
    }

    private int shown(int view) {
        return launcher.getViewFor(id).findViewById(view).getVisibility();
    }

    @Test
    public void savedSnapshotShowsOnThePlacedWidget() {
        page.saveWidget("{\"name\":\"Ana\",\"lv\":3,\"rank\":\"D\",\"mission\":\"20 flexões\",\"xp\":40,\"streak\":2}");
        assertEquals("ANA · NV 3 · RANK D", text(R.id.w_title));
        assertEquals("20 flexões", text(R.id.w_mission));
        assertEquals("Sequência: 2 semanas", text(R.id.w_foot));
        ProgressBar xp = (ProgressBar) launcher.getViewFor(id).findViewById(R.id.w_xp);
        assertEquals(View.VISIBLE, xp.getVisibility());
        assertEquals(40, xp.getProgress());
        assertEquals(View.GONE, shown(R.id.w_petbox));
    }

    @Test
    public void launcherUpdateDrawsTheStoredSnapshotByMode() throws Exception {
        InputStream in = app.getResources().openRawResource(R.drawable.ic_stat);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) png.write(b);
        String pet = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        page.saveWidget("{\"name\":\"Ana\",\"pet\":\"Rex\",\"petImg\":\"" + pet + "\"}");
        assertEquals(View.VISIBLE, shown(R.id.w_petbox));
        assertEquals("Rex", text(R.id.w_petname));
        assertNotNull(((ImageView) launcher.getViewFor(id).findViewById(R.id.w_pet)).getDrawable());

        // O snapshot muda sem redesenhar; o launcher pede a atualização.
        app.getSharedPreferences(DespertarWidget.PREFS, Context.MODE_PRIVATE).edit()
            .putString("data", "{\"mode\":\"treino\",\"name\":\"Ana\",\"petImg\":\"" + pet + "\"}").commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(app, DespertarWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANA", text(R.id.w_title));
        assertEquals(View.GONE, shown(R.id.w_xp));
        assertEquals(View.GONE, shown(R.id.w_petbox));

        page.saveWidget("não é JSON");
        assertEquals("DESPERTAR", text(R.id.w_title));
        assertEquals("Abra o app para começar", text(R.id.w_mission));
        assertEquals(View.VISIBLE, shown(R.id.w_xp));
        assertEquals(0, ((ProgressBar) launcher.getViewFor(id).findViewById(R.id.w_xp)).getProgress());
    }

    @Test
    public void tapOpensTheApp() {
        launcher.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
