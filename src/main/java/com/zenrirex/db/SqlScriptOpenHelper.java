/*
 * Creates and migrates a SQLite database by running asset scripts named sql/<prefix>_<n>.sql.
 * Creation runs every script from 1 up to the target version and an upgrade runs from oldVersion+1
 * up to it, with each file executed statement by statement. The prebuilt constructor opens through
 * PrebuiltDBContext, so the asset copy is in place before SQLiteOpenHelper reads the file, while
 * scripts still come from the plain context's assets.
 */
package com.zenrirex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class SqlScriptOpenHelper extends SQLiteOpenHelper {
    private final String fileNamePrefix ;
    private final int latestVersion ;
    private Context context ;

    /**
     * A statement is built by joining lines until one ends with ";". A line that starts with "--"
     * and does not end with ";" is dropped on its own. Text after the last ";" at end of file is
     * run as it stands.
     */
    private void executeSqlFile(Context context, SQLiteDatabase db, String file) {
        RBLog.d("RbDbSQLiteOpenHelper", "Executing SQL file: " + file);

        BufferedReader reader = null;
        try {
            final InputStream inputStream = context.getAssets().open(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                boolean skip = false;

                try {
                    // If the line doesn't have the statement terminator (;)
                    // then read more lines until you find one.
                    while (!line.endsWith(";")) {
                        if (line.trim().startsWith("--")) {
                            skip = true;
                            break;
                        }
                        final String nextLine = reader.readLine();
                        if (nextLine != null) {
                            line += "\n" + nextLine;
                        } else {
                            break;
                        }
                    }
                    if (!skip) {
                        RBLog.d("RbDbSQLiteOpenHelper", "Executing SQL: " + line);
                        db.execSQL(line);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    RBLog.e("RbDbSQLiteOpenHelper", "SQLException", e);
                    // SQL errors are rethrown so the create or upgrade fails, while an
                    // IOException, such as a missing script, is only logged and that version is
                    // skipped.
                    throw e;
                }
            }
        } catch (IOException e) {
            RBLog.e("RbDbSQLiteOpenHelper", "IOException", e);
            e.printStackTrace();
        } finally {
            RBIoUtil.closeSilently(reader);
        }
    }

    /**
     * Recursive: prefix "notes", oldVersion 2 and latestVersion 4 run notes_3.sql and then
     * notes_4.sql, and stop because 4 is not below 4.
     */
    private void applyVersion(SQLiteDatabase db, int version) {
        final String sqlFile = "sql/" + fileNamePrefix + "_" + Integer.toString(version) + ".sql";
        executeSqlFile(context, db, sqlFile);
        if (version < latestVersion) {
            applyVersion(db, version + 1);
        }
    }

    SqlScriptOpenHelper(Context context, String dbFile, String fileNamePrefix, int version) {
        super(context, dbFile, null, version);
        this.fileNamePrefix = fileNamePrefix;
        // Equal to the version given to SQLiteOpenHelper, so the recursion stops at the version
        // the helper targets.
        this.latestVersion = version;
        this.context = context;
    }

    SqlScriptOpenHelper(Context context, String dbFile, String fileNamePrefix, int version, String prebuiltDBAsset, int prebuiltDBOption) {
        super(new PrebuiltDBContext(context, prebuiltDBAsset, prebuiltDBOption), dbFile, null, version);
        this.fileNamePrefix = fileNamePrefix;
        this.latestVersion = version;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        applyVersion(db, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, @SuppressWarnings("unused") int newVersion) {
        // newVersion is not needed because latestVersion already holds the target.
        applyVersion(db, oldVersion + 1);
    }
}
