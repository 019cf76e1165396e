/*
 * Supplies an API client whose empty response parses the body text as a JSON object and counts as
 * an error whenever no object was parsed.
 */
package com.lorlazo.app.web;

import android.content.Context;

import com.zenrirex.web.RBApiClient;
import com.zenrirex.web.RBApiClientParams;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AppApiClient extends RBApiClient {


	public AppApiClient(final Context context, final OkHttpClient httpClient, final String url, final RBApiClientParams params) {
		super(context, httpClient, url, params);
	}

    @Override
    protected Response getEmptyResponse() {
        return new SCApiResponse();
    }

	public class SCApiResponse extends Response {
		private JSONObject data;

		public JSONObject getData() {
			return this.data;
		}

		@Override
		public boolean isError() {
			return this.data == null;
		}

		@Override
		public void parseResponse(final String response) {
			// A null body, or text that fails JSON parsing, leaves data null, so isError reports
			// true in both cases.
			if (response==null) return;

			try {
				this.data = new JSONObject(response);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
