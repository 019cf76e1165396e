/*
 * A ContentProvider base that exposes one SQLite database, with one URI path per table. init sets
 * the authority, names and version; addUrisFromEnum then registers each enum constant as a table
 * path whose match code is its index in tableNames; onCreate builds the SqlScriptOpenHelper.
 * Insert, update, delete and table queries resolve the URI to a table, run on a lazily opened
 * writable database, and notify observers of that URI. The RAW_QUERY and RAW_SQL URIs pass SQL
 * straight through query, and call() carries raw SQL, transaction control and close. init must
 * come before addUrisFromEnum and onCreate, and setIsPrebuilt before the first open.
 */
package com.zenrirex.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenrirex.util.RBLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public abstract class RbDb extends ContentProvider {
    private SqlScriptOpenHelper helper ;
    /**
     * Entry i is the table registered with match code i, so a UriMatcher result indexes this list
     * directly.
     */
    private final ArrayList<String> tableNames = new ArrayList<>() ;
    private String authority ;
    /**
     * init appends "_" plus the database name, so each provider logs under its own tag.
     */
    private String logTag = "RbDb" ;
    private Uri contentUri ;
    private Uri rawQueryContentUri ;
    private Uri rawSqlContentUri ;
    private String dbName ;
    private String dbFile ;
    /**
     * Cache of the open database; when it is null or cleared, writableDatabase opens a new one
     * through helper.
     */
    private WeakReference<SQLiteDatabase> dbRef ;
    private boolean initialized ;
    private int version ;
    /**
     * When true, checkMainThread throws rather than only logging.
     */
    private boolean throwOnMainThread ;

    /**
     * Chooses which SqlScriptOpenHelper constructor createOpenHelper uses, and with it whether an
     * asset copy seeds the file.
     */
    private boolean prebuilt ;
    private String prebuiltAsset ;
    private int prebuiltOption ;

    /**
     * NO_MATCH is -1, which tableNameForMatch rejects, so unregistered URIs fail with
     * IllegalArgumentException.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH) ;

    /**
     * The check runs only while RBLog's level is at or above WARN. A query whose sort order
     * contains "LIMIT 1" is exempt, since query passes its sortOrder here.
     */
    private void checkMainThread(String query) {
        if (RBLog.getLogLevel() >= RBLog.WARN) {
            if (query != null && query.contains("LIMIT 1")) return ;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                RBLog.w(logTag, "DB ON MAIN THREAD");
                if (throwOnMainThread) {
                    throw new IllegalStateException("DB ON MAIN THREAD");
                }
            }
        }
    }

    /**
     * Each close is guarded on its own so both references are cleared regardless, and the next
     * writableDatabase call builds a fresh helper.
     */
    private void closeDatabase() {
        try {
            if (helper != null) {
                helper.close() ;
            }
        } catch (Exception ignore) {}
        try {
            if (dbRef != null && dbRef.get() != null) {
                dbRef.get().close() ;
            }
        } catch (Exception ignore) {}
        helper = null ;
        dbRef = null ;
    }

    private Cursor doRawQuery(String query, String[] args) {
        try {
            Cursor cursor = writableDatabase().rawQuery(query, args) ;
            // With verbose logging, getCount makes the cursor run the query before it is returned.
            if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
                RBLog.v(logTag, "RAW QUERY: sql=" + query + "; selectionArgs=" + Arrays.toString(args) +
                        "; rows=" + cursor.getCount() + ";");
            }
            return cursor ;
        } catch (Exception e) {
            RBLog.e(logTag, "Exception in doRawQuery: sql=" + query + "; selectionArgs=" + Arrays.toString(args)
                    + ";", e, true) ;
            // Logged with the SQL and arguments, then rethrown so the caller still sees the
            // failure.
            throw e ;
        }
    }

    private void doRawSql(String sql) {
        try {
            if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
                RBLog.v(logTag, "RAW SQL: sql= " + sql);
            }
            writableDatabase().execSQL(sql);
        } catch (Exception e) {
            RBLog.e(logTag, "Exception in doRawSql: sql=" + sql + ";", e, true);
            throw e ;
        }
    }

    /**
     * Synchronized so concurrent callers share one helper and one open database. After
     * closeDatabase has nulled helper, a new one is created here.
     */
    private synchronized SQLiteDatabase writableDatabase() {
        final SQLiteDatabase cur = dbRef != null ? dbRef.get() : null ;
        if (cur == null) {
            if (helper == null) {
                helper = createOpenHelper();
            }
            final SQLiteDatabase ret = helper.getWritableDatabase();
            dbRef = new WeakReference<>(ret);
            return ret ;
        } else {
            return cur ;
        }
    }

    private SqlScriptOpenHelper createOpenHelper() {
        if (prebuilt) {
            return new SqlScriptOpenHelper(getContext(), dbFile, dbName, version, prebuiltAsset, prebuiltOption);
        } else {
            return new SqlScriptOpenHelper(getContext(), dbFile, dbName, version);
        }
    }

    private void notifyUriChanged(Uri uri) {
        try {
            if (getContext() != null &&
                    getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            RBLog.e(e);
        }
    }

    /**
     * Rejects -1 from a URI that matched nothing and any code beyond the registered tables.
     */
    private String tableNameForMatch(int idx) {
        if (idx < 0 || idx >= tableNames.size()) throw new IllegalArgumentException("Unknown URI" + idx) ;
        return tableNames.get(idx) ;
    }

    /**
     * For len 3 it builds "?,?,?": one "?" plus two ",?", exactly 2*3-1 = 5 characters, matching
     * the initial capacity. A len below 1 throws.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Codes continue from the current list size, so calling this for two enums yields one run of
     * consecutive codes, with no overlap between them.
     */
    public <T extends Enum<T>> void addUrisFromEnum(Class<T> clazz) {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before addUrisFromEnum") ;
        }
        for(T e: EnumSet.allOf(clazz)) {
            final int id = tableNames.size() ;
            tableNames.add(e.name()) ;
            // The path is the upper-cased constant name, matching uriForTableName, while the table
            // name keeps the constant's own case.
            uriMatcher.addURI(authority, e.name().toUpperCase(Locale.ENGLISH), id);
        }
    }

    public Uri authorityUri() {
        return contentUri ;
    }

    /**
     * Runs on this instance directly, not through a ContentResolver.
     */
    public Bundle call(@NonNull String method) {
        return call(method, null, null) ;
    }

    public Bundle callClose() {
        return call(METHOD_CLOSE) ;
    }

    public Bundle callTransactionBegin() {
        return call(METHOD_TRANS_BEGIN) ;
    }

    public Bundle callTransactionFinish() {
        return call(METHOD_TRANS_FINISH) ;
    }

    public Bundle callTransactionSuccess() {
        return call(METHOD_TRANS_SUCCESS) ;
    }

    public String dbFileName() {
        return dbFile ;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        checkMainThread(null);
        final int matchIdx = uriMatcher.match(uri);
        final SQLiteDatabase db = writableDatabase();
        final String tableName = tableNameForMatch(matchIdx) ;
        final int rows = db.delete(tableName, selection, selectionArgs);
        if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
            RBLog.v(logTag, "DELETE: tbl=" + tableName + " selection=" + selection +
                    " selectionArgs=" + Arrays.toString(selectionArgs) +
                    " rowsDeleted=" + rows);
        }
        // Observers of this URI are told even when no rows were deleted.
        notifyUriChanged(uri);
        return rows;
    }

    /**
     * Opening the database may run its create or upgrade scripts first; an SQLiteException from
     * that, or from opening, yields -1.
     */
    public int getVersion(@SuppressWarnings({"unused", "RedundantSuppression"}) Context ctx) {
        try {
            final SQLiteDatabase database = writableDatabase();
            return database.getVersion();
        } catch (SQLiteException e) {
            return -1 ;
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    public void init(String authority, String dbName, int version, boolean throwOnMainThread) {
        if (TextUtils.isEmpty(authority) ||
                TextUtils.isEmpty(dbName) || version < 1) {
            throw new IllegalArgumentException() ;
        }
        this.logTag += "_" + dbName ;
        this.authority = authority ;
        this.dbName = dbName ;
        this.version = version ;
        this.throwOnMainThread = throwOnMainThread ;
        this.dbFile = dbName + ".db" ;
        this.contentUri = Uri.parse("content://" + authority) ;
        this.rawQueryContentUri = Uri.parse("content://" + authority + "/RAW_QUERY") ;
        this.rawSqlContentUri = Uri.parse("content://" + authority + "/RAW_SQL") ;
        initialized = true ;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        checkMainThread(null);
        final int matchIdx = uriMatcher.match(uri);
        final SQLiteDatabase db = writableDatabase();
        final String tableName = tableNameForMatch(matchIdx);
        long rowId = 0;
        try {
            // insertOrThrow raises an SQLException on failure rather than returning -1.
            rowId = db.insertOrThrow(tableName, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
            RBLog.v(logTag, "INSERT: tbl=" + tableName + " id=" + rowId);
        }
        notifyUriChanged(uri);
        // The new row id is appended to the table URI, for example row 42 gives ".../NOTES/42".
        return Uri.parse(uri.toString() + "/" + rowId);
    }

    @Override
    public boolean onCreate() {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before onCreate") ;
        }
        // Only builds the helper; the database file is opened on the first writableDatabase call.
        helper = createOpenHelper() ;
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        checkMainThread(sortOrder);
        // For the raw query URI, selection is the whole SQL statement and selectionArgs are its
        // bind values; projection and sortOrder must be null.
        if (uri.equals(rawQueryContentUri)) {
            if (projection != null || sortOrder != null) {
                throw new IllegalArgumentException() ;
            }
            return doRawQuery(selection, selectionArgs) ;
        } else if (uri.equals(rawSqlContentUri)) {
            if (projection != null || selectionArgs != null || sortOrder != null) {
                throw new IllegalArgumentException() ;
            }
            doRawSql(selection) ;
            return null ;
        } else {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            final String tableName = tableNameForMatch(uriMatcher.match(uri)) ;
            queryBuilder.setTables(tableName) ;
            final Cursor cursor = queryBuilder.query(writableDatabase(), projection, selection,
                    selectionArgs, null, null, sortOrder);
            if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
                RBLog.v(logTag, "QUERY: tbl= " + tableName + " selection=" + selection +
                        " selectionArgs=" + Arrays.toString(selectionArgs) +
                        " projection=" + Arrays.toString(projection) +
                        " sortOrder=" + sortOrder + " rows=" + cursor.getCount());
            }
            if (getContext() != null &&
                    getContext().getContentResolver() != null) {
                // Ties the cursor to this URI so the notifyChange in insert, update and delete on
                // the same URI reaches its observers.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;
        }
    }

    public Cursor rawQuery(Context ctx, String sql, String[] params) {
        // Goes through the ContentResolver, so the request reaches whichever provider owns the
        // authority, via query's RAW_QUERY branch.
        return ctx.getContentResolver().query(rawQueryContentUri, null, sql, params, null) ;
    }

    public Uri rawQueryUri() {
        return rawQueryContentUri ;
    }

    public Uri rawSqlUri() {
        return rawSqlContentUri ;
    }

    /**
     * Affects only helpers created after the call, so it must precede onCreate for a prebuilt
     * database to be copied on first open.
     */
    public void setIsPrebuilt(boolean prebuilt, String prebuiltAsset, int prebuiltOption) {
        this.prebuilt = prebuilt ;
        this.prebuiltAsset = prebuiltAsset ;
        this.prebuiltOption = prebuiltOption ;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkMainThread(null);

        final int matchIdx = uriMatcher.match(uri);
        final SQLiteDatabase db = writableDatabase();
        final String tableName = tableNameForMatch(matchIdx);
        // With an empty selection every row is updated and any args are dropped, because there are
        // no placeholders to bind them to.
        final int rowsUpdated = TextUtils.isEmpty(selection) ?
                db.update(tableName, values, selection, null) :
                db.update(tableName, values, selection, selectionArgs);
        notifyUriChanged(uri);
        if (RBLog.getLogLevel() >= RBLog.VERBOSE) {
            RBLog.v(logTag, "UPDATE: tbl= " + tableName + " selection=" + selection +
                    " selectionArgs=" + Arrays.toString(selectionArgs) + " rowsUpdated=" + rowsUpdated);
        }
        return rowsUpdated;
    }

    public Uri uriForTableName(String name) {
        // Upper-casing matches the paths registered by addUrisFromEnum, so "notes" and "NOTES"
        // reach the same table.
        return Uri.parse(contentUri + "/" + name.toUpperCase(Locale.ENGLISH)) ;
    }

    public static final String METHOD_RAW_SQL = "METHOD_RAW_SQL" ;
    public static final String METHOD_TRANS_BEGIN = "METHOD_TRANS_BEGIN" ;
    public static final String METHOD_TRANS_SUCCESS = "METHOD_TRANS_SUCCESS" ;
    public static final String METHOD_TRANS_FINISH = "METHOD_TRANS_FINISH" ;
    public static final String METHOD_CLOSE = "METHOD_CLOSE" ;

    /**
     * Unknown method names do nothing and every branch returns null. The transaction methods act
     * on the shared writable database, and SQLite transactions there belong to the calling thread,
     * so begin, success and finish must follow in that order on one thread.
     */
    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        checkMainThread(null);
        if (TextUtils.isEmpty(method)) return null ;

        RBLog.v(logTag, "Call: " + method + " arg: " + arg) ;
        switch (method) {
            case METHOD_RAW_SQL :
                doRawSql(arg);
                break ;
            case METHOD_TRANS_BEGIN:
                writableDatabase().beginTransaction();
                break ;
            case METHOD_TRANS_SUCCESS:
                writableDatabase().setTransactionSuccessful();
                break ;
            case METHOD_TRANS_FINISH:
                writableDatabase().endTransaction();
                break ;
            case METHOD_CLOSE:
                closeDatabase() ;
                break ;
        }
        return null ;
    }

    /**
     * Builds the table URI from the name and goes through the ContentResolver.
     */
    public Cursor query(Context ctx, String tbl, String[] projection, String where,
                        String[] args, String order) {
        return ctx.getContentResolver().query(uriForTableName(tbl), projection,
                where, args, order);
    }
}
