/*
 * Wraps one Android cursor loader per subclass, identified by the hash of the subclass's unique
 * string, and uses the same id to key a saved list position in default shared preferences. Callers
 * call load with an activity or fragment, arguments and callbacks. initOrRestartLoader binds these
 * to a single lazily created LoaderCallbacks object, then either initializes the loader or
 * restarts it. The arguments kept in mArgs, not the Bundle handed to the LoaderManager, reach
 * createLoader through onCreateLoader, and results and resets pass straight through to the
 * caller's callbacks.
 */
package com.zenrirex.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenrirex.app.RBActivity;
import com.zenrirex.util.RBLog;

/**
 * Helps activities and fragments manage a single cursor loader,
 * identified by the hash of {@link #getUniqueID()}.
 */
public abstract class RBLoaderHelper {
    private static final String TAG = "LoaderHelper";
    private int loaderId;
    /**
     * Arguments of the most recent load; onCreateLoader reads them, and the next load compares
     * against them.
     */
    private Bundle mArgs;
    private CursorLoaderCallbacks mLoaderCallbacks;
    private static final String PREF_KEY_POSITION_LoaderHelper = "PREF_KEY_POSITION_LoaderHelper_";

    public RBLoaderHelper() {
        // getUniqueID runs here, before subclass fields are initialized, so implementations must
        // return a value that does not depend on instance state.
        loaderId = getUniqueID().hashCode();
    }

    public abstract Loader<Cursor> createLoader(RBActivity activity, Bundle args);

    protected abstract String getUniqueID();

    public void destroySelf(RBActivity activity) {
        LoaderManager supportLoaderManager = activity.getSupportLoaderManager();
        supportLoaderManager.destroyLoader(loaderId);
    }

    public void destroySelf(Fragment fragment) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        loaderManager.destroyLoader(loaderId);
    }

    public int getPosition(Context context, Cursor cursor) {
        return getPosition(context, cursor, 0, false);
    }

    /**
     * Clamps the saved position into the cursor's range. With 5 rows, a saved 7 returns 4, and a
     * saved -3 returns 0, or -1 when allowNegOne is set. A null or empty cursor caps the result at
     * 0.
     */
    public int getPosition(Context context, Cursor cursor, int defaultPos, boolean allowNegOne) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pos = prefs.getInt(PREF_KEY_POSITION_LoaderHelper + loaderId, defaultPos);
        int minPos = allowNegOne ? -1 : 0;
        int count = (cursor != null && cursor.getCount() > 0) ? cursor.getCount() - 1 : 0;
        if (pos > count) pos = count;
        if (pos < minPos) pos = minPos;
        return pos;
    }

    public void load(RBActivity activity, Bundle args, RBLoaderHelperCallbacks callbacks) {
        initOrRestartLoader(activity, activity.getSupportLoaderManager(), args, callbacks);
    }

    /**
     * Reuses the previous arguments, so this call restarts the loader only for lifecycle reasons,
     * never for changed arguments.
     */
    public void load(RBActivity activity, RBLoaderHelperCallbacks callbacks) {
        load(activity, mArgs, callbacks);
    }

    public void load(Fragment fragment, Bundle args, RBLoaderHelperCallbacks callbacks) {
        // The fragment's loader manager holds the loader. Its host activity, cast to RBActivity,
        // is used for createLoader and for the started check.
        initOrRestartLoader(((RBActivity) fragment.getActivity()), fragment.getLoaderManager(), args, callbacks);
    }
    public void load(Fragment fragment, RBLoaderHelperCallbacks callbacks) {
        load(fragment, mArgs, callbacks);
    }

    public void setPosition(Context context, int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_POSITION_LoaderHelper + loaderId, position).apply();
    }

    private void initOrRestartLoader(RBActivity activity, LoaderManager loaderManager, Bundle args, RBLoaderHelperCallbacks callbacks) {
        if (mLoaderCallbacks == null) {
            mLoaderCallbacks = new CursorLoaderCallbacks();
        }
        // Rebinding on every call sends later results to the most recent caller's activity and
        // callbacks.
        mLoaderCallbacks.bind(activity, callbacks);

        Loader loader = loaderManager.getLoader(loaderId);
        if (loader == null) {
            // Stored before initLoader because onCreateLoader builds the loader from mArgs; the
            // Bundle given to the LoaderManager is null.
            mArgs = args;
            RBLog.d(TAG, "Loader null, calling initLoader");
            loaderManager.initLoader(loaderId, null, mLoaderCallbacks);
        } else {
            boolean doRestart = false;
            if (!activity.isStarted()) {
                RBLog.d(TAG, "Restarting because mActivity is not started");
                doRestart = true;
            } else if (loader.isReset()) {
                RBLog.d(TAG, "Restarting because loader is reset");
                doRestart = true;
            } else if (loader.isAbandoned()) {
                RBLog.d(TAG, "Restarting because loader is abandoned");
                doRestart = true;
            } else if (!compareArgs(mArgs, args)) {
                RBLog.d(TAG, "Restarting because args have changed");
                doRestart = true;
            }
            // Updated before restartLoader so the recreated loader is built from the new
            // arguments.
            mArgs = args;
            if (doRestart) {
                loaderManager.restartLoader(loaderId, null, mLoaderCallbacks);
            } else {
                RBLog.d(TAG, "Not Restarting, calling initLoader");
                // With an existing loader, initLoader keeps it and its data and only attaches the
                // callbacks.
                loaderManager.initLoader(loaderId, null, mLoaderCallbacks);
            }
        }
    }

    protected boolean compareArgs(Bundle oldArgs, Bundle newArgs) {
        if (oldArgs == null && newArgs == null) return true;
        if (oldArgs == null || newArgs == null) return false;
        // Equal size plus every old key matching in the new Bundle means the key sets are
        // identical, so keys present only in newArgs need no separate check.
        if (oldArgs.size() != newArgs.size()) return false;

        for (String key : oldArgs.keySet()) {
            Object v1 = oldArgs.get(key);
            Object v2 = newArgs.get(key);

            if (v1 instanceof Bundle && v2 instanceof Bundle) {
                if (!compareArgs((Bundle) v1, (Bundle) v2)) {
                    return false;
                }
            }

            // A null old value matches only if newArgs also holds the key with a null value. get
            // also returns null for a missing key, hence the containsKey check.
            if (v1 == null) {
                if (v2 != null || !newArgs.containsKey(key)) {
                    return false;
                }
            } else if (!v1.equals(v2)) {
                return false;
            }
        }

        return true;
    }

    public interface RBLoaderHelperCallbacks {
        void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor);

        void onLoaderReset(@NonNull Loader<Cursor> loader);
    }

    private class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private RBActivity activity;
        private RBLoaderHelperCallbacks callbacks;

        private void bind(RBActivity activity, RBLoaderHelperCallbacks callbacks) {
            this.activity = activity;
            this.callbacks = callbacks;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            callbacks.onLoadFinished(loader, cursor);
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The args parameter is ignored; the loader is built from the stored mArgs.
            return createLoader(activity, mArgs);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            callbacks.onLoaderReset(loader);
        }
    }
}
