/*
 * Wraps an Android ContentValues so models can read and write their fields through the Repackable
 * getters and putters. Reads go through the ContentValues getAs* conversions, with a text fallback
 * for booleans. A null write stores NULL, except under the _id key. Nested models are written by
 * id alone, as one integer per model or as comma-joined ids per list, which is the form
 * UnpackableCursor.getModel and getModelList read.
 */
package com.zenrirex.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.zenrirex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UnpackableCV extends Repackable {
	/**
	 * The wrapped map; every put changes it in place, and getO hands back this same object.
	 */
	private ContentValues values;
	/**
	 * May be null when built with the one-argument constructor; within this class it is only
	 * returned by getContext.
	 */
	private final Context context;

	public UnpackableCV(ContentValues values) {
		this(values, null);
	}

	public UnpackableCV(ContentValues values, @Nullable Context context) {
		this.values = values;
		this.context = context;
	}

	@Override
	public Boolean getBoolean(String key) {
		Boolean result = null;
		// When getAsBoolean yields null or false (it reads text such as "Y" as false), the text form
		// decides: "true", "1" or "Y" give true, and any other non-null text gives false.
		result = values.getAsBoolean(key);
		if (result == null || !result) {
			String val = getString(key);
			// A missing key also reaches here as null from getString, so the method returns null
			// for it.
			if (val != null) {
				result = Util.safeEqual(val, "true") || Util.safeEqual(val, "1") || Util.safeEqual(val, "Y");
			}
		}
		return result;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public Double getDouble(String key) {
		return values.getAsDouble(key);
	}

	@Override
	public Float getFloat(String key) {
		return values.getAsFloat(key);
	}

	@Override
	public Integer getInteger(String key) {
		return values.getAsInteger(key);
	}

	@Override
	public Long getLong(String key) {
		return values.getAsLong(key);
	}

	@Override
	public <T extends RBBaseModel> T getModel(Class<T> clazz, String key, @Nullable Uri uri) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public <T extends RBBaseModel> ArrayList<T> getModelList(Class<T> clazz, String key, @Nullable Uri uri) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public ContentValues getO() {
		return values;
	}

	@Override
	public String getString(String key) {
		return values.getAsString(key);
	}

	@Override
	public void putBoolean(String key, Boolean value) {
		if (value == null) {
			values.putNull(key);
		} else {
			// Stored as integer 1 or 0, which getAsBoolean reads back as true or false because it
			// treats any nonzero number as true.
			values.put(key, value ? 1 : 0);
		}
	}

	@Override
	public void putDouble(String key, Double value) {
		if (value == null) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void putFloat(String key, Float value) {
		if (value == null) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void putInteger(String key, Integer value) {
		if (value == null) {
			// For _id a null value leaves the key out entirely instead of storing NULL; putString
			// does the same.
			if (Util.safeEqual(key, "_id")) {
				values.remove(key);
			} else {
				values.putNull(key);
			}
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void putLong(String key, Long value) {
		if (value == null) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void putModel(String key, RBBaseModel value) {
		Integer id = null;
		if (value instanceof RBModelDBHelper.ModelWithId) {
			id = ((RBModelDBHelper.ModelWithId) value).getID();
		}
		// Only models that implement ModelWithId and have a non-null id can be stored, since the
		// column holds just that id, written through putInteger.
		if (id == null) {
			throw new IllegalStateException("Cannot put model without id");
		}
		putInteger(key, id);
	}

	@Override
	public void putModelList(String key, List<? extends RBBaseModel> value) {
		ArrayList<String> components = new ArrayList<>(value.size());
		for (RBBaseModel v : value) {
			Integer id = null;
			if (v instanceof RBModelDBHelper.ModelWithId) {
				id = ((RBModelDBHelper.ModelWithId) v).getID();
			}
			// A single model without an id throws before putString runs, so the key is left
			// untouched.
			if (id == null) {
				throw new IllegalStateException("Cannot put model without id");
			}
			components.add(Integer.toString(id));
		}
		// Ids 3 and 7 become the text "3,7", the format that UnpackableCursor.getModelList splits
		// on commas.
		String str = Util.componentsJoinedByString(components, ",");
		putString(key, str);
	}

	@Override
	public void putString(String key, String value) {
		if (value == null) {
			if (Util.safeEqual(key, "_id")) {
				values.remove(key);
			} else {
				values.putNull(key);
			}
		} else {
			values.put(key, value);
		}
	}

}
