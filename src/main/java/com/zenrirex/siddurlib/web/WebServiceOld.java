/*
 * Searches the GeoNames service for place names on a background task and passes the parsed
 * locations to a callback. getLocations queries each candidate name in turn and stops at the first
 * one that yields at least one location. onPostExecute then calls success with that list, or
 * failure when no name produced any.
 */
package com.zenrirex.siddurlib.web;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.util.RBAsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceOld
{
	public static String TAG = "WebServiceOld";

	public interface WebCallback<T>
	{
		void success(T model);

		void failure();
	}

	@SuppressLint("StaticFieldLeak")
	public static AsyncTask<Void, Void, List<SiddurLibLocation>> getLocations(final String[] names, final String countryBias, final String lang, final WebCallback<List<SiddurLibLocation>> callback)
	{
		return new RBAsyncTask<Void, Void, List<SiddurLibLocation>>()
		{
			@Override
			protected List<SiddurLibLocation> doInBackground(Void... params)
			{
				// Names are tried in order. A later name is queried only when every earlier
				// one gives no usable result or fails.
				for (String name : names)
				{
					try
					{
						// Only the name is URL-encoded. countryBias and lang go into the query
						// exactly as given.
						String url = "http://api.geonames.org/search?q=" + URLEncoder.encode(name, "UTF-8") + "&countryBias=" + countryBias + "&maxRows=20&style=FULL&lang=" + lang + "&username=GEONAMES_USERNAME&type=json";
						// A new client is built for every name that is tried.
						OkHttpClient client = new OkHttpClient();
						Request request = new Request.Builder().url(url).build();
						Response response = client.newCall(request).execute();
						String responseString = response.body().string();
						JSONObject responseObject = new JSONObject(responseString);
						// getJSONArray throws when the response has no "geonames" array. That
						// exception is caught below and the next name is tried.
						JSONArray geonamesArray = responseObject.getJSONArray("geonames");
						List<SiddurLibLocation> list = new ArrayList<>();
						for (int i = 0; i < geonamesArray.length(); i++)
						{
							JSONObject geoname = geonamesArray.getJSONObject(i);
							// Hide East Jerusalem!
							if (geoname.optString("countryCode").equals("PS") && geoname.getString("toponymName").equals("East Jerusalem"))
							{
								continue;
							}
							SiddurLibLocation location = new SiddurLibLocation();
							location.unpackFromGeoNames(geoname);
							list.add(location);
						}
						// An empty result counts as a miss, so the loop goes on to the next name.
						if (list.size() > 0)
						{
							return list;
						}
					}
					catch (Exception e)
					{
						// Any failure, whether network, HTTP body or JSON, is only logged, and the
						// loop continues.
						e.printStackTrace();
					}
				}
				// Null is returned when every name fails or when names is empty.
				return null;
			}

			@Override
			protected void onPostExecute(List<SiddurLibLocation> list)
			{
				// Both null and an empty list lead to failure.
				if (list != null && list.size() > 0)
				{
					callback.success(list);
				}
				else
				{
					callback.failure();
				}
			}
		}.executeParallel((Void) null);
	}
}
