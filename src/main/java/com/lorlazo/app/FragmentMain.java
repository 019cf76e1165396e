/*
 * Builds the home screen: a header chosen by the configured main layout, a three-column grid of
 * navigation tiles taken from the config's nav menu, and a footer. onActivityCreated runs a fixed
 * order: root views are bound, the header is inflated into its frame and its views bound, and a
 * theme is applied and stored in gridTheme. Only then is the grid adapter built from that theme
 * and the date texts filled. The sponsor text and the donate tile's currency overlay depend on the
 * activity's data, which loadSponsor fetches before refreshing the grid. Taps on tiles, footer
 * items and the sponsor text go to the activity's navigation and click handling.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.jewishutil.Sedra;
import com.zenrirex.util.RBDateTime;
import com.zenrirex.util.Util;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.AutoShrinkTextView;
import com.zenrirex.widget.RBRecyclerViewHolder;
import com.lorlazo.app.config.NavMenuItem;

public class FragmentMain extends AppFragment {
	private RelativeLayout rootLayout;
	private FrameLayout headerFrame;
	private RecyclerView navGrid;
	private RelativeLayout footerLayout;
	private TextView shareAltText;
	private ImageView poweredByImage;
	
	private ImageView logoImage, headerImage;
	private LinearLayout datesBackground;
	private AutoShrinkTextView englishDate, hebrewDateEng, hebrewDateHeb, parshaText, parshaHebText;
	private TextView sponsorText;
	
	private MyAdapter adapter;
	/**
	 * Set by applyNormalTheme or applyLightTheme and read once in setupGrid to choose tile
	 * layouts, so it must be set before the adapter is built.
	 */
	private GridTheme gridTheme;
	/**
	 * Set by inflateHeader; applyLightTheme reads it to decide whether the English date also takes
	 * the primary colour.
	 */
	private HeaderType headerType;
	
	public enum GridTheme {
		NORMAL,
		LIGHT,
	}
	
	public enum HeaderType {
		DEFAULT,
		LIGHT_IMAGE_HEADER,
	}
	
	private void applyNormalTheme() {
		gridTheme = GridTheme.NORMAL;
		// A null colour from the theme config leaves the date background from the header layout as
		// it is.
		Integer overrideColor = MyApplication.getConfig(mActivity).appTheme.getScColor();
		if (overrideColor != null) {
			datesBackground.setBackgroundColor(overrideColor);
		}
	}
	
	private void applyLightTheme() {
		rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_bg));
		// The light theme replaces the grid padding with the tighter dimension on all four sides.
		int navGridPad = mActivity.getResources().getDimensionPixelSize(R.dimen.gridPaddingTight);
		navGrid.setPadding(navGridPad, navGridPad, navGridPad, navGridPad);
		
		gridTheme = GridTheme.LIGHT;

		Integer overrideColor = MyApplication.getConfig(mActivity).appTheme.getColorPrimary();
		// With no primary colour configured, the footer and the date keep their layout colours,
		// but the powered-by tint below still applies.
		if (overrideColor != null) {
			footerLayout.setBackgroundColor(overrideColor);
			if (headerType == HeaderType.LIGHT_IMAGE_HEADER) {
				englishDate.setBackgroundColor(overrideColor);
			}
		}
		Drawable drawable = poweredByImage.getDrawable();
		DrawableCompat.setTint(drawable, Color.WHITE);
	}
	
	private void applyMainLayout() {
		String mainLayout = MyApplication.getConfig(mActivity).appTheme.mainLayout;
		// Only "light_imageHeader" selects the image header and the light theme; any other value,
		// "default" included, falls through to the default header and the normal theme. Each
		// branch inflates before theming, because the theme methods use header views and
		// headerType.
		switch (mainLayout) {
			case "light_imageHeader":
				inflateHeader(HeaderType.LIGHT_IMAGE_HEADER);
				applyLightTheme();
				break;
			case "default":
			default:
				inflateHeader(HeaderType.DEFAULT);
				applyNormalTheme();
		}
	}
	
	private void bindRootViews() {
		rootLayout = findViewById(R.id.layRoot);
		headerFrame = findViewById(R.id.frameHeader);
		navGrid = findViewById(R.id.navGrid);
		footerLayout = findViewById(R.id.layFooter);
		shareAltText = findViewById(R.id.tvShareAlt);
		poweredByImage = findViewById(R.id.ivPoweredByLorlaZo);
	}
	
	private void bindHeaderViews() {
		logoImage = findViewById(R.id.ivLogo);
		datesBackground = findViewById(R.id.layoutDatesBg);
		englishDate = findViewById(R.id.tvEnglishDate);
		hebrewDateEng = findViewById(R.id.tvHebrewDateEng);
		hebrewDateHeb = findViewById(R.id.tvHebrewDateHeb);
		parshaText = findViewById(R.id.tvParsha);
		parshaHebText = findViewById(R.id.tvParshaHeb);
		sponsorText = findViewById(R.id.tvSponsor);
		headerImage = findViewById(R.id.ivHeader);
	}
	
	private void inflateHeader(@NonNull HeaderType headerType) {
		this.headerType = headerType;
		int viewResId;
		Integer headerImageResId = null;
		Integer logoResId = null;
		switch (headerType) {
			case LIGHT_IMAGE_HEADER:
				viewResId = R.layout.fragment_main_light_image_header;
				headerImageResId = AppUtil.parseDrawable(mActivity, MyApplication.getConfig(mActivity).appTheme.headerImage);
				logoResId = AppUtil.parseDrawable(mActivity, MyApplication.getConfig(mActivity).appTheme.headerLogo);
				break;
			
			case DEFAULT:
			default:
				viewResId = R.layout.fragment_main_header_default;
		}

		// Attaching into headerFrame adds the header there. bindHeaderViews must follow so the
		// fields point at the new views. In the DEFAULT case both image ids stay null, so the
		// layout's own images are kept.
		LayoutInflater.from(mActivity).inflate(viewResId, headerFrame, true);
		bindHeaderViews();
		if (headerImageResId != null) {
			headerImage.setImageResource(headerImageResId);
		}
		if (logoResId != null) {
			logoImage.setImageResource(logoResId);
		}
	}
	
	private void loadSponsor() {
		// The spinner shows only when no data is held yet, but the callback always hides it.
		if (mActivity.data == null) mActivity.showLoading();
		mActivity.grabData(new Runnable() {
			@Override
			public void run() {
				mActivity.hideLoading();
				
				// Rebinding every tile lets the donate overlay show the currency symbol now that
				// data exists.
				adapter.notifyDataSetChanged();
				
				// sponsorText can be null when the inflated header bound no sponsor view.
				if (sponsorText != null) {
					String message = mActivity.data.site.app_message;
					if (!TextUtils.isEmpty(message)) {
						// Replaces each two-character sequence backslash-n in the message with the
						// system line separator, so typed text "A\nB" shows as two lines.
						message = message.replace("\\n", System.getProperty("line.separator"));
						sponsorText.setText(message);
					} else {
						// The app message takes priority; the sponsor name is used only when the
						// message is empty, and an empty sponsor clears the text.
						String sponsor = mActivity.data.site.site_sponsor;
						if (TextUtils.isEmpty(sponsor)) {
							sponsorText.setText("");
						} else {
							sponsorText.setText(String.format(mActivity.getString(R.string.sponsored_by_), sponsor));
						}
					}
				}
			}
		});
	}
	
	private void setupGrid() {
		adapter = new MyAdapter(MyApplication.getConfig(mActivity).navMenu, gridTheme);
		// Three spans per row; MySpanSizeLookup widens a lone last tile to the full row.
		GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
		layoutManager.setSpanSizeLookup(new MySpanSizeLookup());
		navGrid.setLayoutManager(layoutManager);
		navGrid.setNestedScrollingEnabled(false);
		navGrid.setHasFixedSize(true);
		layoutManager.setAutoMeasureEnabled(true);
		navGrid.setAdapter(adapter);
	}
	
	private void setupDates() {
		JewishCalendar jewishCalendar = new JewishCalendar();
		englishDate.setText(RBDateTime.IOS_FULL_DATE_NO_TIME_FORMAT.format(jewishCalendar.calendar.getTime()));
		hebrewDateEng.setText(jewishCalendar.getDateEnglish());
		hebrewDateHeb.setText(jewishCalendar.getDateHebrew());
		Sedra sedra = new Sedra();
		// The SC_IS_ASH flag is set on the calendar before Sedra receives it, so it can affect the
		// parsha texts but not the date texts already set above.
		jewishCalendar.setIsAshkenazis(MyApplication.getConfig(mActivity).appConfig.SC_IS_ASH);
		sedra.setJewishCalendar(jewishCalendar);
		parshaText.setText(sedra.getSedraEnglish());
		parshaHebText.setText(sedra.getSedraHebrew());
		
		loadSponsor();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Root views must be bound first, because applyMainLayout's theme methods use rootLayout,
		// navGrid, footerLayout and poweredByImage.
		bindRootViews();
		applyMainLayout();
		
		MainActivity.MyOnClickListener listener = mActivity.mOnClickListener;
		poweredByImage.setOnClickListener(listener);
		shareAltText.setOnClickListener(listener);

		if (sponsorText != null) {
			sponsorText.setOnClickListener(listener);
			// Cleared until loadSponsor's callback fills it.
			sponsorText.setText("");
		}
		
		setupGrid();
		// Runs after setupGrid because loadSponsor's callback calls notifyDataSetChanged on the
		// adapter.
		setupDates();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}
	
	@NonNull
	@Override
	public String getFragmentTag() {
		return "FragmentMain";
	}
	
	@Override
	public String getTitle(Context context) {
		return "Riverside Congregation";
	}

	public class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
		final private NavMenuItem[] menuItems;
		private final int fullSpanLayoutRes;
		private final int itemLayoutRes;
		
		MyAdapter(@NonNull NavMenuItem[] menuItems, @NonNull GridTheme theme) {
			this.menuItems = menuItems;
			switch (theme) {
				case LIGHT:
					itemLayoutRes = R.layout.item_grid_light;
					fullSpanLayoutRes = R.layout.item_grid_full_span_light_footer;
					break;
				
				case NORMAL:
				default:
					itemLayoutRes = R.layout.item_grid;
					fullSpanLayoutRes = R.layout.item_grid_full_span;
			}
		}
		
		@Override
		public int getItemCount() {
			return menuItems.length;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 1 marks the last item when the count leaves one tile alone in the final row.
			// Example: 7 items gives 7 % 3 = 1, so position 6 is type 1; with 6 or 8 items every
			// item is type 0.
			if (menuItems.length % 3 == 1 && position == menuItems.length - 1) {
				return 1;
			} else {
				return 0;
			}
		}
		
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			NavMenuItem item = menuItems[position];
			holder.bind(item);
		}
		
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			if (viewType == 1) {
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(fullSpanLayoutRes, parent, false);
			} else {
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(itemLayoutRes, parent, false);
			}
			
			return new MyViewHolder(itemView);
		}
	}
	
	public class MySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			// Type 0 takes one column and type 1 takes all three, so the lone last tile fills its
			// row.
			int viewType = adapter.getItemViewType(position);
			switch (viewType) {
				case 0: return 1;
				case 1: return 3;
				default:
					return -1;
			}
		}
	}
	
	public class MyViewHolder extends RBRecyclerViewHolder implements View.OnClickListener {
		private LinearLayout itemLayout;
		private ImageView itemIcon;
		private TextView overlayText;
		private TextView itemText;
		private String url;
		private boolean openInSafari;
		
		MyViewHolder(View itemView) {
			super(itemView);
			
			bindViews();
			
			// Only an AutoResizeTextView gets these settings: the label may shrink to fit but
			// never grows.
			if (itemText instanceof AutoResizeTextView) {
				((AutoResizeTextView)itemText).setAllowGrow(false);
				((AutoResizeTextView)itemText).setAllowShrink(true);
			}
			
			itemLayout.setOnClickListener(this);
		}
		
		private void bindViews() {
			itemLayout = findViewById(R.id.layoutItem);
			itemIcon = findViewById(R.id.ivItem);
			overlayText = findViewById(R.id.tvItemOverlay);
			itemText = findViewById(R.id.tvItem);
		}
		
		/**
		 * Keeps url and the parsed open flag so onClick can pass them to onNavUrl.
		 */
		void bind(@NonNull NavMenuItem item) {
			final int iconRes = item.getIconRes(itemIcon.getContext());
			itemIcon.setImageResource(iconRes);
			itemText.setText(item.lbl);
			url = item.url;
			openInSafari = Util.parseBool(item.open_in_safari);
			
			if (overlayText != null) {
				// The overlay exists only in layouts that define it; it shows for the donate icon
				// once data has loaded, and is hidden otherwise so recycled holders don't keep it.
				if (iconRes == R.drawable.donate && mActivity.data != null) {
					overlayText.setVisibility(View.VISIBLE);
					overlayText.setText(mActivity.data.site.currency_symbol);
				} else {
					overlayText.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			mActivity.onNavUrl(url, openInSafari);
		}
	}
}
