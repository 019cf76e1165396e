/*
 * Contact screen that fills text rows and a map from mActivity.data.site. onCreateView inflates
 * the layout and creates the MapView. onActivityCreated then binds the rows, hides any row whose
 * value is empty, builds a multi-line address and requests the map. The remaining lifecycle
 * overrides forward each event to the MapView so the map follows the fragment's state. Taps on the
 * phone, email, website and directions rows go to one shared listener, which dispatches by view id
 * to the RBIntentHelper launchers.
 */
package com.lorlazo.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrirex.util.RBIntentHelper;
import com.zenrirex.util.Util;

public class FragmentContactUs extends AppFragment {
	private TextView nameView, addressView, phoneView, emailView, websiteView, directionsView;
	private MapView mapView;
	
	/**
	 * Called from onActivityCreated, after onCreateView has inflated the layout these ids come
	 * from.
	 */
	private void bindViews() {
		nameView = findViewById(R.id.tvName);
		addressView = findViewById(R.id.tvAddress);
		phoneView = findViewById(R.id.tvPhone);
		emailView = findViewById(R.id.tvEmail);
		websiteView = findViewById(R.id.tvWebSite);
		directionsView = findViewById(R.id.tvDirections);
	}
	
	@Override
	@NonNull
	public String getFragmentTag() {
		return "FragmentContactUs";
	}
	
	@Override
	public String getTitle(final Context context) {
		return context.getString(R.string.contact_us);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		
		// One listener serves all four tappable rows and tells them apart by view id; the name and
		// address rows get no listener.
		ContactClickListener mListener = new ContactClickListener();
		phoneView.setOnClickListener(mListener);
		emailView.setOnClickListener(mListener);
		websiteView.setOnClickListener(mListener);
		directionsView.setOnClickListener(mListener);
		
		if (TextUtils.isEmpty(mActivity.data.site.name)) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setText(mActivity.data.site.name);
		}
		
		// Each address line is added only when it is non-empty. City, state and zip go on a final
		// line only when all three are non-null, and the country is added when it is also present.
		// For example, address1 "1 Main St", city "Leeds", state "WY", zip "LS1" and country "GBR"
		// give "1 Main St\nLeeds, WY LS1 UK".
		String addressText = "";
		if (!TextUtils.isEmpty(mActivity.data.site.address1)) {
			addressText += mActivity.data.site.address1;
		}
		if (!TextUtils.isEmpty(mActivity.data.site.address2)) {
			addressText += "\n"+mActivity.data.site.address2;
		}
		if (mActivity.data.site.city!=null && mActivity.data.site.state!=null  && mActivity.data.site.zip!=null && mActivity.data.site.country!=null) {
			String country;
			// The code "GBR" is shown as "UK"; any other country string is shown as stored.
			if (Util.safeEqual(mActivity.data.site.country, "GBR")) {
				country = "UK";
			} else {
				country = mActivity.data.site.country;
			}
			
			addressText += "\n"+mActivity.data.site.city+", "+mActivity.data.site.state+" "+mActivity.data.site.zip+" "+country;
		} else if (mActivity.data.site.city!=null && mActivity.data.site.state!=null  && mActivity.data.site.zip!=null) {
			addressText += "\n"+mActivity.data.site.city+", "+mActivity.data.site.state+" "+mActivity.data.site.zip;
		}
		// If nothing was added, the address row is hidden instead of showing blank.
		if (TextUtils.isEmpty(addressText)) {
			addressView.setVisibility(View.GONE);
		} else {
			addressView.setText(addressText);
		}
		
		if (TextUtils.isEmpty(mActivity.data.site.phone)) {
			phoneView.setVisibility(View.GONE);
		} else {
			phoneView.setText(mActivity.data.site.phone);
		}
		
		if (TextUtils.isEmpty(mActivity.data.site.email)) {
			emailView.setVisibility(View.GONE);
		} else {
			emailView.setText(mActivity.data.site.email);
		}
		
		if (TextUtils.isEmpty(mActivity.data.site.url)) {
			websiteView.setVisibility(View.GONE);
		} else {
			websiteView.setText(mActivity.data.site.url);
		}
		
		// The map is configured only once it is ready, which happens after the text rows have been
		// filled.
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);

				//Enable my location
				if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The my-location layer is turned on only when fine and coarse location are
					// both already granted; no permission is requested here.
					googleMap.setMyLocationEnabled(true);
				}

				Double lat = Double.valueOf(mActivity.data.site.latitude);
				Double lng = Double.valueOf(mActivity.data.site.longitude);

				final LatLng show = new LatLng((lat).doubleValue(), lng.doubleValue());
				// Moves the camera to the site at zoom level 12 and adds a marker titled with the
				// site name.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(show, 12));
				googleMap.addMarker(new MarkerOptions().position(show).title(mActivity.data.site.name));
			}
		});
	}
	
	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflator.inflate(R.layout.fragment_contact_us, container, false);
		mapView = mView.findViewById(R.id.mapView);
		// The MapView must receive onCreate before onActivityCreated calls getMapAsync. The null
		// bundle means no saved map state is restored.
		mapView.onCreate(null);
		// Initialises the Maps SDK so factories such as CameraUpdateFactory can be used in the map
		// callback.
		MapsInitializer.initialize(getActivity());
		return mView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}
	
	@Override
	public void onResume() {
		// The map resumes before the fragment, and it pauses and stops before the fragment does,
		// so each map event matches the screen's visible state.
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		mapView.onStop();
		super.onStop();
	}
	
	private class ContactClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each case reads the site value at tap time. Rows hidden for empty values are GONE
			// and cannot be tapped; the directions row is never hidden.
			switch (v.getId()) {
			case R.id.tvPhone:
				RBIntentHelper.launchCall(mActivity, mActivity.data.site.phone);
				break;
			case R.id.tvEmail:
				RBIntentHelper.launchEmail(mActivity, new String[] { mActivity.data.site.email }, mActivity.data.site.name, "");
				break;
			case R.id.tvWebSite:
				RBIntentHelper.launchURL(mActivity, mActivity.data.site.url);
				break;
			case R.id.tvDirections:
				RBIntentHelper.launchMap(mActivity, mActivity.data.site.latitude, mActivity.data.site.longitude, mActivity.data.site.name, null);
				break;
			default: break;
			}
		}
	}
}
