/*
 * Exposes one cached package file, upd/despertar.apk under the cache directory, as a read-only
 * content URI that the system installer can open. check guards both openFile and query: the path
 * must be exactly "/despertar.apk" and the file must exist, otherwise it throws
 * FileNotFoundException. Inserts, deletes and updates are no-ops that return null or 0.
 */
package br.com.garlarex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serve o APK em cache p/ o instalador do sistema, só para leitura. */
public class UpdateProvider extends ContentProvider {
    static final String AUTH = "br.com.garlarex.update";
    static final Uri URI = Uri.parse("content://" + AUTH + "/despertar.apk");

    static File file(Context ctx) { return new File(new File(ctx.getCacheDir(), "upd"), "despertar.apk"); }

    private File check(Uri u) throws FileNotFoundException {
        // Only this exact path matches; the authority is not checked here.
        if (u == null || !"/despertar.apk".equals(u.getPath())) throw new FileNotFoundException();
        File f = file(getContext());
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only the mode string "r" is allowed, so "w" or "rw" fail before the file is checked.
        if (mode == null || !mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(check(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Projection, selection and sort are ignored. The one row gives the display name and byte
     * length, and null is returned when check fails.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        try { File f = check(u);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{"despertar.apk", f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
