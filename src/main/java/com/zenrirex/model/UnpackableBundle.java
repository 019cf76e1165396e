package com.zenrirex.model;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zenrirex.util.RBLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the wrapped Bundle in place. getO returns that same Bundle.
 */
public class UnpackableBundle extends Repackable {
	public UnpackableBundle(Bundle bundle) { this.bundle = bundle; }
	
	@Override
	public Boolean getBoolean(String key) {
		// The containsKey check lets an absent key return null. Bundle's typed getters would
		// otherwise return false or 0 for an absent key, and they also return that default when
		// the stored value has a different type.
		if (bundle.containsKey(key)) return bundle.getBoolean(key);
		return null;
	}

	@Override
	public Double getDouble(String key) {
		if (bundle.containsKey(key)) return bundle.getDouble(key);
		return null;
	}

	@Override
	public Float getFloat(String key) {
		if (bundle.containsKey(key)) return bundle.getFloat(key);
		return null;
	}

	@Override
	public Integer getInteger(String key) {
		if (bundle.containsKey(key)) return bundle.getInt(key);
		return null;
	}

	@Override
	public Long getLong(String key) {
		if (bundle.containsKey(key)) return bundle.getLong(key);
		return null;
	}

	@Override
	public <T extends RBBaseModel> T getModel(Class<T> klass, String key, @Nullable Uri modelUri) {
		if (bundle.containsKey(key)) return RBBaseModel.fromBundle(klass, bundle.getBundle(key));
		return null;
	}

	@Override
	public <T extends RBBaseModel> ArrayList<T> getModelList(Class<T> klass, String key, @Nullable Uri modelUri) {
		if (bundle.containsKey(key)) try {
			// Get the bundle referenced by key
			Bundle b = bundle.getBundle(key);
			
			if (b != null) {
				// First value will indicate size of list
				int size = b.getInt("size");
				
				// Convert all the bundled items in that list to items in a list
				ArrayList<T> models = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					// Model can be accessed by key name of count
					models.add(RBBaseModel.fromBundle(klass, b.getBundle(Integer.toString(i))));
				}
				
				return models;
			}
		} catch (Exception e) {
			RBLog.e(e);
		}
		
		// An absent key, a non-bundle value or any exception gives an empty list rather than null.
		return new ArrayList<>();
	}

	@Override
	public String getString(String key) {
		if (bundle.containsKey(key)) return bundle.getString(key);
		return null;
	}

	@Override
	public void putBoolean(String key, Boolean value) {
		// Null removes the key, so a later getter returns null instead of a stale value.
		if (value == null) bundle.remove(key);
		else bundle.putBoolean(key, value);
	}

	@Override
	public void putDouble(String key, Double value) {
		if (value == null) bundle.remove(key);
		else bundle.putDouble(key, value);
	}

	@Override
	public void putFloat(String key, Float value) {
		if (value == null) bundle.remove(key);
		else bundle.putFloat(key, value);
	}

	@Override
	public void putInteger(String key, Integer value) {
		if (value == null) bundle.remove(key);
		else bundle.putInt(key, value);
	}

	@Override
	public void putLong(String key, Long value) {
		if (value == null) bundle.remove(key);
		else bundle.putLong(key, value);
	}

	@Override
	public void putModel(String key, RBBaseModel model) {
		// There is no null branch here, so a null model throws NullPointerException.
		bundle.putBundle(key, model.packToBundle());
	}

	@Override
	public void putModelList(String key, List<? extends RBBaseModel> models) {
		if (models == null) bundle.remove(key);
		else {
			// Create bundle to represent list that we'll place on the bundle
			// associated with key
			Bundle b = new Bundle();
			// Example: a list of two models becomes {"size": 2, "0": bundle, "1": bundle}.
			b.putInt("size", models.size());
			
			// Put models as bundles inside our list bundle
			for (int i = 0; i < models.size(); i++) {
				// Model can be accessed by key name of count
				b.putBundle(Integer.toString(i), models.get(i).packToBundle());
			}
			
			bundle.putBundle(key, b);
		}
	}

	@Override
	public void putString(String key, String value) {
		if (value == null) bundle.remove(key);
		else bundle.putString(key, value);
	}
	
	public Bundle getO() { return bundle; }
	
	private Bundle bundle;
}
