/*
 * Lets the user find a location by typing a query or from the device's current addresses, lists
 * the matching SiddurLibLocation results, and opens FragmentLocationEdit for the tapped one.
 * onActivityCreated binds the views and wires the listeners. The keyboard's search action and the
 * GPS button both lead to searchLocations, which swaps the list for a progress bar and asks
 * WebServiceOld for matches. Its callback then fills LocationAdapter and shows the list, or clears
 * it and shows the no-results text. The GPS icon follows the helper's location state through
 * onLocationUpdate and searchFromLocationAddresses.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrirex.location.RBLocationHelper;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.siddurlib.web.WebServiceOld;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;

import java.util.List;
import java.util.Locale;

public class FragmentLocationSearch extends SiddurLibFragment {


	private EditText locationEditText;
	private ImageView gpsButton;
	private ListView resultsList;
	/**
	 * Holds the latest search results; each search callback replaces them as a whole.
	 */
	private LocationAdapter adapter;
	/**
	 * Shows the search instructions before any search and the no-results message after a failed
	 * one.
	 */
	private TextView noResultsView;
	private ProgressBar listProgress;


	/**
	 * Runs one web lookup for all the given query strings, using the default locale's country and
	 * language codes. The list stays hidden until the callback arrives, so results from an earlier
	 * search are not shown while a new one is running.
	 */
	private void searchLocations(String[] names) {

		// hide keyboard and show the progress indicator
		UiUtil.hideKeyboard(mActivity);
		this.resultsList.setVisibility(View.GONE);
		this.listProgress.setVisibility(View.VISIBLE);
		this.noResultsView.setVisibility(View.INVISIBLE);

		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();

		listProgress.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);

		// On success the adapter takes the returned list as it is; on failure the list is set to
		// null, so getCount returns 0 and the message takes the list's place.
		WebServiceOld.getLocations(names, country, language, new WebServiceOld.WebCallback<List<SiddurLibLocation>>() {
			@Override
			public void success(List<SiddurLibLocation> locations) {
				adapter.setLocations(locations);
				resultsList.setVisibility(View.VISIBLE);
				listProgress.setVisibility(View.GONE);
			}

			@Override
			public void failure() {
				adapter.setLocations(null);
				resultsList.setVisibility(View.GONE);
				listProgress.setVisibility(View.GONE);
				noResultsView.setText(R.string.no_results);
				noResultsView.setVisibility(View.VISIBLE);
			}
		});

	}


	/**
	 * Builds one query string for each address the helper holds and searches them all in one call.
	 * With no addresses the GPS icon is set to off and no search starts; the helper is asked to
	 * warn about disabled location only while the fragment is on screen.
	 */
	private void searchFromLocationAddresses() {

		if ((getSiddurLibHelper().getLocationAddresses() == null) || (getSiddurLibHelper().getLocationAddresses().isEmpty())) {
			this.gpsButton.setImageResource(R.drawable.ic_action_gps_off);
			if (isVisible()) {
				getSiddurLibHelper().alertIfLocationDisabled();
			}
			return;
		}
		else {
			this.gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
		}

		// show the first address in the search box
		this.locationEditText.setText(RBLocationHelper.getDisplayNameForAddress(getSiddurLibHelper().getLocationAddresses().get(0)));

		// try to search all the returned addresses
		String[] addressToSearch = new String[getSiddurLibHelper().getLocationAddresses().size()];
		// Each query joins the non-null parts from most to least specific: sub-locality, locality,
		// admin area, postal code, country code. For example, sub-locality A, locality B, a null
		// admin area, postal code C and country D give "A B C D".
		for (int i = 0; i < addressToSearch.length; i++) {

			String locality = getSiddurLibHelper().getLocationAddresses().get(i).getLocality();
			String subLocality = getSiddurLibHelper().getLocationAddresses().get(i).getSubLocality();
			String postalCode = getSiddurLibHelper().getLocationAddresses().get(i).getPostalCode();
			String country = getSiddurLibHelper().getLocationAddresses().get(i).getCountryCode();
			String adminArea = getSiddurLibHelper().getLocationAddresses().get(i).getAdminArea();

			// start with blank string
			addressToSearch[i] = "";

			if (subLocality != null) {
				addressToSearch[i] += " " + subLocality;
			}
			if (locality != null) {
				addressToSearch[i] += " " + locality;
			}
			if (adminArea != null) {
				addressToSearch[i] += " " + adminArea;
			}
			if (postalCode != null) {
				addressToSearch[i] += " " + postalCode;
			}
			if (country != null) {
				addressToSearch[i] += " " + country;
			}

			// trim any white space
			addressToSearch[i] = addressToSearch[i].trim();

		}

		searchLocations(addressToSearch);

	}


	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.find_location);
	}


	/**
	 * Views are bound after the superclass call, which has already passed this event to the
	 * helper.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//send an event to report that this is a view
		this.setAsScreenView(true, "Find Location");

		this.gpsButton = this.findViewById(R.id.siddurlib_btn_gps);
		ProgressBar gpsProgress = this.findViewById(R.id.siddurlib_progress_gps);

		locationEditText = findViewById(R.id.siddurlib_editText_location);
		resultsList = findViewById(R.id.siddurlib_listView1);

		this.listProgress = this.findViewById(R.id.siddurlib_progress_list);
		this.noResultsView = this.findViewById(R.id.siddurlib_tv_noResults);
		this.noResultsView.setVisibility(View.VISIBLE);
		this.noResultsView.setText(R.string.location_search_instructions);

		adapter = new LocationAdapter();
		resultsList.setAdapter(adapter);

		// The tapped location is packed into a bundle under "loc" and handed to
		// FragmentLocationEdit.
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SiddurLibLocation location = (SiddurLibLocation) parent.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				bundle.putBundle("loc", location.packToBundle());
				goToFragment(FragmentLocationEdit.class, bundle);
			}
		});

		/*
		 * Add an onclick listener to the gps button.
		 * When tapped, search using the addresses of the current location.
		 */
		this.gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchFromLocationAddresses();
			}
		});

		locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action runs a query, sending the whole text as a single query
				// string; returning false leaves other actions to their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchLocations(new String[]{locationEditText.getText().toString()});
					return true;
				}
				return false;
			}
		});

		// Show Soft Keyboard
		locationEditText.post(new Runnable() {
			@Override
			public void run() {
				locationEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(locationEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// try to set the location UI, but it might not be populated yet
		onLocationUpdate();

	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location_search, container, false);
	}


	/**
	 * Maps the helper's location state to the GPS icon: stopped and failed show off, searching
	 * shows not fixed, and success shows fixed. It returns early when no helper can be reached,
	 * which happens when the fragment has no activity.
	 */
	@Override
	public void onLocationUpdate() {
		super.onLocationUpdate();

		if (this.getSiddurLibHelper() == null) {
			return;
		}

		switch (this.getSiddurLibHelper().getLocationState()) {
			case STOPPED :
			case FAILED :
				gpsButton.setImageResource(R.drawable.ic_action_gps_off);
				break;
			case SEARCHING :
				gpsButton.setImageResource(R.drawable.ic_action_gps_not_fixed);
				break;
			case SUCCESS :
				gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
				break;
		}

	}

	@NonNull
	@Override
	public String getFragmentTag() {
		return "SiddurLib - Find Location";
	}

	/**
	 * Adapter over the latest results, in which a null list counts as empty. Rows are recycled,
	 * and each row's text view is cached in a ViewHolder stored as the row's tag.
	 */
	private class LocationAdapter extends BaseAdapter {


		private List<SiddurLibLocation> locations;


		public LocationAdapter() {
		}


		/**
		 * Ids are just positions, so they do not stay the same from one result set to the next.
		 */
		public long getItemId(int position) {
			return position;
		}


		/**
		 * Takes the list without copying it and refreshes the ListView; passing null empties it.
		 */
		public void setLocations(List<SiddurLibLocation> locations) {
			this.locations = locations;
			notifyDataSetChanged();
		}


		@Override
		public SiddurLibLocation getItem(int position) {
			return this.locations.get(position);
		}


		@Override
		public int getCount() {
			if (this.locations == null) {
				return 0;
			}
			else {
				return this.locations.size();
			}
		}


		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final View itemView;

			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				itemView = inflater.inflate(R.layout.item_list_location, parent, false);

			}
			// this is a view we are trying to recycle
			else {
				itemView = convertView;
			}


			ViewHolder holder;
			// A recycled row already carries its holder, so the view lookup runs only once for
			// each inflated row.
			if (itemView.getTag() == null) {
				holder = new ViewHolder(itemView);
				itemView.setTag(holder);
			}
			else {
				holder = (ViewHolder) itemView.getTag();
			}
			SiddurLibLocation location = this.getItem(position);

			// log if the holder, its view or the item is missing
			if (holder == null || holder.nameView == null || location == null) {
				RBLog.d("DEBUG", "qua?");
			}

			holder.nameView.setText(location.name);

			return itemView;
		}


		/**
		 * Caches the name TextView of one row, so getView does not search the row each time the
		 * row is rebound.
		 */
		private class ViewHolder {
			private View itemView;


			public ViewHolder(View itemView) {
				this.itemView = itemView;
				this.nameView = (TextView) findRowViewById(R.id.siddurlib_textView1);
			}


			private TextView nameView;


			public View findRowViewById(int id) {
				return this.itemView.findViewById(id);
			}


		}


	}


}
