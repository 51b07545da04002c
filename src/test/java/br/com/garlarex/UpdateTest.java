package br.com.garlarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver installer = app.getContentResolver();
    private final MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final byte[] apk = "PK\3\4 apk de teste".getBytes();

    private String served() throws Exception {
        File f = new File(app.getFilesDir(), "servido.apk");
        Files.write(f.toPath(), apk);
        return f.toURI().toString();
    }

    @Test
    public void downloadedApkReachesTheInstaller() throws Exception {
        assertTrue(page.installUpdate(served()));
        assertArrayEquals(apk, Files.readAllBytes(UpdateProvider.file(app).toPath()));

        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(UpdateProvider.URI, it.getData());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = installer.openInputStream(it.getData())) {
            for (int b; (b = in.read()) >= 0; ) read.write(b);
        }
        assertArrayEquals(apk, read.toByteArray());
        try (Cursor c = installer.query(it.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("despertar.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void failedDownloadAndForbiddenReadsAreRefused() throws Exception {
        shadowOf(app).clearNextStartedActivities(); // o pedido de permissão da tela
        assertFalse(page.installUpdate("file:/nao/existe.apk"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(page.installUpdate(served()));
        Uri other = Uri.parse("content://" + UpdateProvider.AUTH + "/../outro.apk");
        assertThrows(FileNotFoundException.class, () -> installer.openFileDescriptor(UpdateProvider.URI, "w"));
        assertThrows(FileNotFoundException.class, () -> installer.openInputStream(other));
        assertNull(installer.query(other, null, null, null, null));

        assertTrue(UpdateProvider.file(app).delete());
        assertThrows(FileNotFoundException.class, () -> installer.openInputStream(UpdateProvider.URI));
    }
}
