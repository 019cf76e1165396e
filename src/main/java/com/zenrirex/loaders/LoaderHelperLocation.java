/*
 * Builds the cursor loader for the location table. Rows marked deleted are always left out, and
 * auto-detected rows are left out unless the caller's Bundle sets the include-auto flag. Results
 * are ordered by sort_order.
 */
package com.zenrirex.loaders;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenrirex.app.RBActivity;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;

public class LoaderHelperLocation extends RBLoaderHelper {
    public static final String ARG_KEY_INCLUDE_AUTO = "ARG_KEY_INCLUDE_AUTO";

    public LoaderHelperLocation() {
    }

    @Override
    public Loader<Cursor> createLoader(RBActivity activity, Bundle args) {
        String where = "isDeleted = 0";
        // A missing key reads as false, so auto rows stay hidden unless the caller asks for them.
        boolean includeAuto = args.getBoolean(ARG_KEY_INCLUDE_AUTO);
        if (!includeAuto) {
            where += " AND isAuto = 0";
        }
        return new CursorLoader(activity, DB_TABLES_SIDDUR_LIB.rb_location.getUri(), null, where, null, "sort_order");
    }

    @Override
    protected String getUniqueID() {
        return "LoaderHelperLocation";
    }
}
