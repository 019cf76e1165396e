/*
 * Reads and writes model fields in an org.json JSONObject, storing nested models as embedded
 * objects and arrays built by packToJSON rather than as ids. Getters return null for a key that is
 * absent or holds JSON null. A value that cannot be converted is logged through RBLog and gives
 * null, or an empty list for model lists. Writers catch every exception from JSONObject.put and
 * log it instead of throwing, and the Uri parameter of the model getters is not used.
 */
package com.zenrirex.model;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnpackableJSON extends Repackable {
	private JSONObject json;

	public UnpackableJSON(JSONObject o) {
		json = o;
	}

	@Override
	public Boolean getBoolean(String key) {
		Boolean result = null;
		if (json.isNull(key)) {
			return null;
		}
		// The key exists and is not null here, so optString gives its text: true or "Y" read as
		// true, while 0, "no" or 1.0 (text "1.0") read as false.
		String val = getString(key);
		if (val != null) {
			result = Util.safeEqual(val, "true") || Util.safeEqual(val, "1") || Util.safeEqual(val, "Y");
		}
		if (result == null) {
			try {
				result = json.getBoolean(key);
			} catch (JSONException e) {
				RBLog.e(e);
			}
		}
		if (result == null) {
			result = false;
		}
		return result;
	}

	@Override
	public Double getDouble(String key) {
		Double result = null;
		if (json.isNull(key)) {
			return null;
		}
		try {
			result = json.getDouble(key);
		} catch (JSONException e) {
			RBLog.e(e);
		}
		return result;
	}

	@Override
	public Float getFloat(String key) {
		Float result = null;
		if (json.isNull(key)) {
			return null;
		}
		Double d = null;
		try {
			d = json.getDouble(key);
		} catch (JSONException e) {
			RBLog.e(e);
		}
		if (d != null) {
			result = d.floatValue();
		}
		return result;
	}

	@Override
	public Integer getInteger(String key) {
		Integer result = null;
		if (json.isNull(key)) {
			return null;
		}
		try {
			// org.json coerces the value here: 7.9 gives 7 and the string "12" gives 12, while
			// "abc" throws, is logged and yields null.
			result = json.getInt(key);
		} catch (JSONException e) {
			RBLog.e(e);
		}
		return result;
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return json.optJSONArray(key);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		return json.optJSONObject(key);
	}

	@Override
	public Long getLong(String key) {
		Long result = null;
		if (json.isNull(key)) {
			return null;
		}
		try {
			result = json.getLong(key);
		} catch (JSONException e) {
			RBLog.e(e);
		}
		return result;
	}

	@Override
	public <T extends RBBaseModel> T getModel(Class<T> clazz, String key, @Nullable Uri uri) {
		if (json.isNull(key)) {
			return null;
		}

		T result = null;
		try {
			// getJSONObject uses optJSONObject, so a value that is not an object reaches fromJSON
			// as null; any exception is logged and null is returned.
			result = RBBaseModel.fromJSON(clazz, getJSONObject(key));
		} catch (Exception e) {
			RBLog.e(e);
		}
		return result;
	}

	@Override
	public <T extends RBBaseModel> ArrayList<T> getModelList(Class<T> clazz, String key, @Nullable Uri uri) {
		if (json.isNull(key)) {
			return new ArrayList<>();
		}
		try {
			return RBBaseModel.listFromJSON(clazz, getJSONArray(key));
		} catch (Exception e) {
			RBLog.e(e);
			// Parse failures give the same empty list as an absent key, so callers can tell the
			// two apart only from the log.
			return new ArrayList<>();
		}
	}

	public JSONObject getO() {
		return json;
	}

	@Override
	public String getString(String key) {
		if (json.isNull(key)) {
			return null;
		}
		// Non-string values come back as text, so 5 becomes "5".
		return json.optString(key);
	}

	/**
	 * Unlike the getters, this returns true for a key that holds JSON null.
	 */
	public boolean has(String key) {
		return getO().has(key);
	}

	@Override
	public boolean isJson() {
		return true;
	}

	@Override
	public void putBoolean(String key, Boolean value) {
		try {
			// The boxed argument selects JSONObject.put(String, Object), so a null value removes
			// the key; the other boxed putters behave the same way.
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putDouble(String key, Double value) {
		try {
			// put rejects NaN and infinities with a JSONException, which is logged and leaves the
			// key unchanged.
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putFloat(String key, Float value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putInteger(String key, Integer value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putJSONArray(String key, JSONArray value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putJSONObject(String key, JSONObject value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putLong(String key, Long value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putModel(String key, RBBaseModel value) {
		try {
			putJSONObject(key, value.packToJSON());
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putModelList(String key, List<? extends RBBaseModel> value) {
		try {
			JSONArray a = new JSONArray();
			for (RBBaseModel m : value) {
				// If any model fails to pack, the array is never stored, so the key keeps its
				// previous value.
				a.put(m.packToJSON());
			}
			putJSONArray(key, a);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

	@Override
	public void putString(String key, String value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			RBLog.e(e, true);
		}
	}

}
