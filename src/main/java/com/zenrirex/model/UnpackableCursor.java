/*
 * Reads model fields from the current row of a database Cursor, looking each column up by name on
 * every call. For the numeric types, a missing column or a NULL value reads as null, and getString
 * gives null for a missing column. Nested models are stored as ids and fetched one by one through
 * RBModelDBHelper, which needs both the Context and a Uri. The shown methods never move or close
 * the cursor, so the caller must position it first.
 */
package com.zenrirex.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrirex.util.Util;

import java.util.ArrayList;

public class UnpackableCursor extends Unpackable {
	private final Cursor cursor;
	private final Context context;

	public UnpackableCursor(Cursor cursor, Context context) {
		this.cursor = cursor;
		this.context = context;
	}

	@Override
	public Boolean getBoolean(String key) {
		// Works from the text form: an integer column holding 1 gives "1" and so true, 0 gives
		// false, and null text gives null.
		String val = getString(key);
		return val != null ? Util.safeEqual(val, "true") || Util.safeEqual(val, "1") || Util.safeEqual(val, "Y") : null;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public Double getDouble(String key) {
		Double result = null;
		int col = cursor.getColumnIndex(key);
		if (col != -1 && !cursor.isNull(col)) {
			result = Double.valueOf(cursor.getDouble(col));
		}
		return result;
	}

	@Override
	public Float getFloat(String key) {
		Float result = null;
		int col = cursor.getColumnIndex(key);
		if (col != -1 && !cursor.isNull(col)) {
			result = Float.valueOf(cursor.getFloat(col));
		}
		return result;
	}

	@Override
	public Integer getInteger(String key) {
		Integer result = null;
		int col = cursor.getColumnIndex(key);
		if (col != -1) {
			// isNull is checked first so that a NULL column reads as null rather than as whatever
			// getInt returns for it.
			if (cursor.isNull(col)) {
				return null;
			}
			result = Integer.valueOf(cursor.getInt(col));
		}
		return result;
	}

	@Override
	public Long getLong(String key) {
		Long result = null;
		int col = cursor.getColumnIndex(key);
		if (col != -1 && !cursor.isNull(col)) {
			result = Long.valueOf(cursor.getLong(col));
		}
		return result;
	}

	@Override
	public <T extends RBBaseModel> T getModel(Class<T> clazz, String key, Uri uri) {
		if (context == null || uri == null) {
			throw new UnsupportedOperationException("Need context and uri for nested model query");
		}
		// The id is null for a missing or NULL column and is passed to getOne unchanged.
		Integer id = getInteger(key);
		return new RBModelDBHelper(uri).getOne(clazz, context, id);
	}

	@Override
	public <T extends RBBaseModel> ArrayList<T> getModelList(Class<T> clazz, String key, Uri uri) {
		if (context == null || uri == null) {
			throw new UnsupportedOperationException("Need context and uri for nested model query");
		}
		String csv = getString(key);
		// Expects the comma-joined ids written by UnpackableCV.putModelList, e.g. "3,7" makes two
		// lookups. Each part must be a bare integer, since " 7" fails to parse. NULL, a missing
		// column or "" (an empty list) gives an empty list.
		String[] components = TextUtils.isEmpty(csv) ? new String[0] : csv.split(",");
		ArrayList<T> result = new ArrayList<>();
		// One helper serves every lookup, and the results keep the order of the ids in the text.
		RBModelDBHelper dbh = new RBModelDBHelper(uri);
		for (String s : components) {
			int id = Integer.valueOf(s);
			result.add(dbh.getOne(clazz, context, id));
		}
		return result;
	}

	public Cursor getO() {
		return cursor;
	}

	@Override
	public String getString(String key) {
		String result = null;
		int col = cursor.getColumnIndex(key);
		if (col != -1) {
			result = cursor.getString(col);
		}
		return result;
	}

}
