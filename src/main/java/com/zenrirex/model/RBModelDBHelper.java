/*
 * Reads and writes models through a ContentResolver against the single content Uri fixed at
 * construction. Each read queries the provider, turns cursor rows into models through RBBaseModel,
 * and closes the cursor itself. Writes pack a model to ContentValues between its before and after
 * hooks. insertOrUpdate first counts the rows matching a key column to choose between insert and
 * update. The ignore-null flag, set through a chainable setter, changes what both write paths
 * send.
 */
package com.zenrirex.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class RBModelDBHelper {
	/**
	 * A contract for models stored with an integer id in the _id column. RBBaseModel already has
	 * public packToCV and both hooks with these signatures, so a subclass implementing this
	 * interface adds only getID and setID.
	 */
	public interface ModelWithId {
		Integer getID();
		void setID(Integer id);

		ContentValues packToCV(Context ctx);

		// Internal call, to be overriden by subclasses
		void beforeDBInsertOrUpdate(Context ctx);
		void afterDBInsertOrUpdate(Context ctx);
	}

	private final Uri uri;
	/**
	 * When true, entries whose value is null are stripped from the ContentValues before each
	 * write. It is false unless the setter is called.
	 */
	private boolean ignoreNullValues;

	// Constants
	public static final String TAG = "RBModelDBHelper";

	public RBModelDBHelper(Uri uri) {
		this.uri = uri;
	}

	public <T extends RBBaseModel> ArrayList<T> getAll(Class<T> klass, Context ctx, String sortOrder) {
		return get(klass, ctx, null, null, sortOrder);
	}

	public <T extends RBBaseModel> ArrayList<T> getAll(Type type, Context ctx, String sortOrder) {
		return get(type, ctx, null, null, sortOrder);
	}

	public <T extends RBBaseModel> ArrayList<T> get(Class<T> klass, Context ctx, String selection, String[] selectionArgs, String sortBy) {
		// Prepare parameters
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		ArrayList<T> models = RBBaseModel.listFromCursor(klass, cursor, ctx);
		// The helper closes the cursor because listFromCursor leaves it open. A null cursor from
		// the query gives an empty list.
		RBIoUtil.closeSilently(cursor);

		return models;
	}

	public <T extends RBBaseModel> ArrayList<T> get(Type type, Context ctx, String selection, String[] selectionArgs, String sortBy) {
		// Prepare parameters
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		ArrayList<T> models = RBBaseModel.listFromCursor(type, cursor, ctx);
		RBIoUtil.closeSilently(cursor);

		return models;
	}

	/**
	 * Get first matching object.
	 */
	public <T extends RBBaseModel> T first(Class<T> klass, Context ctx, String selection, String[] selectionArgs, String sortBy) {
		// The model stays null when the cursor is null or empty. Only the first row is converted,
		// so sortBy decides which match is returned.
		T model = null;

		// Prepare parameters
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		if (cursor != null && cursor.moveToFirst()) {
			model = RBBaseModel.fromCursor(klass, cursor, ctx);
		}

		RBIoUtil.closeSilently(cursor);

		return model;
	}

	/**
	 * Get first matching object.
	 */
	public <T extends RBBaseModel> T first(Type type, Context ctx, String selection, String[] selectionArgs, String sortBy) {
		T model = null;

		// Prepare parameters
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		if (cursor != null && cursor.moveToFirst()) {
			model = RBBaseModel.fromCursor(type, cursor, ctx);
		}

		RBIoUtil.closeSilently(cursor);

		return model;
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Class<T> klass, Context ctx, String columnName, Integer columnValue) {
		// Integer.toString unboxes columnValue, so a null value throws NullPointerException.
		// Otherwise the number is matched as a string argument, for example 7 becomes "7".
		return getByColumn(klass, ctx, columnName, Integer.toString(columnValue), null);
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Type type, Context ctx, String columnName, Integer columnValue) {
		return getByColumn(type, ctx, columnName, Integer.toString(columnValue), null);
	}

	/**
	 * Looks up by the _id column, the same key that delete and insertOrUpdate use.
	 */
	public <T extends RBBaseModel> T getOne(Class<T> klass, Context ctx, Integer id) {
		return getOneByColumn(klass, ctx, "_id", id);
	}

	public <T extends RBBaseModel> T getOne(Type type, Context ctx, Integer id) {
		return getOneByColumn(type, ctx, "_id", id);
	}

	public <T extends RBBaseModel> T getOneByColumn(Class<T> klass, Context ctx, String columnName, Integer columnValue) {
		return getOneByColumn(klass, ctx, columnName, Integer.toString(columnValue));
	}

	public <T extends RBBaseModel> T getOneByColumn(Type type, Context ctx, String columnName, Integer columnValue) {
		return getOneByColumn(type, ctx, columnName, Integer.toString(columnValue));
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Class<T> klass, Context ctx, String columnName, String columnValue) {
		return getByColumn(klass, ctx, columnName, columnValue, null);
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Type type, Context ctx, String columnName, String columnValue) {
		return getByColumn(type, ctx, columnName, columnValue, null);
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Type type, Context ctx, String columnName, String columnValue, String sortBy) {
		// Prepare parameters
		String selection = String.format("%s = ?", columnName);
		// Only the value is bound as a ? argument; columnName becomes part of the selection text
		// exactly as passed.
		String[] selectionArgs = { columnValue };
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		ArrayList<T> models = RBBaseModel.listFromCursor(type, cursor, ctx);
		RBIoUtil.closeSilently(cursor);

		return models;
	}

	public <T extends RBBaseModel> ArrayList<T> getByColumn(Class<T> klass, Context ctx, String columnName, String columnValue, String sortBy) {
		// Prepare parameters
		String selection = String.format("%s = ?", columnName);
		String[] selectionArgs = { columnValue };
		Cursor cursor = ctx.getContentResolver().query(uri, null, selection, selectionArgs, sortBy);

		// Get models
		ArrayList<T> models = RBBaseModel.listFromCursor(klass, cursor, ctx);
		RBIoUtil.closeSilently(cursor);

		return models;
	}

	public <T extends RBBaseModel> T getOneByColumn(Class<T> klass, Context ctx, String columnName, String columnValue) {
		// Prepare parameters
		T model = null;
		String[] selectionArgs = { columnValue };
		// The sort argument is the column name followed by LIMIT 1, so a provider that places
		// sortOrder at the end of its SQL returns at most one row. In any case only the first
		// cursor row is read.
		Cursor cursor = ctx.getContentResolver().query(uri, null, columnName + " = ?", selectionArgs, columnName + " LIMIT 1");

		if (cursor != null && cursor.moveToFirst()) {
			model = RBBaseModel.fromCursor(klass, cursor, ctx);
		}

		RBIoUtil.closeSilently(cursor);

		return model;
	}

	public <T extends RBBaseModel> T getOneByColumn(Type type, Context ctx, String columnName, String columnValue) {
		// Prepare parameters
		T model = null;
		String[] selectionArgs = { columnValue };
		Cursor cursor = ctx.getContentResolver().query(uri, null, columnName + " = ?", selectionArgs, columnName + " LIMIT 1");

		if (cursor != null && cursor.moveToFirst()) {
			model = RBBaseModel.fromCursor(type, cursor, ctx);
		}

		RBIoUtil.closeSilently(cursor);

		return model;
	}

	public void delete(Context ctx, ModelWithId model) {
		Integer id = model.getID();
		// A model with no id yet passes null. deleteByColumn then only logs a warning and never
		// calls the provider.
		deleteByColumn(ctx, "_id", id == null ? null : Integer.toString(id));
	}

	public void delete(Context ctx, int id) {
		deleteByColumn(ctx, "_id", Integer.toString(id));
	}

	/**
	 * A null selection matches every row the provider exposes at this Uri.
	 */
	public void deleteAll(Context ctx) {
		// Use contentresolver directly
		ctx.getContentResolver().delete(uri, null, null);
	}
	public void deleteByColumn(Context ctx, String columnName, String columnValue) {
		if (columnValue != null) {
			String[] selectionArgs = { columnValue };
			// Deletes every row whose column equals the value, not only the first.
			ctx.getContentResolver().delete(uri, columnName + " = ?", selectionArgs);
		} else {
			RBLog.w("Deleting item not in db");
		}
	}

	public void deleteByColumn(Context ctx, String columnName, ModelWithId model) {
		// The value is read from the model's packed ContentValues. packToCV runs here without
		// beforeDBInsertOrUpdate, and a missing or null column leads to the warning branch.
		deleteByColumn(ctx, columnName, model.packToCV(ctx).getAsString(columnName));
	}

	public void deleteByColumn(Context ctx, String columnName, Integer columnValue) {
		if (columnValue != null) {
			deleteByColumn(ctx, columnName, Integer.toString(columnValue));
		} else {
			RBLog.w("Deleting item not in db");
		}
	}

	public void insertOrUpdate(Context ctx, ModelWithId model) {
		Integer id = model.getID();
		// A null id is passed on as null, so the _id value is then taken from the packed
		// ContentValues instead.
		insertOrUpdateByColumn(ctx, model, "_id", id == null ? null : Integer.toString(id));
	}

	public void insertOrUpdateByColumn(Context ctx, ModelWithId model, String columnName) {
		insertOrUpdateByColumn(ctx, model, columnName, null);
	}

	public void insertOrUpdateByColumn(Context ctx, ModelWithId model, String columnName, String columnValue) {
		// The before hook runs ahead of packToCV, so any field it sets is included in the values
		// written.
		model.beforeDBInsertOrUpdate(ctx);

		ContentValues cv = model.packToCV(ctx);

		// With no explicit value, the key comes from the packed model. For example, columnName
		// "code" and a packed code of 42 give the string "42". If that value is absent too, the
		// model is inserted without any existence query.
		if (columnValue == null) {
			// Get a value from the model to be used for the column, by default
			columnValue = cv.getAsString(columnName);
		}

		if (ignoreNullValues) {
			ArrayList<String> keysToDelete = new ArrayList<>();
			// Keys are collected first and removed afterwards, so the entry set is not changed
			// while it is iterated. For example, {name="a", note=null} becomes {name="a"}, so an
			// update leaves the stored note as it was instead of writing NULL.
			for (Map.Entry<String, Object> entry : cv.valueSet()) {
				if (entry.getValue() == null) {
					keysToDelete.add(entry.getKey());
				}
			}
			for (String key : keysToDelete) {
				cv.remove(key);
			}
		}

		int rowCount = 0;
		if (columnValue != null) {
			String[] projection = { columnName };
			String selection = columnName + " = ?";
			String[] selectionArgs = { columnValue };
			// Only the key column is projected because just the match count is needed. A null
			// cursor counts as zero matches and leads to an insert.
			Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);

			if (c != null) {
				rowCount = c.getCount();
				RBIoUtil.closeSilently(c);
			}

			if (rowCount == 0) {
				// The new row id is parsed from the last path segment of the Uri that insert
				// returns, then narrowed to int.
				model.setID((int) ContentUris.parseId(ctx.getContentResolver().insert(uri, cv)));
			} else {
				// An update changes every row that matches the key and leaves the model's id
				// unchanged.
				ctx.getContentResolver().update(uri, cv, selection, selectionArgs);
			}
		} else {
			model.setID((int) ContentUris.parseId(ctx.getContentResolver().insert(uri, cv)));
		}

		// Runs after either branch, so after an insert the hook sees the new id.
		model.afterDBInsertOrUpdate(ctx);
	}

	public void insert(Context ctx, RBBaseModel model) {
		// Unlike insertOrUpdate, this does no existence check and discards the returned Uri, so no
		// id is set on the model.
		model.beforeDBInsertOrUpdate(ctx);

		ContentValues cv = model.packToCV(ctx);

		if (ignoreNullValues) {
			ArrayList<String> keysToDelete = new ArrayList<>();
			for (Map.Entry<String, Object> entry : cv.valueSet()) {
				if (entry.getValue() == null) {
					keysToDelete.add(entry.getKey());
				}
			}
			for (String key : keysToDelete) {
				cv.remove(key);
			}
		}

		ctx.getContentResolver().insert(uri, cv);
		model.afterDBInsertOrUpdate(ctx);
	}

	/**
	 * Returns this so the setting can be chained onto the constructor.
	 */
	public RBModelDBHelper setIgnoreNullValuesDuringUpdate(boolean b) {
		ignoreNullValues = b;
		return this;
	}
}
