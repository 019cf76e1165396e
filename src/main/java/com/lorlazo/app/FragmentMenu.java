/*
 * Builds the side drawer menu as a list: entries from the configured nav menu, then a "MORE PAGES"
 * section parsed from the JSON in the activity's data.nav, then a footer. updateList builds a new
 * adapter on each call and can be called again from outside; the footer is inflated only on the
 * first call. Each entry carries its url and open flag, and a tap passes them to the activity's
 * onNavUrl and closes the left drawer. The adapter styles rows: top-level entries bold, child
 * pages indented, with alternating backgrounds.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrirex.util.Util;
import com.zenrirex.widget.HeaderAdapter;
import com.lorlazo.app.config.NavMenuItem;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMenu extends AppFragment {
	/**
	 * Assigned each key of the nav JSON in turn, so after updateList it holds the last key read;
	 * getTitle returns it.
	 */
	private String title;
	
	private ListView listView;
	private MenuAdapter menuAdapter;
	private View footerView;
	
	private void bindViews() {
		listView = findViewById(R.id.listView1);
	}
	
	@Override
	public String getTitle(Context context) {
		return title;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		bindViews();
		updateList();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("RtlHardcoded")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's entry supplies the url and open flag; the drawer closes after
				// navigation starts.
				MenuEntry item = (MenuEntry)menuAdapter.getItem(position);
				mActivity.onNavUrl(item.url, item.openInSafari);
				mActivity.rbActivityHelperActionBarDrawer.close(Gravity.LEFT);
			}
		});
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}
	
	public void updateList() {
		menuAdapter = new MenuAdapter();
		for (NavMenuItem item : MyApplication.getConfig(mActivity).navMenu) {
			// Config items whose url is "website" are left out of the drawer.
			if (Util.safeEqual(item.url, "website")) continue;
			menuAdapter.add(new MenuEntry(item));
		}
		
		try {
			JSONObject object = new JSONObject(mActivity.data.nav);
			Iterator<String> iterator = object.keys();
			// The header is added before any key is read, so it appears even when the JSON has no
			// keys.
			menuAdapter.addHeader("MORE PAGES");
			while (iterator.hasNext()) {
				title = iterator.next();
				// Called after each title change so the activity rebuilds its options menu.
				mActivity.supportInvalidateOptionsMenu();
				Object value = object.get(title);
				// Values that are not arrays are skipped.
				if (value instanceof JSONArray) {
					JSONArray arr = (JSONArray)value;
					for (int j = 0; j < arr.length(); j++) {
						JSONObject jsonObject = arr.getJSONObject(j);
						// getString throws JSONException when "title" or "url" is missing, which
						// ends parsing; entries added before that remain.
						MenuEntry item = new MenuEntry(jsonObject.getString("title"), jsonObject.getString("url"), false);
						menuAdapter.add(item);
						
						// optJSONArray gives null when "children" is absent or not an array, so
						// only items that have one get indented child rows.
						JSONArray children = jsonObject.optJSONArray("children");
						if (children != null) {
							for (int i = 0; i < children.length(); i++) {
								jsonObject = children.getJSONObject(i);
								item = new MenuEntry(jsonObject.getString("title"), jsonObject.getString("url"), true);
								menuAdapter.add(item);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// After a parse failure the partial list is still attached below.
			e.printStackTrace();
		}

		// The footer is added once, as a row that a tap does not choose, and kept across later
		// calls. It goes in before setAdapter, which older ListView versions require.
		if (footerView == null) {
			footerView = LayoutInflater.from(mActivity).inflate(R.layout.footer_menu, listView, false);
			View poweredByImage = footerView.findViewById(R.id.ivPoweredByLorlaZo);
			poweredByImage.setOnClickListener(mActivity.mOnClickListener);
			listView.addFooterView(footerView, null, false);
		}
		listView.setAdapter(menuAdapter);
	}
	
	@NonNull
	@Override
	public String getFragmentTag() {
		return "FragmentMenu";
	}
	
	private class MenuEntry {
		final String label;
		final String url;
		final boolean openInSafari;
		final Integer iconRes;
		final boolean indented;
		
		/**
		 * Config entries carry an icon and the parsed open flag, and are never indented.
		 */
		MenuEntry(@NonNull NavMenuItem navMenuItem) {
			this.label = navMenuItem.lbl;
			this.url = navMenuItem.url;
			this.openInSafari = Util.parseBool(navMenuItem.open_in_safari);
			this.iconRes = navMenuItem.getIconRes(mActivity);
			this.indented = false;
		}
		/**
		 * Entries from the nav JSON have no icon and always open with the flag false.
		 */
		MenuEntry(String label, String url, boolean indented) {
			this.label = label;
			this.url = url;
			this.openInSafari = false;
			this.iconRes = null;
			this.indented = indented;
		}
	}
	
	private class MenuAdapter extends HeaderAdapter<MenuEntry, String> {
		@Override
		public View getHeaderView(int position, View view, ViewGroup parent, int itemPosition, @Nullable String title) {
			if (view == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.header_menu, parent, false);
			}
			
			TextView tv = view.findViewById(R.id.tvTitle);
			tv.setText(title);
			
			return view;
		}
		
		@Override
		public View getItemView(int position, View view, ViewGroup parent, int itemPosition, MenuEntry menuItem) {
			if (view == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.item_menu, parent, false);
			}
			
			ImageView iv = view.findViewById(R.id.ivIcon);
			TextView tv = view.findViewById(R.id.tvTitle);
			TextView iconOverlay = view.findViewById(R.id.tvIconOverlay);

			tv.setText(menuItem.label);
			if (menuItem.iconRes == null) {
				iv.setVisibility(View.GONE);
				iconOverlay.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(menuItem.iconRes);
				if (menuItem.iconRes == R.drawable.donate) {
					iconOverlay.setVisibility(View.VISIBLE);
					iconOverlay.setText(mActivity.data.site.currency_symbol);
				}
			}

			tv.setText(menuItem.label);
			if (menuItem.iconRes != null) {
				iconOverlay.setVisibility(menuItem.iconRes == R.drawable.donate ? View.VISIBLE : View.GONE);
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(menuItem.iconRes);
			}
			
			// Rows get 16dp padding; child rows get 64dp on the left to show nesting.
			int paddingDp = 16;
			int paddingPx = Util.convertDpToPixel(paddingDp, mActivity);
			int indentedPaddingDp = 64;
			int indentedPaddingPx = Util.convertDpToPixel(indentedPaddingDp, mActivity);
			if (menuItem.indented) {
				tv.setTypeface(null, Typeface.NORMAL);
				view.setPadding(indentedPaddingPx, paddingPx, paddingPx, paddingPx);
			} else {
				tv.setTypeface(null, Typeface.BOLD);
				view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			}
			
			// Alternate row colours
			int bgColor;
			// Even itemPosition values get gray1_dark and odd ones gray2_light, e.g. 0 dark, 1
			// light, 2 dark.
			if (itemPosition % 2 == 0) {
				bgColor = R.color.gray1_dark;
			} else {
				bgColor = R.color.gray2_light;
			}
			
			view.setBackgroundColor(ContextCompat.getColor(mActivity, bgColor));
			
			return view;
		}
	}
}
