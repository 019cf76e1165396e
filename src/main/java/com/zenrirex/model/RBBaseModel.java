/*
 * Base for models that convert to and from several storage shapes through one pair of hooks: a
 * subclass overrides unpack to read its fields from an Unpackable and pack to write them into a
 * Repackable. Static factories wrap a Bundle, ContentValues, Cursor or JSON object in the matching
 * adapter, create the model by reflection and call unpack. List factories repeat this for each
 * JSON element, JSON object key or cursor row. The packTo methods run pack against a fresh adapter
 * and return the container it filled.
 */
package com.zenrirex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.zenrirex.util.RBLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RBBaseModel {
	/**
	 * Subclasses need a no-argument constructor reachable by reflection, because both from methods
	 * build the instance with newInstance before unpacking.
	 */
	protected RBBaseModel() {}
	
	/**
	 * Both hooks do nothing by default, so a subclass that overrides neither of them unpacks and
	 * packs no fields.
	 */
	protected void unpack(Unpackable unpackable) {}
	protected void pack(Repackable repackable) {}
	
	public static <T extends RBBaseModel> T from(Class<T> klass, Unpackable unpackable) {
		try {
			T model = klass.newInstance();
			model.unpack(unpackable);
			return model;
		} catch (Exception e) {
			// Instantiation errors and exceptions thrown inside the subclass's unpack both end
			// here, so callers get null instead of an exception.
			RBLog.e(TAG, e);
		}

		return null;
	}
	
	public static <T extends RBBaseModel> T fromBundle(Class<T> klass, Bundle bundle) {
		return from(klass, new UnpackableBundle(bundle));
	}
	
	public static <T extends RBBaseModel> T fromCV(Class<T> klass, ContentValues cv, Context ctx) {
		return from(klass, new UnpackableCV(cv, ctx));
	}
	
	public static <T extends RBBaseModel> T fromCursor(Class<T> klass, Cursor cursor) {
		return fromCursor(klass, cursor, null);
	}
	
	public static <T extends RBBaseModel> T fromCursor(Class<T> klass, Cursor cursor, Context ctx) {
		return from(klass, new UnpackableCursor(cursor, ctx));
	}
	
	public static <T extends RBBaseModel> T fromJSON(Class<T> klass, JSONObject jo) {
		return from(klass, new UnpackableJSON(jo));
	}
	
	public static <T extends RBBaseModel> ArrayList<T> listFromJSON(Class<T> klass, JSONArray ja) {
		ArrayList<T> models = new ArrayList<>();
		
		try {
			if (ja != null) {
				int len = ja.length();
				for (int i = 0; i < len; i++) {
					// A model that fails to build adds a null entry, because from returns null. An
					// element that is not a JSON object makes getJSONObject throw, which ends the
					// loop and returns the models built so far.
					models.add(RBBaseModel.from(klass, new UnpackableJSON(ja.getJSONObject(i))));
				}
			}
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}
		
		return models;
	}

	/**
	 *         This is useful for an API that returns objects in a particular format, like
	 *         {
	 *         "1": {blah: blah2},
	 *         "2": {blah: blah2}
	 *         }
	 *         instead of an array.
	 */
	public static <T extends RBBaseModel> ArrayList<T> listFromJSONObjectWhichShouldBeArray(Class<T> klass, JSONObject jsonObject) {
		ArrayList<T> models = new ArrayList<>();

		try {
			if (jsonObject != null) {
				// List order is the order keys() yields, not the numeric value of the keys, and
				// the key strings themselves are dropped.
				Iterator<String> iter = jsonObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					models.add(RBBaseModel.from(klass, new UnpackableJSON(jsonObject.getJSONObject(key))));
				}
			}
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}

		return models;
	}

	public static <T extends RBBaseModel> ArrayList<T> listFromCursor(Class<T> klass, Cursor cursor) {
		return listFromCursor(klass, cursor, null);
	}
	
	public static <T extends RBBaseModel> ArrayList<T> listFromCursor(Class<T> klass, Cursor cursor, Context ctx) {
		ArrayList<T> models = new ArrayList<>();
		
		try {
			if (cursor != null) {
				// Rewinds to before the first row so the loop reads every row from row 0, whatever
				// position the caller left the cursor at. The cursor is not closed here; the
				// caller keeps ownership of it.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					models.add(RBBaseModel.from(klass, new UnpackableCursor(cursor, ctx)));
				}
			}
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}
		
		return models;
	}
	
	public ContentValues packToCV(Context ctx) {
		ContentValues cv = new ContentValues();
		UnpackableCV unpackable = new UnpackableCV(cv, ctx);
		pack(unpackable);
		
		// The filled values are taken back through the adapter's getO, because pack only receives
		// the adapter.
		return unpackable.getO();
	}
	
	public JSONObject packToJSON() {
		JSONObject jo = new JSONObject();
		UnpackableJSON unpackable = new UnpackableJSON(jo);
		pack(unpackable);
		
		return unpackable.getO();
	}
	
	public Bundle packToBundle() {
		Bundle b = new Bundle();
		UnpackableBundle unpackable = new UnpackableBundle(b);
		pack(unpackable);
		
		return unpackable.getO();
	}

	// Internal call, to be overriden by subclasses
	public void beforeDBInsertOrUpdate(Context ctx) {}
	/**
	 * RBModelDBHelper calls this after the provider write. It calls beforeDBInsertOrUpdate ahead
	 * of packToCV, so fields changed there reach the stored values.
	 */
	public void afterDBInsertOrUpdate(Context ctx) {}
	
	// -------------------------

	public static <T extends RBBaseModel> T fromBundle(Type type, Bundle bundle) {
		return from(type, new UnpackableBundle(bundle));
	}

	public static <T extends RBBaseModel> T fromCV(Type type, ContentValues cv, Context ctx) {
		return from(type, new UnpackableCV(cv, ctx));
	}

	public static <T extends RBBaseModel> T fromCursor(Type type, Cursor cursor) {
		return fromCursor(type, cursor, null);
	}

	public static <T extends RBBaseModel> T fromCursor(Type type, Cursor cursor, Context ctx) {
		return RBBaseModel.from(type, new UnpackableCursor(cursor, ctx));
	}

	public static <T extends RBBaseModel> T fromJSON(Type type, JSONObject jo) {
		return from(type, new UnpackableJSON(jo));
	}

	/**
	 * Supports ParameterizedType as well as any other class type
	 */
	public static <T extends RBBaseModel> T from(Type type, Unpackable unpackable) {
		try {
			T model;
			// For a ParameterizedType only the raw class is instantiated and the type arguments
			// are dropped. Any other Type must be a Class; otherwise the cast fails and the catch
			// returns null.
			if (type instanceof ParameterizedType) {
				ParameterizedType pType = ((ParameterizedType) type);
				Class<T> klass = (Class<T>) pType.getRawType();
				model = klass.newInstance();
			} else {
				Class<T> klass = (Class<T>) type;
				model = klass.newInstance();
			}

			model.unpack(unpackable);
			return model;
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}

		return null;
	}

	public static <T extends RBBaseModel> ArrayList<T> listFromJSON(Type type, JSONArray ja) {
		ArrayList<T> models = new ArrayList<>();

		try {
			if (ja != null) {
				int len = ja.length();
				for (int i = 0; i < len; i++) {
					models.add(RBBaseModel.from(type, new UnpackableJSON(ja.getJSONObject(i))));
				}
			}
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}

		return models;
	}

	public static <T extends RBBaseModel> ArrayList<T> listFromCursor(Type type, Cursor cursor) {
		return listFromCursor(type, cursor, null);
	}

	public static <T extends RBBaseModel> ArrayList<T> listFromCursor(Type type, Cursor cursor, Context ctx) {
		ArrayList<T> models = new ArrayList<>();

		try {
			if (cursor != null) {
				// This is the same rewind-and-read loop as the Class overload, with each row built
				// through the Type-based from.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					models.add(from(type, new UnpackableCursor(cursor, ctx)));
				}
			}
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}

		return models;
	}

	// Constants
	private static final String TAG = "RBBaseModel";
}
