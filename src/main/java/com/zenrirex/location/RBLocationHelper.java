/*
 * Finds the device's location and reports it to one Listener together with a STATE. The Play
 * services fused client is tried first, and the platform LocationManager takes over when that
 * client cannot connect. startSearch builds the client and request, connects, and arms an optional
 * timeout. onConnected or onConnectionFailed then start updates, and every fix, live or cached,
 * goes through onLocationChanged, which keeps the better fix and may run a background address and
 * altitude lookup before notifying. The last good fix and its first address are saved as JSON in
 * default shared preferences, and findLocation reads them back as a fallback. stopSearch tears
 * down the timer, the listeners and the client, and reset restarts a search that was running.
 */
package com.zenrirex.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrirex.model.UnpackableJSON;
import com.zenrirex.rblibv2.location.R;
import com.zenrirex.util.RBAsyncTask;
import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBJsonUtil;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Serves as connection callback and fused listener for its own client; the inner platform listener
 * also feeds onLocationChanged, so both sources share one path into state and the listener.
 */
public class RBLocationHelper implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	com.google.android.gms.location.LocationListener {
	private static final String TAG = "RBLocationHelper";
	/**
	 * Holds the JSON written by saveLocationToPrefs and parsed by getSavedLocationResult; the key
	 * names in both methods must stay in sync.
	 */
	private static final String PREF_KEY_LAST_LOC = "RBActivityHelperLocation_PREF_KEY_LAST_LOC";

	/**
	 * Passed to the resolution dialog or pending intent; onActivityResult resets only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 9000;
	/**
	 * STOPPED after construction and stopSearch, SEARCHING in startSearch, SUCCESS on a live fix,
	 * FAILED on missing permission, disabled providers, timeout or a null live fix.
	 */
	private STATE state;
	private final Context context;
	/**
	 * Held weakly so the helper does not keep an activity alive; it is only used to show the Play
	 * services error dialog.
	 */
	private final WeakReference<Activity> activityRef;
	/**
	 * Together with googleApiClient this decides whether startSearch rebuilds; stopSearch clears
	 * both.
	 */
	private boolean clientBuilt;
	private LocationRequest locationRequest;
	private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
	/**
	 * The best fix so far; it is replaced only when isBetterLocation prefers the newcomer, and
	 * getLocation may fill it from cache.
	 */
	private Location lastLocation;
	private boolean queryAddress;
	private boolean queryAltitude;
	/**
	 * Set to null whenever lastLocation is replaced, which is what makes onLocationChanged start a
	 * new lookup.
	 */
	private List<Address> resolvedAddresses;
	/**
	 * At most one lookup is kept; startLookupTask cancels the previous one before starting
	 * another.
	 */
	private AsyncTask<Location, Void, Void> locationTask;
	private Listener listener;
	/**
	 * True while lastLocation came from a last-known or saved source; while set, state is not
	 * promoted to SUCCESS.
	 */
	private boolean usingCachedLocation;
	/**
	 * Created lazily in startSearch, so it is bound to the looper of the thread that first starts
	 * a search.
	 */
	private Handler timeoutHandler;
	private int permissionRequestCode;
	private boolean permissionRequested;
	/**
	 * Shared by the permission and providers dialogs so only one is raised at a time; any fix, a
	 * permission result or forceState clears it.
	 */
	private boolean permissionDialogShown;
	private RequestModifier requestModifier;
	private boolean allowPassive;
	/**
	 * Non-null means the platform fallback is active; findLocation then also asks for last-known
	 * fixes in its first pass.
	 */
	private android.location.LocationListener platformListener;
	private boolean forceGpsIfFallback;
	/**
	 * -1 disables the timeout; otherwise it is milliseconds.
	 */
	private long timeoutMillis;

	public enum STATE {STOPPED, FAILED, SEARCHING, SUCCESS}

	/**
	 * Applied in buildClientAndRequest to the default request; the returned request replaces it,
	 * and on an emulator the priority is still forced to high accuracy afterwards.
	 */
	public interface RequestModifier {
		LocationRequest modifyLocationRequest(LocationRequest request);
	}

	/**
	 * Called from notifyListener on every update; loc and addresses may be null, and usedCached
	 * tells whether loc came from a last-known or saved source.
	 */
	public interface Listener {
		void onLocationUpdate(Location loc, List<Address> addresses, STATE state, boolean usedCached);
	}

	public RBLocationHelper(@NonNull Context context) {
		// Uses the context as the activity when it is one, so the error dialog can be shown.
		this(context, (context instanceof Activity) ? (Activity)context : null);
	}

	/**
	 * Keeps only the application context. Defaults are no address or altitude lookup, passive
	 * provider allowed, no forced GPS and a 60 second timeout.
	 */
	public RBLocationHelper(@NonNull Context context, @Nullable Activity activity) {
		this.context = context.getApplicationContext();
		activityRef = new WeakReference<>(activity);
		state = STATE.STOPPED;
		setQueryAddress(false);
		setQueryAltitude(false);
		setAllowPassive(true);
		setForceGpsIfFallback(false);
		setTimeout(60);
	}

	/**
	 * Tries the sources in order: the fused last location, the platform last-known fix if the
	 * fallback listener exists, the saved fix, then the platform last-known fix if it was not
	 * tried. With locationOnly true the first two are skipped. Without permission only the saved
	 * fix can be returned.
	 */
	private Location findLocation(boolean locationOnly) {
		boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		Location location = null;
		boolean triedAndroidNetwork = false;
		if (hasPermission) {
			// The fused client is only asked once connected, since it is unavailable before then.
			if (!locationOnly && googleApiClient != null && googleApiClient.isConnected()) {
				try {
					location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				} catch (SecurityException e) {
					RBLog.e(e);
				} catch (Exception e) {
					RBLog.e(e);
				}
			}
			if (!locationOnly && (location == null) && platformListener != null) {
				triedAndroidNetwork = true;
				location = findLastKnownLocation();
			}
		}

		// The saved fix is read even without permission, so a cached location can still be
		// delivered.
		if (location == null) {
			SavedLocationResult res = getSavedLocationResult(context);
			if (res != null) location = res.location;
		}

		// triedAndroidNetwork keeps the same LocationManager query from running twice.
		if (hasPermission && (location == null) && (!triedAndroidNetwork)) {
			return findLastKnownLocation();
		}

		return location;
	}

	/**
	 * Takes the first non-null of GPS, network and, if allowed, passive; the fixes are not
	 * compared by age or accuracy.
	 */
	private Location findLastKnownLocation() {
		Location location = null;
		try {
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location == null && allowPassive) location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		} catch (SecurityException e) {
			RBLog.e(e);
		} catch (Exception e) {
			RBLog.e(e);
		}
		return location;
	}

	/**
	 * Also resets state to STOPPED. Defaults are a 5 s interval, a 1 s fastest interval and 10 m
	 * minimum displacement; the platform fallback reuses the fastest interval and the
	 * displacement.
	 */
	private void buildClientAndRequest() {
		state = STATE.STOPPED;
		googleApiClient = new GoogleApiClient.Builder(context)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();

		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(5 * DateUtils.SECOND_IN_MILLIS);
		locationRequest.setFastestInterval(DateUtils.SECOND_IN_MILLIS);
		locationRequest.setSmallestDisplacement(10); // meters

		if (requestModifier != null) locationRequest = requestModifier.modifyLocationRequest(locationRequest);
		// Applied after the modifier, so on an emulator the modifier cannot lower the priority.
		if (Util.isGenymotion()) locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		clientBuilt = true;
	}

	/**
	 * A fix more than 2 minutes newer always wins and one more than 2 minutes older always loses.
	 * Otherwise more accurate wins, and newer wins unless it is less accurate. Newer and less
	 * accurate wins only when it is worse by at most 200 m and from the same provider. Example:
	 * old accuracy 20 m, new 100 m, 30 s newer, same provider: da is 80, so it returns true; at
	 * 250 m da is 230 and it returns false.
	 */
	private static boolean isBetterLocation(Location oldLocation, Location newLocation) {
		if (oldLocation == null) return true;

		long dt = newLocation.getTime() - oldLocation.getTime();
		boolean muchNewer = dt > DateUtils.MINUTE_IN_MILLIS * 2;
		boolean muchOlder = dt < -DateUtils.MINUTE_IN_MILLIS * 2;
		boolean newer = dt > 0;
		if (muchNewer) return true;
		if (muchOlder) return false;

		// The difference is cut to whole metres, so a 0.5 m change counts as equal accuracy.
		int da = (int)(newLocation.getAccuracy() - oldLocation.getAccuracy());
		boolean lessAccurate = da > 0;
		boolean moreAccurate = da < 0;
		boolean muchLessAccurate = da > 200;
		boolean sameProvider = Util.safeEqual(newLocation.getProvider(), oldLocation.getProvider(), true);
		if (moreAccurate) return true;
		if (newer && !lessAccurate) return true;
		return newer && !muchLessAccurate && sameProvider;
	}

	/**
	 * location must be non-null; its coordinates are passed to the overload below.
	 */
	public static List<Address> getAddressesFromLocation(Context context, Location location, boolean postalCodeOnly) {
		return getAddressesFromLocation(context, location.getLatitude(), location.getLongitude(), postalCodeOnly);
	}

	/**
	 * Asks for up to 10 results. A null or empty result, an empty filtered result and a geocoder
	 * IOException all return null rather than an empty list.
	 */
	public static List<Address> getAddressesFromLocation(Context context, double latitude, double longitude, boolean postalCodeOnly) {
		try {
			// Uses the default locale; getFromLocation may block on the network, so callers here
			// run it off the main thread in LocationLookupTask.
			Geocoder geo = new Geocoder(context);
			List<Address> filtered = new ArrayList<>();

			List<Address> addresses = geo.getFromLocation(latitude, longitude, 10);
			if (addresses == null) return null;
			// Keeps only addresses that have a postal code.
			if (postalCodeOnly) {
				for (Address address : addresses) {
					if (address.getPostalCode() != null) {
						filtered.add(address);
					}
				}
				return filtered.size() == 0 ? null : filtered;
			}

			return addresses.size() == 0 ? null : addresses;
		} catch (IOException e) {
			RBLog.e(e);
		}
		return null;
	}

	/**
	 * Joins locality, sub-locality, admin area and country code with single spaces and skips null
	 * parts; a missing country code falls back to the default locale's country. Example: locality
	 * Springfield, no sub-locality, admin Illinois, country US gives "Springfield Illinois US".
	 */
	public static String getDisplayNameForAddress(Address address) {
		String locality = address.getLocality();
		String subLocality = address.getSubLocality();
		String country = address.getCountryCode();
		String admin = address.getAdminArea();
		if (country == null) country = Locale.getDefault().getCountry();
		String name = "";
		if (locality != null) name += locality;
		if (subLocality != null) {
			if (name.length() > 0) name += " ";
			name += subLocality;
		}
		if (admin != null) {
			if (name.length() > 0) name += " ";
			name += admin;
		}
		if (country != null) {
			if (name.length() > 0) name += " ";
			name += country;
		}
		return name.length() == 0 ? null : name;
	}

	public static String getDisplayNameForAddressWithStreet(Address address) {
		StringBuilder addressList = new StringBuilder();
		for (int i = 0 ; i <= address.getMaxAddressLineIndex() ; i++) {
			try {
				addressList.append(address.getAddressLine(i));
				addressList.append(" ");
			} catch (Exception e) {
				// Do nothing
			}
		}
		return addressList.toString().trim();
	}

	/**
	 * Marks the search FAILED and then delivers any cached fix with fromCache true, so state stays
	 * FAILED while the listener still gets the best fallback, or null.
	 */
	private void failSearch() {
		state = STATE.FAILED;
		deliverLocation(true);
	}

	/**
	 * Called with the lookup results; the altitude is written onto the current lastLocation, and
	 * state becomes SUCCESS only for a live fix.
	 */
	private void onAddressesResolved(List<Address> addresses, @Nullable Double altitude) {
		resolvedAddresses = addresses;
		if (altitude != null) lastLocation.setAltitude(altitude);
		if (!usingCachedLocation) state = STATE.SUCCESS;
		notifyListener();
	}

	private void startLookupTask() {
		if (locationTask != null) locationTask.cancel(true);
		// Runs the lookup for the current lastLocation; the cancelled older task returns early in
		// onPostExecute, so only the newest result reaches onAddressesResolved.
		locationTask = new LocationLookupTask(this, queryAddress, queryAltitude).executeParallel(lastLocation);
	}

	/**
	 * Stores the fix and its first address as one JSON string; apply() writes in the background,
	 * and any failure is only logged.
	 */
	private void saveLocationToPrefs() {
		if (lastLocation == null) return;
		JSONObject json = new JSONObject();
		try {
			json.put("provider", lastLocation.getProvider());
			json.put("accuracy", lastLocation.getAccuracy());
			json.put("altitude", lastLocation.getAltitude());
			json.put("bearing", lastLocation.getBearing());
			json.put("latitude", lastLocation.getLatitude());
			json.put("longitude", lastLocation.getLongitude());
			json.put("speed", lastLocation.getSpeed());
			json.put("time", lastLocation.getTime());
			try {
				if (lastLocation.getExtras() != null) json.put("extras", RBJsonUtil.bundleToJson(lastLocation.getExtras()));
			} catch (Exception e) {
				RBLog.e(TAG, e);
			}
			// elapsedRealtimeNanos exists only from API 17, and the reader checks the same level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				json.put("elapsedRealtimeNanos", lastLocation.getElapsedRealtimeNanos());
			}

			// save the first address
			if (resolvedAddresses != null && resolvedAddresses.size() > 0) {
				// Locale parts, the line count N and each line as address_line_i are written under
				// keys that getSavedLocationResult reads back.
				Address address = resolvedAddresses.get(0);
				if (address != null) {
					try {
						JSONObject addr = new JSONObject();
						addr.put("language", address.getLocale().getLanguage());
						addr.put("country", address.getLocale().getCountry());
						int i = 0;
						// getMaxAddressLineIndex is -1 for an address with no lines, so n becomes
						// 0 and no line keys are written.
						int n = address.getMaxAddressLineIndex() + 1;
						addr.put("N", n);
						if (n > 0) {
							for (i = 0 ; i < n ; i++) addr.put("address_line_" + i, address.getAddressLine(i));
						}
						addr.put("feature_name", address.getFeatureName());
						addr.put("admin_area", address.getAdminArea());
						addr.put("sub_admin_area", address.getSubAdminArea());
						addr.put("locality", address.getLocality());
						addr.put("sub_locality", address.getSubLocality());
						addr.put("thoroughfare", address.getThoroughfare());
						addr.put("sub_thoroughfare", address.getSubThoroughfare());
						addr.put("premises", address.getPremises());
						addr.put("postal_code", address.getPostalCode());
						addr.put("country_code", address.getCountryCode());
						addr.put("country_name", address.getCountryName());
						addr.put("latitude", address.getLatitude());
						addr.put("longitude", address.getLongitude());
						addr.put("phone", address.getPhone());
						addr.put("url", address.getUrl());
						try {
							if (address.getExtras() != null) addr.put("extras", RBJsonUtil.bundleToJson(address.getExtras()));
						} catch (Exception e) {
							RBLog.e(TAG, e);
						}
						json.put("address", addr);
					} catch (Exception e) {
						RBLog.e(TAG, e);
					}
				}
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_LAST_LOC, json.toString()).apply();
		} catch (Exception e) {
			RBLog.e(TAG, e);
		}
	}

	/**
	 * useLastLocation is passed as locationOnly, so live sources are skipped when true. The result
	 * is always delivered as cached. When nothing is found, a false argument delivers nothing,
	 * while true delivers null so the listener hears of the failure.
	 */
	private void deliverLocation(boolean useLastLocation) {
		Location location = findLocation(useLastLocation);
		if (location == null) {
			if (lastLocation != null) location = lastLocation;
		}
		if (location != null || useLastLocation) onLocationChanged(location, true);
	}

	/**
	 * Saves on a live SUCCESS fix, or whenever nothing is saved yet, so the first fix of any kind
	 * seeds the cache; the listener is then called even when lastLocation is null.
	 */
	private void notifyListener() {
		if (lastLocation != null && ((!usingCachedLocation && state == STATE.SUCCESS) || !PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_KEY_LAST_LOC)))
			saveLocationToPrefs();
		if (listener != null) listener.onLocationUpdate(lastLocation, resolvedAddresses, state, usingCachedLocation);
	}

	/**
	 * Clearing the field also stops findLocation from using last-known fixes in its first pass.
	 */
	private void removePlatformListener() {
		if (platformListener != null) {
			try {
				LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				if (lm != null) lm.removeUpdates(platformListener);
			} catch (SecurityException e) {
				RBLog.e(TAG, e);
			} catch (Exception e) {
				RBLog.e(TAG, e);
			}
			platformListener = null;
		}
	}

	/**
	 * Only a search still in SEARCHING fails; updates keep running, so a later live fix can still
	 * move state to SUCCESS.
	 */
	private void onSearchTimeout() {
		if (state == STATE.SEARCHING) {
			state = STATE.FAILED;
			notifyListener();
		}
	}

	/**
	 * Uses GPS when forced; otherwise it picks the best enabled provider for fine or coarse
	 * accuracy according to the request priority. locationRequest must already be built by
	 * startSearch. Any exception fails the search.
	 */
	private void startPlatformListening() {
		try {
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			String provider = null;
			if (forceGpsIfFallback) {
				provider = LocationManager.GPS_PROVIDER;
			} else {
				Criteria criteria = new Criteria();
				if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				} else {
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
				if (lm != null) provider = lm.getBestProvider(criteria, true);
			}
			// Platform fixes enter onLocationChanged as live fixes, with fromCache false.
			platformListener = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					RBLocationHelper.this.onLocationChanged(location);
				}
				@Override public void onStatusChanged(String provider, int status, Bundle extras) { /* Not needed */ }
				@Override public void onProviderEnabled(String provider) { /* Not needed */ }
				@Override public void onProviderDisabled(String provider) { /* Not needed */ }
			};
			// The listener object is kept even without a provider, so findLocation still consults
			// last-known fixes.
			if (lm != null && provider != null) {
				lm.requestLocationUpdates(provider, locationRequest.getFastestInterval(), locationRequest.getSmallestDisplacement(), platformListener);
			}
			// Gives the listener a fix from last-known or saved sources at once, while updates are
			// awaited.
			deliverLocation(false);
		} catch (SecurityException e) {
			failSearch();
			RBLog.e(TAG, e);
		} catch (Exception e) {
			failSearch();
			RBLog.e(TAG, e);
		}
	}

	/**
	 * Alias for alertIfLocationDisabled(activity, requestCode, false)
	 *
	 * @param activity The current, foreground activity
	 * @param requestCode RequestCode to set when requesting permission
	 */
	public void alertIfLocationDisabled(Activity activity, int requestCode) {
		alertIfLocationDisabled(activity, requestCode, false);
	}

	/**
	 * Null until a lookup has resolved addresses, and cleared whenever the fix is replaced.
	 */
	public List<Address> getAddresses() {
		return resolvedAddresses;
	}

	public Address getFirstAddress() {
		return (resolvedAddresses != null && resolvedAddresses.size() > 0) ? resolvedAddresses.get(0) : null;
	}

	/**
	 * Fills lastLocation from findLocation if empty, marks it cached and seeds the saved entry if
	 * there is none; the listener is not notified.
	 */
	public @Nullable Location getLocation() {
		if (lastLocation != null) return lastLocation;
		lastLocation = findLocation(false);
		if (lastLocation != null) {
			usingCachedLocation = true;
			if (!PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_KEY_LAST_LOC)) saveLocationToPrefs();
		}
		return lastLocation;
	}

	public STATE getState() {
		return state;
	}

	public boolean isLocationDisabled() {
		return isLocationDisabled(context);
	}

	/**
	 * address is null when no address was saved or it could not be restored.
	 */
	public static class SavedLocationResult {
		public final android.location.Location location;
		public final android.location.Address address;

		SavedLocationResult(android.location.Location location, android.location.Address address) {
			this.location = location;
			this.address = address;
		}
	}

	/**
	 * Returns null when nothing is saved or the location part fails to parse. A failure in the
	 * address block only drops the address, and a failure reading extras only drops the extras.
	 */
	public static SavedLocationResult getSavedLocationResult(Context context) {
		Location loc = null;
		android.location.Address address = null;
		String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LAST_LOC, null);
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				UnpackableJSON unpackable = new UnpackableJSON(json);
				loc = new Location(unpackable.getString("provider"));
				loc.setAccuracy(unpackable.getFloat("accuracy", 0));
				loc.setAltitude(unpackable.getDouble("altitude", 0));
				loc.setBearing(unpackable.getFloat("bearing", 0));
				loc.setLatitude(unpackable.getDouble("latitude", 0));
				loc.setLongitude(unpackable.getDouble("longitude", 0));
				loc.setSpeed(unpackable.getFloat("speed", 0));
				loc.setTime(unpackable.getLong("time", 0));
				try {
					loc.setExtras(RBJsonUtil.jsonToBundle(unpackable.getJSONObject("extras")));
				} catch (Exception e) {
					RBLog.e(TAG, e);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) loc.setElapsedRealtimeNanos(unpackable.getLong("elapsedRealtimeNanos"));
				try {
					json = unpackable.getJSONObject("address");
					if (json != null) {
						unpackable = new UnpackableJSON(json);
						Locale locale = null;
						String lang = unpackable.getString("language");
						String country = unpackable.getString("country");
						// The country is used for the locale only when it is non-empty.
						if (country.length() > 0) {
							locale = new Locale(lang, country);
						} else {
							locale = new Locale(lang);
						}
						address = new android.location.Address(locale);
						int i;
						// Restores lines address_line_0 to address_line_(N-1), matching the count
						// written by saveLocationToPrefs.
						int N = unpackable.getInteger("N");
						if (N > 0) {
							for (i = 0 ; i < N ; i++) address.setAddressLine(i, unpackable.getString("address_line_" + i));
						}
						address.setFeatureName(unpackable.getString("feature_name"));
						address.setAdminArea(unpackable.getString("admin_area"));
						address.setSubAdminArea(unpackable.getString("sub_admin_area"));
						address.setLocality(unpackable.getString("locality"));
						address.setSubLocality(unpackable.getString("sub_locality"));
						address.setThoroughfare(unpackable.getString("thoroughfare"));
						address.setSubThoroughfare(unpackable.getString("sub_thoroughfare"));
						address.setPremises(unpackable.getString("premises"));
						address.setPostalCode(unpackable.getString("postal_code"));
						address.setCountryCode(unpackable.getString("country_code"));
						address.setCountryName(unpackable.getString("country_name"));
						address.setLatitude(unpackable.getDouble("latitude"));
						address.setLongitude(unpackable.getDouble("longitude"));
						address.setPhone(unpackable.getString("phone"));
						address.setUrl(unpackable.getString("url"));
						try {
							address.setExtras(RBJsonUtil.jsonToBundle(unpackable.getJSONObject("extras")));
						} catch (Exception e) {
							RBLog.e(e);
						}
					}
				} catch (Exception e) {
					RBLog.e(TAG, e);
				}
			} catch (Exception e) {
				// Discards both parts, so a partly read location is never returned.
				loc = null;
				address = null;
				RBLog.e(e);
			}
		}
		return (loc == null) ? null : new SavedLocationResult(loc, address);
	}

	/**
	 * Counts location as off when there is no LocationManager, no enabled provider, or only the
	 * passive one. Example: ["passive"] gives true, ["passive", "network"] gives false.
	 */
	public static boolean isLocationDisabled(Context context) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = (lm != null) ? lm.getProviders(true) : null;
		return providers == null || providers.size() == 0 || (providers.size() == 1 && providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
	}

	/**
	 * The host activity has to forward its results here; RESULT_OK for the resolution request
	 * resets, which restarts only a search that was running.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			if (resultCode == Activity.RESULT_OK) {
				reset();
			}
		}
	}

	/**
	 * With no client, it falls back to platform listening. Otherwise it drops any platform
	 * fallback so only fused updates arrive, subscribes this object and delivers an immediate fix.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (googleApiClient == null) {
			startPlatformListening();
		} else {
			removePlatformListener();
			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
				deliverLocation(false);
			} catch (SecurityException e) {
				failSearch();
				RBLog.e(e);
			} catch (Exception e) {
				failSearch();
				RBLog.e(e);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Do nothing
	}

	/**
	 * A user-resolvable error shows the Play services dialog when an activity is still held, or
	 * otherwise sends the resolution intent. Either way the search carries on through the platform
	 * LocationManager.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
			if (activityRef.get() != null) {
				Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activityRef.get(),
					connectionResult.getErrorCode(), REQUEST_RESOLVE_ERROR);
				if (errorDialog != null) errorDialog.show();
			} else {
				PendingIntent errorIntent = GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context,
					connectionResult.getErrorCode(), REQUEST_RESOLVE_ERROR);
				if (errorIntent != null) {
					try {
						errorIntent.send();
					} catch (Exception e) {
						RBLog.e(e);
					}
				}
			}
		}
		startPlatformListening();
	}

	/**
	 * Fused updates and platform listener updates arrive here as live fixes.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		onLocationChanged(location, false);
	}

	/**
	 * A null live fix marks FAILED; a null cached fix leaves state as it is, and both notify. A
	 * fix at exactly 0,0 is dropped without notifying. When an address is wanted and missing, or
	 * altitude is wanted and absent, a lookup runs if Util.isConnected reports true and the
	 * listener is notified when it ends; otherwise the listener is notified at once.
	 */
	public final void onLocationChanged(Location location, boolean fromCache) {
		if (location == null) {
			if (!fromCache) state = STATE.FAILED;
			notifyListener();
		} else {
			if (location.getLatitude() == 0 && location.getLongitude() == 0) return;
			if (lastLocation == null || RBLocationHelper.isBetterLocation(lastLocation, location)) {
				lastLocation = location;
				resolvedAddresses = null;
			}

			boolean restart = (queryAddress && resolvedAddresses == null) ||
				(queryAltitude && !lastLocation.hasAltitude());
			usingCachedLocation = fromCache;
			// Any fix clears the dialog flag, so alertIfLocationDisabled can raise a dialog again
			// later.
			permissionDialogShown = false;

			if (restart && (Util.isConnected(context))) {
				startLookupTask();
			} else {
				if (!usingCachedLocation) state = STATE.SUCCESS;
				notifyListener();
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Matches only the code stored by the last alertIfLocationDisabled call.
		if (requestCode == permissionRequestCode) {
			permissionDialogShown = false;
			// Only the first result is checked; an interrupted request, with no results, counts as
			// denied. A grant restarts the search only if one was already running.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				RBLog.i(TAG, "Location permission granted");
				reset();
			} else {
				RBLog.i(TAG, "Location permission denied");
			}
		}
	}

	/**
	 * Any state other than STOPPED, including FAILED and SUCCESS, counts as running and is
	 * restarted. The listener is notified only on a change: FAILED to SEARCHING notifies,
	 * SEARCHING to SEARCHING does not.
	 */
	public void reset() {
		STATE oldState = state;
		boolean searching = oldState != STATE.STOPPED;
		stopSearch();
		if (searching) startSearch();
		if(state != oldState) notifyListener();
	}

	/**
	 * Affects only which last-known providers findLastKnownLocation asks; returns this for
	 * chaining.
	 */
	public RBLocationHelper setAllowPassive(boolean allowPassive) {
		this.allowPassive = allowPassive;
		return this;
	}

	/**
	 * When set, the platform fallback asks GPS directly instead of choosing by accuracy criteria.
	 */
	public RBLocationHelper setForceGpsIfFallback(boolean forceGpsIfFallback) {
		this.forceGpsIfFallback = forceGpsIfFallback;
		return this;
	}

	public RBLocationHelper setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Read when fixes arrive; it decides whether a lookup runs and is copied into each new lookup
	 * task.
	 */
	public RBLocationHelper setQueryAddress(boolean queryAddress) {
		this.queryAddress = queryAddress;
		return this;
	}

	public RBLocationHelper setQueryAltitude(boolean queryAltitude) {
		this.queryAltitude = queryAltitude;
		return this;
	}

	/**
	 * Used only when the client and request are rebuilt, that is on the next startSearch after a
	 * stop.
	 */
	public RBLocationHelper setRequestModifier(RequestModifier requestModifier) {
		this.requestModifier = requestModifier;
		return this;
	}

	/**
	 * Seconds to wait before notifying listener of timeout. Null or a non-positive value disables the timeout.
	 */
	public RBLocationHelper setTimeout(@Nullable Integer timeout) {
		if (timeout == null || timeout <= 0) {
			timeoutMillis = -1;
		} else {
			// For example 60 becomes 60000 ms; the new value takes effect at the next startSearch.
			this.timeoutMillis = TimeUnit.SECONDS.toMillis(timeout);
		}
		return this;
	}

	/**
	 * Attempt to find the user's location. The corresponding event will be delivered asynchronously
	 * to the listener.
	 */
	public void startSearch() {
		// Builds a new client and request when none exists, including after every stopSearch.
		if (!clientBuilt || googleApiClient == null) buildClientAndRequest();
		// A call made while a search is active on a connected client is ignored.
		if (state != STATE.STOPPED && (googleApiClient.isConnected() || googleApiClient.isConnected())) {
			RBLog.w(TAG, "startSearch called from state: " + state);
			return;
		}

		boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		// Without permission the search fails at once and any cached fix is delivered; the client
		// is built but never connected.
		if (!hasPermission) {
			failSearch();
			return;
		}

		state = STATE.SEARCHING;
		// Connecting is asynchronous; the search continues in onConnected or onConnectionFailed.
		googleApiClient.connect();
		// Disabled providers notify FAILED at once, but the connection and the timeout still go
		// ahead.
		if (isLocationDisabled()) {
			state = STATE.FAILED;
			notifyListener();
		}

		if (timeoutMillis > 0) {
			// Pending timeouts are cleared before posting, so a restarted search has one timer; a
			// disabled timeout drops the handler.
			if (timeoutHandler == null) {
				timeoutHandler = new Handler();
			} else {
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onSearchTimeout();
				}
			}, timeoutMillis);
		} else if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null); timeoutHandler = null;
		}
	}

	/**
	 * The timer is cleared first so no stale timeout fires. Fused updates are removed only from a
	 * connected client, and the client reference is cleared so the next start rebuilds it with the
	 * current modifier.
	 */
	public void stopSearch() {
		state = STATE.STOPPED;
		if (timeoutHandler != null) timeoutHandler.removeCallbacksAndMessages(null);
		if (googleApiClient != null) {
			try {
				if (googleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
				}
				// A client still connecting is disconnected too, so it never connects later.
				googleApiClient.disconnect();
			} catch (SecurityException e) {
				RBLog.e(TAG, e);
			} catch (Exception e) {
				RBLog.e(TAG, e);
			}
		}
		removePlatformListener();
		googleApiClient = null;
		clientBuilt = false;
	}

	/**
	 * If location permission is missing, it is requested once; if it was already requested and denied,
	 * an error dialog is shown. Otherwise, if all location providers are disabled, an error dialog is shown.
	 *
	 * @param activity The current, in-focus activity (foreground).
	 * @param requestCode A request code to use when requesting the location permission
	 * @param forceState If true, the permission request and dialog are allowed again
	 */
	public void alertIfLocationDisabled(final Activity activity, int requestCode, boolean forceState) {
		// Clears both flags so the request or a dialog can be raised again.
		if (forceState) {
			permissionRequested = false;
			permissionDialogShown = false;
		}
		// Kept so onRequestPermissionsResult can tell its own result from others.
		permissionRequestCode = requestCode;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasPermission =
				context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
					context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
			if (!hasPermission) {
				// The first time the permission is missing it is requested, and the flag blocks
				// the providers dialog below while the system prompt is up.
				if (!permissionRequested) {
					permissionRequested = true;
					permissionDialogShown = true;
					activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
					return;
				} else if (!permissionDialogShown) {
					permissionDialogShown = true;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(activity)
								.setTitle(R.string.error)
								.setMessage(R.string.error_location_permission_denied)
								.setPositiveButton(android.R.string.ok, null)
								.show();
						}
					});
					return;
				}
			}  // fall-thru to the providers check
		}

		// Reached with permission granted, or below API 23; runOnUiThread lets this method be
		// called from any thread.
		if (!permissionDialogShown && isLocationDisabled()) {
			permissionDialogShown = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.error)
						.setMessage(R.string.error_location_providers_disabled)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
			});
		}
	}

	/**
	 * Static, holding the helper only weakly so a running lookup does not keep it alive; the query
	 * flags are fixed when the task is created.
	 */
	private static class LocationLookupTask extends RBAsyncTask<Location, Void, Void> {
		private List<Address> addresses;
		private Double elevation;
		private boolean queryAddress;
		private boolean queryAltitude;
		private WeakReference<RBLocationHelper> helperRef;
		public LocationLookupTask(RBLocationHelper helper, boolean queryAddress, boolean queryAltitude) {
			this.queryAddress = queryAddress;
			this.queryAltitude = queryAltitude;
			helperRef = new WeakReference<>(helper);
		}

		@Override
		protected Void doInBackground(Location... params) {
			RBLocationHelper helper = helperRef.get();
			// Cancellation is checked before each step so a replaced lookup stops early.
			if (isCancelled() || helper == null) return null;
			Location location = params[0];
			if (queryAddress) {
				addresses = getAddressesFromLocation(helper.context, location, false);
			}
			if (isCancelled()) return null;

			// Altitude comes from an HTTP elevation service only when the fix lacks one; any
			// failure leaves elevation null.
			if (queryAltitude && !location.hasAltitude()) {
				Reader reader = null;
				try {
					OkHttpClient client = new OkHttpClient();
					Request.Builder rb = new Request.Builder()
						.url("https://maps.googleapis.com/maps/api/elevation/xml?locations=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true");
					Response res = client.newCall(rb.build()).execute();
					ResponseBody body = res.body();
					if (body != null) {
						reader = body.charStream();
						StringBuilder builder = new StringBuilder();
						int i;
						while ((i = reader.read()) != -1) {
							builder.append((char)i);
						}
						// Takes the text of the first elevation element; 11 is the length of
						// "<elevation>", skipping the opening tag.
						if (builder.indexOf("<elevation>") != -1)
							elevation = Double.parseDouble(builder.substring(builder.indexOf("<elevation>") + 11, builder.indexOf("</elevation>")));
					}
				} catch (Exception e) {
					// Do nothing
				} finally {
					// Closes the reader whether the request succeeded or not.
					RBIoUtil.closeSilently(reader);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			RBLocationHelper helper = helperRef.get();
			// A cancelled task or a collected helper drops its results, so only the newest lookup
			// updates the helper.
			if (isCancelled() || helper == null) return;
			helper.onAddressesResolved(addresses, elevation);
		}
	}
}
