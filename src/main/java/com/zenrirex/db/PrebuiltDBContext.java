/*
 * Wraps a Context so that opening a database through it first fills a missing database file by
 * copying a bundled asset byte for byte, then opens it through the wrapped context. A failed copy
 * deletes the partial file and is raised as an SQLiteException carrying the asset name.
 */
package com.zenrirex.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrebuiltDBContext extends ContextWrapper {
    private final String assetName ;
    public PrebuiltDBContext(Context base, String assetName, @SuppressWarnings("unused") int version) {
        super(base);
        this.assetName = assetName ;
    }

    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte buffer[] = new byte[1024];
        // Copies in 1024-byte chunks, stopping once read no longer returns a positive count.
        for (int len = 0; (len = is.read(buffer)) > 0; )
            os.write(buffer, 0, len);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        File path = super.getDatabasePath(name);

        // The copy runs only when the file is absent, so an existing database file is opened as is
        // and never overwritten by the asset.
        if (!path.exists()) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                // The databases directory may not exist yet on a fresh install, and
                // FileOutputStream cannot create it.
                if (!path.getParentFile().exists())
                    path.getParentFile().mkdirs();

                is = getAssets().open(assetName);
                os = new FileOutputStream(path);

                copyStream(is, os);
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                RBLog.e(e) ;
                // Removing the partial file means the next open retries the copy instead of
                // opening a truncated database.
                path.delete();
                throw new SQLiteException("Cannot copy " + assetName, e);
            } finally {
                RBIoUtil.closeSilently(is);
                RBIoUtil.closeSilently(os);
            }
        }
        return super.openOrCreateDatabase(name, mode, factory);
    }
}
