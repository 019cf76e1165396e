/*
 * Shows a day-by-day pager of zmanim (halachic times) for the currently selected location, plus a
 * header that shows and opens that location. getZmanList turns a date, a SiddurLibLocation and the
 * siddur settings into an ordered list of Zman rows, using ZmanimCalendar and a JewishCalendar.
 * Each pager page wraps that list in its own ZmanAdapter. onActivityCreated finds the views and
 * calls onLocationUpdate, which refreshes the location icon and text and then either hides the
 * pager when the location has no coordinates or rebuilds it through updatePager at the date
 * currently shown. Tapping a row opens its URL or shows its description in a dialog, and the date
 * menu item opens a Hebrew/English date picker that also lists the stored luach entries.
 */
package com.zenrirex.siddurlib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.zenrirex.app.RBActivity;
import com.zenrirex.jewishutil.CalendarDebug;
import com.zenrirex.jewishutil.DialogHebEngDatePicker;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.siddurlib.model.LuachItem;
import com.zenrirex.util.RBIntentHelper;
import com.zenrirex.util.UiUtil;
import com.zenrirex.widget.DatePagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.zmanim.ZmanimCalendar;
import net.sourceforge.zmanim.util.GeoLocation;

public class FragmentZmanim extends SiddurLibFragment {
	private ViewPager pager;
	private TitlePageIndicator titleIndicator;
	private LinearLayout locationLayout;
	private TextView locationText;
	private ImageView locationIcon;
	private CardView noResultsCard;
	private DatePagerAdapter datePagerAdapter;
	/**
	 * Date the pager is built around. It is captured from the current page before each rebuild, so
	 * a location change keeps the day the user was viewing.
	 */
	private Date currentDate;
	/**
	 * Set once a stopped or failed automatic location has triggered a helper reset while the
	 * fragment is visible. onStart clears it, so each start allows one reset before later failures
	 * only raise the disabled-location alert.
	 */
	private boolean locationResetAttempted;
	/**
	 * Read from the fragment arguments in onActivityCreated, defaulting to true when the key is
	 * absent, and passed on to FragmentLocation when the location header is tapped.
	 */
	private boolean allowAddEditLocation;

	/**
	 * One row of the zmanim list: either a time (TYPE_ZMAN) or a text-only entry (TYPE_DESC) whose
	 * theTime is null.
	 */
	public static class Zman {

		/**
		 * These values are returned directly as ListView view types, so they must stay 0 and 1 to
		 * fit a getViewTypeCount of 2.
		 */
		public static final int TYPE_ZMAN = 0;
		public static final int TYPE_DESC = 1;
		/**
		 * Used when the display is Hebrew, giving a 24-hour time such as 18:05:30; otherwise the
		 * 12-hour US format gives 6:05:30 PM.
		 */
		private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat(
				"H:mm:ss", new Locale("he"));
		private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat(
				"h:mm:ss a", Locale.US);

		public int _id;
		public String englishNameAsh;
		public String englishNameSeph;
		public String hebrewName;
		public Date theTime;
		public String description;
		public String url;
		public int type;
		/**
		 * These serve only as the defaults for the no-argument toString.
		 */
		public boolean isAsh, isHebrew;

		/**
		 * Constructor
		 * 
		 * @param isAsh
		 * @param isHebrew
		 */
		public Zman(boolean isAsh, boolean isHebrew) {
			this(isAsh, isHebrew, TYPE_ZMAN);
		}

		/**
		 * Constructor
		 * 
		 * @param isAsh
		 * @param isHebrew
		 * @param type
		 */
		public Zman(boolean isAsh, boolean isHebrew, int type) {
			this.isAsh = isAsh;
			this.isHebrew = isHebrew;
			this.type = type;
		}

		/**
		 * Get formatted time
		 * 
		 * @param hebrewDate
		 * @return string
		 */
		public String getFormattedTime(boolean hebrewDate) {
			// Description rows have no time, so they format to an empty string rather than
			// failing.
			if (theTime == null)
				return "";
			return (hebrewDate ? timeFormat24 : timeFormat12).format(theTime);
		}

		/**
		 * Get name
		 * 
		 * @param ash
		 * @param hebrew
		 * @return string
		 */
		public String getName(boolean ash, boolean hebrew) {
			// Hebrew takes precedence over the Ashkenazi/Sephardi choice, so ash only matters for
			// English names.
			if (hebrew)
				return hebrewName;
			if (ash)
				return englishNameAsh;
			return englishNameSeph;
		}

		/**
		 * Make safe copy
		 * 
		 * @return zman
		 */
		public Zman makeClone() {
			// Copies field by field. theTime refers to the same Date object as the source.
			Zman z = new Zman(isAsh, isHebrew);
			z._id = _id;
			z.englishNameAsh = englishNameAsh;
			z.englishNameSeph = englishNameSeph;
			z.hebrewName = hebrewName;
			z.theTime = theTime;
			z.description = description;
			z.url = url;
			z.type = type;
			return z;
		}

		@Override
		public String toString() {
			return toString(isAsh, isHebrew);
		}

		/**
		 * Name with formatted time
		 * 
		 * @param isAsh
		 * @param isHebrew
		 * @return name and time
		 */
		public String toString(boolean isAsh, boolean isHebrew) {
			// With no time the result ends in a trailing space.
			return getName(isAsh, isHebrew) + " "
					+ getFormattedTime(isHebrew);
		}
	}

	/**
	 * List adapter for the zmanim of one date
	 */
	private class ZmanAdapter extends BaseAdapter {
		/**
		 * Built once in the constructor for the given date; the adapter never recalculates it.
		 */
		private ArrayList<Zman> zmanim;
		private Date date;

		/**
		 * Constructor
		 * 
		 * @param date
		 */
		public ZmanAdapter(Date date) {
			this.date = date;
			this.zmanim = getZmanListForDate(date);
		}

		/**
		 * Get description view
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return the view
		 */
		private View getDescriptionView(int position, View convertView,
				ViewGroup parent, Zman item) {
			// Reuses the recycled row when the ListView supplies one. This works because
			// getItemViewType keeps description rows and time rows in separate recycle pools.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.item_list_zmanim_desc, parent, false);
			}

			TextView tv = convertView
					.findViewById(R.id.siddurlib_text1);
			// Settings are read at bind time, so rows drawn after a language or nusach change show
			// the new names even though the list was built earlier.
			tv.setText(item.getName(SiddurSettings.isAshkenazis(mActivity),
					SiddurSettings.isHebrew(mActivity)));

			return convertView;
		}

		/**
		 * Get time view
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return view
		 */
		private View getZmanView(int position, View convertView,
				ViewGroup parent, Zman item) {

			// Grab view
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.item_list_zmanim, parent, false);
			}

			// Lets get views
			TextView tv1 = convertView
					.findViewById(R.id.siddurlib_text1);
			TextView tv2 = convertView
					.findViewById(R.id.siddurlib_text2);

			// Update view
			boolean isAsh = SiddurSettings.isAshkenazis(mActivity);
			boolean isHebrew = SiddurSettings.isHebrew(mActivity);
			tv1.setText(item.getName(isAsh, isHebrew));
			tv2.setText(zmanim.get(position).getFormattedTime(isHebrew));

			return convertView;
		}

		/**
		 * Get zman at position
		 * 
		 * @param position
		 * @return the zman
		 */
		public Zman getItem(int position) {
			return zmanim.get(position);
		}

		/**
		 * Handle view presses.<br>
		 * Either open link if required or show an alert dialog with the text
		 * 
		 * @param position
		 */
		public void showItemDetails(int position) {
			Zman z = zmanim.get(position);

			// Rows with a URL, such as the dedication row built in getZmanList, open it through
			// the intent helper. All other rows show a dialog titled with the Hebrew name,
			// whatever the display language.
			if (!TextUtils.isEmpty(z.url)) {
				RBIntentHelper.launchURL(getContext(), z.url);
			} else {
				// Show alert dialog with zman info
				UiUtil.simpleAlertDialog(mActivity, z.hebrewName, z.description,
						getString(android.R.string.ok));
			}
		}

		@Override
		public int getCount() {
			return zmanim.size();
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids because the list never changes after construction.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the Zman type unchanged, which works only because the types are 0 and 1.
			return zmanim.get(position).type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Zman item = getItem(position);
			// Any type other than TYPE_DESC is drawn as a time row.
			if (item.type != Zman.TYPE_DESC)
				return getZmanView(position, convertView, parent, item);

			// We have a description
			return getDescriptionView(position, convertView, parent, item);
		}

	}

	/**
	 * Stores the add/edit flag under the same argument key that onActivityCreated reads back.
	 */
	public static FragmentZmanim newInstance(boolean allowAddEditLocation) {
		Bundle args = new Bundle();
		args.putBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION", allowAddEditLocation);
		FragmentZmanim fragment = new FragmentZmanim();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.zmanim);
	}

	/**
	 * Create the date pager adapter starting at the given date
	 * 
	 * @param date
	 */
	private void updatePager(Date date) {
		// onLocationUpdate can run before the view exists. Without a view or an activity there is
		// no pager to fill, so the method returns.
		if (mActivity == null || getView() == null)
			return;

		int currentItem = pager.getCurrentItem();

		// When an adapter already exists and no date was given, the new adapter starts from the
		// page currently shown. For example, a user who swiped to Friday stays on Friday.
		if (datePagerAdapter != null) {
			if (date == null)
				date = datePagerAdapter.getDate(currentItem);
		} else {
			// onCreateOptionsMenu inflates the date item only when datePagerAdapter is set, so the
			// menu is rebuilt here when the first adapter is created.
			mActivity.supportInvalidateOptionsMenu();
		}

		// Page title format
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy",
				Locale.getDefault());
		// A fresh adapter replaces the old one on every call, so each page's zmanim are recomputed
		// with the current location and settings.
		datePagerAdapter = new DatePagerAdapter(5, 1, sdf, pager,
				titleIndicator, date) {

			@Override
			public View instantiateViewForDate(Date date) {
				// Each page gets its own ZmanAdapter, which computes its list when the page is
				// instantiated for its date.
				View v = LayoutInflater.from(mActivity).inflate(
						R.layout.page_zmanim, pager, false);

				ListView lv = v.findViewById(R.id.siddurlib_listView1);

				final ZmanAdapter adapter = new ZmanAdapter(date);
				// The final local lets the click listener send taps to this page's adapter.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						adapter.showItemDetails(position);
					}
				});
				lv.setAdapter(adapter);

				return v;
			}
		};

		datePagerAdapter.setListener(new DatePagerAdapter.DatePagerAdapterListener() {

			@Override
			public void onGoingToDate(Date date) {}

			@Override
			public boolean showCustomDatePicker(final int year, final int month,
					final int day) {

				// What to call so we get the custom date back
				DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker picker, int y, int m, int d) {
						// Starts from the current calendar so the time of day is kept. Only the
						// year, the zero-based month and the day are replaced from the picker.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, y);
						cal.set(Calendar.MONTH, m);
						cal.set(Calendar.DAY_OF_MONTH, d);
						datePagerAdapter.goToDate(cal.getTime(), true, true);
					}
				};

				// Load all custom dates to pass to the date picker
				Class<? extends RBBaseModel> model = LuachItem.class;
				// Only luach rows whose isDeleted equals 0 are offered as custom dates.
				Cursor c = mActivity.getContentResolver().query(
						DB_TABLES_SIDDUR_LIB.luach.getUri(), null,
						"isDeleted = ?", new String[] { "0" },
						null);
				ArrayList<? extends RBBaseModel> all = RBBaseModel
						.listFromCursor(model, c);
				c.close();

				ArrayList<DialogHebEngDatePicker.CustomUpcomingItem> customDates = new ArrayList<DialogHebEngDatePicker.CustomUpcomingItem>(
						all.size());
				// Each stored item becomes a picker entry built from its Hebrew month, Hebrew day
				// and name.
				for (RBBaseModel item : all) {
					LuachItem cus = (LuachItem) item;
					customDates.add(new DialogHebEngDatePicker.CustomUpcomingItem(cus.getHebMonth(
							false).intValue(),
							cus.hebday.intValue(), cus.name));
				}

				// The picker also receives the Israel, Jerusalem, nusach and language settings.
				new DialogHebEngDatePicker(mActivity, dateSetListener, year, month, day, true, true,
						 SiddurSettings.inIsrael(mActivity),
						 SiddurSettings.inJerusalem(mActivity),
						 SiddurSettings.isAshkenazis(mActivity),
						 SiddurSettings.isHebrew(mActivity), customDates)
						.show();
				return true;
			}

		});
	}

	/**
	 * Get all zmanim for the passed in date, location and siddur settings
	 * 
	 * @param context
	 * @param date
	 * @param location
	 * @param includeAbout
	 * @return the zmanim
	 */
	public static ArrayList<Zman> getZmanList(RBActivity context, Date date,
			SiddurLibLocation location, boolean includeAbout) {
		// A missing location, missing coordinates or a null GeoLocation all produce this empty
		// list, so callers get no rows rather than an error.
		ArrayList<Zman> ret = new ArrayList<Zman>();

		// Lat/Lng check
		if (location == null || location.latitude == null || location.longitude == null)
			return ret;

		// Display settings
		boolean isAsh = SiddurSettings.isAshkenazis(context);
		boolean isHebrew = SiddurSettings.isHebrew(context);

		// Settings
		int zmanimFormula = SiddurSettings.zmanFormula(context);
		int zmanimPosek = SiddurSettings.zmanPosek(context);

		// A location without its own time zone falls back to the device zone.
		TimeZone timeZone = null;
		if (location.timeZone != null) {
			timeZone = TimeZone.getTimeZone(location.timeZone);
		} else {
			// Use device
			timeZone = TimeZone.getDefault();
		}

		// Get calendar in the location's time zone
		GeoLocation geoLocation = location.toGeoLocation();
		if (geoLocation == null)
			return ret;
		// Null or negative elevation is clamped to 0; for example, -5 becomes 0. This first
		// calendar supplies sunrise, sunset and candle lighting with that elevation.
		geoLocation.setElevation(location.elevation == null
				|| location.elevation < 0 ? 0 : location.elevation);
		ZmanimCalendar zmanim = new ZmanimCalendar(geoLocation);
		Calendar cal = CalendarDebug.getInstance(Locale.US);
		cal.setTimeZone(timeZone);
		cal.getTime(); // Force update to current timezone
		// copyDateTime reads the date in the device zone and writes the same wall-clock fields
		// into the location-zone calendar. A date on the 10th therefore stays the 10th at the
		// location, even when the two zones differ.
		copyDateTime(cal, date);
		cal.getTime(); // Force update to current timezone
		// Pinning the hour to 2 makes forDate an early-morning instant on that local day. forDate
		// anchors both the about text and the second calendar.
		cal.set(Calendar.HOUR_OF_DAY, 2);
		Date forDate = cal.getTime();
		zmanim.setCalendar(cal);

		// Read after the clamp, so it is never negative. The sunrise and sunset descriptions cast
		// it to int, so 12.9 shows as 12.
		double elevation = geoLocation.getElevation();
		Date sunrise = zmanim.getSunrise();
		Date sunset = zmanim.getSunset();

		// About description
		DecimalFormat df = new DecimalFormat("0.00");
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy",
				Locale.getDefault());
		sdf.setTimeZone(timeZone);
		// Names the location, the formatted date, the short zone name (daylight or standard as of
		// forDate), the formatted coordinates, and the elevation with two decimals, so 12.5 shows
		// as 12.50.
		String aboutDesc = String.format(
				context.getString(R.string.zmanim_about_description),
				location.name, sdf.format(forDate), cal.getTimeZone()
						.getDisplayName(timeZone.inDaylightTime(forDate), TimeZone.SHORT),
				SiddurLibUtil.formatLatLng(geoLocation.getLatitude(),
						geoLocation.getLongitude()), df.format(elevation));

		// Determine candle lighting offset based on settings and user location
		boolean isAutoOffset;
		int offset;
		// A manual location that has its own offset uses that offset. An automatic location, or
		// one without an offset, uses the settings value.
		if (!location.isAuto && location.candleLightingOffset != null) {
			offset = location.candleLightingOffset;
			isAutoOffset = false;
		} else {
			offset = SiddurSettings.getCandleLightingOffset(context);
			isAutoOffset = true;
		}
		// Zero or negative offsets become 18; a settings value of 0 yields 18, and that 18 is also
		// the value the candle lighting description reports.
		offset = offset > 0 ? offset : 18;
		zmanim.setCandleLightingOffset(offset);
		Date candleLighting = zmanim.getCandelLighting();
		
		// Get local calendar
		geoLocation = location.toGeoLocation();
		if (geoLocation == null)
			return ret;
		zmanim = new ZmanimCalendar(geoLocation);
		cal = Calendar.getInstance(timeZone, Locale.US);
		cal.setTime(forDate);
		zmanim.setCalendar(cal);

		// Lets create the zmanim
		JewishCalendar jc = SiddurSettings.newJewishCalendar(context);
		// The Jewish date decides whether the candle lighting and havdalah rows are added at all.
		jc.setDate(cal);
		boolean isCandleLighting = jc.isCandleLighting();
		boolean isHavdalah = jc.isHavdalah();
		
		// One Zman is reused as a template: each entry overwrites its fields and adds a clone.
		// Adding t itself would leave every row pointing at the last values written.
		Zman t = new Zman(isAsh, isHebrew);
		// dawn
		t._id = 1;
		t.englishNameAsh = "Alos Hashachar";
		t.englishNameSeph = "Alot Hashachar";
		t.hebrewName = "עלות השחר";
		// zmanimFormula 1 picks getAlosHashachar and any other value picks getAlos72. The same
		// flag also picks the MGA variants below.
		t.theTime = zmanimFormula == 1 ? zmanim.getAlosHashachar() : zmanim
				.getAlos72();
		t.description = context
				.getString(R.string.this_is_dawn_and_the_time_most_fasts_begin);
		ret.add(t.makeClone());
		
		// tallis
		Date earliestTallis;
		int tallisFormula = SiddurSettings.getTallisFormula(context);
		// Tallis formulas 2 to 5 pick specific calculations, and formula 5 takes its value from
		// getTallisMins. Formula 1 and any unknown value fall through to getEarliestTallis.
		switch (tallisFormula) {
		case 2:
			earliestTallis = zmanim.getEarliestTallis11Point5();
			break;
		case 3:
			earliestTallis = zmanim.getEarliestTallis11Point0();
			break;
		case 4:
			earliestTallis = zmanim.getEarliestTallis10Point0();
			break;
		case 5:
			earliestTallis = zmanim.getEarliestTallisWithMins(SiddurSettings
					.getTallisMins(context));
			break;
		default:
			earliestTallis = zmanim.getEarliestTallis();
		}
		t._id = 2;
		t.englishNameAsh = "Earliest Tallis/Tefillin";
		t.englishNameSeph = "Earliest Tallit/Tefillin";
		t.hebrewName = "זמן ציצית ותפילין";
		t.theTime = earliestTallis;
		t.description = context
				.getString(R.string.earliest_tallis_description);
		ret.add(t.makeClone());

		// Sunrise
		String sunriseDesc = String.format(
				context.getString(R.string.sunrise_desc), (int) elevation);
		t._id = 3;
		t.englishNameAsh = t.englishNameSeph = "Sunrise";
		t.hebrewName = "הנץ החמה";
		t.theTime = sunrise;
		t.description = sunriseDesc;
		ret.add(t.makeClone());

		// zman Shema and Tfila
		t._id = 4;
		// zmanimPosek decides which opinions appear: 1 shows only MGA, 2 only GRA, and any other
		// value shows both, MGA first.
		if (zmanimPosek != 2) {
			t.englishNameAsh = t.englishNameSeph = "Latest Shema MGA";
			t.hebrewName = "סוף זמן קריאת שמע מגן אברהם";
			t.theTime = zmanimFormula == 1 ? zmanim
					.getSofZmanShmaMGA16Point1Degrees() : zmanim
					.getSofZmanShmaMGA();
			t.description = context.getString(R.string.latest_shema_mga_desc);
			ret.add(t.makeClone());
			// zman Tefilla
			t.englishNameAsh = t.englishNameSeph = "Latest Tefilla MGA";
			t.hebrewName = "סוף זמן תפילה מגן אברהם";
			t.theTime = zmanimFormula == 1 ? zmanim
					.getSofZmanTfilaMGA16Point1Degrees() : zmanim
					.getSofZmanTfilaMGA();
			t.description = context.getString(R.string.latest_tefilla_mga_desc);
			ret.add(t.makeClone());
		}
		if (zmanimPosek != 1) {
			t.englishNameAsh = t.englishNameSeph = "Latest Shema GRA";
			t.hebrewName = "סוף זמן קריאת שמע";
			t.theTime = zmanim.getSofZmanShmaGRA();
			t.description = context.getString(R.string.latest_shema_gra_desc);
			ret.add(t.makeClone());
			// zman Tefilla
			t._id = 5;
			t.englishNameAsh = t.englishNameSeph = "Latest Tefilla GRA";
			t.hebrewName = "סוף זמן תפילה";
			t.theTime = zmanim.getSofZmanTfilaGRA();
			t.description = context.getString(R.string.latest_tefilla_gra_desc);
			ret.add(t.makeClone());			
		}

		// midday
		Date midday = zmanim.getChatzos();
		t._id = 6;
		t.englishNameAsh = "Chatzos";
		t.englishNameSeph = "Chatzot";
		t.hebrewName = "חצות";
		t.theTime = midday;
		t.description = context.getString(R.string.catzos_desc);
		ret.add(t.makeClone());

		// mincha - earliest mincha
		Date mg = zmanim.getMinchaGedola();
		t._id = 7;
		t.englishNameAsh = t.englishNameSeph = "Earliest Mincha";
		t.hebrewName = "מנחה גדולה";
		t.theTime = mg;
		t.description = context.getString(R.string.earliest_micha_desc);
		ret.add(t.makeClone());

		// mincha - mincha ketana
		Date mk = zmanim.getMinchaKetana();
		t._id = 8;
		t.englishNameAsh = t.englishNameSeph = "Mincha Ketana";
		t.hebrewName = "מנחה קטנה";
		t.theTime = mk;
		t.description = context.getString(R.string.mincha_ketana_desc);
		ret.add(t.makeClone());

		// mincha - plag hamincha calculations
		Date plagHamincha = zmanim.getPlagHamincha();
		t._id = 9;
		t.englishNameAsh = t.englishNameSeph = "Plag HaMincha";
		t.hebrewName = "פלג המנחה";
		t.theTime = plagHamincha;
		t.description = context.getString(R.string.plag_hamincha_desc);
		ret.add(t.makeClone());

		// Candle lighting is listed before the sunset rows and uses the offset-adjusted time from
		// the first calendar.
		if (isCandleLighting) {
			// Candle lighting
			String lightingDesc = String.format(
					context.getString(R.string.candle_lighting_desc), offset);
			// Appends a suffix saying whether the offset came from the settings or from the
			// location.
			lightingDesc += isAutoOffset ? context.getString(R.string
					.candle_lighting_auto_desc) : context.getString(R.string
					.candle_lighting_loc_desc);
			
			t._id = 14;
			t.englishNameAsh = t.englishNameSeph = "Candle Lighting";
			t.hebrewName = "הדלקת נרות";
			t.theTime = candleLighting;
			t.description = lightingDesc;
			ret.add(t.makeClone());
		}
		
		// Sunset sea lvl
		String sunsetSeaLevelDesc = context
				.getString(R.string.sunset_sealevel_desc);
		t._id = 10;
		t.englishNameAsh = t.englishNameSeph = "Sunset (sea-level)";
		t.hebrewName = "שקיעת החמה (פני הים)";
		// Comes from the second calendar, unlike the elevation-adjusted sunset listed next.
		t.theTime = zmanim.getSeaLevelSunset();
		t.description = sunsetSeaLevelDesc;
		ret.add(t.makeClone());

		// sunset
		String sunsetDesc = String.format(
				context.getString(R.string.sunset_desc), (int) elevation);
		t._id = 10;
		t.englishNameAsh = t.englishNameSeph = "Sunset";
		t.hebrewName = "שקיעת החמה";
		t.theTime = sunset;
		t.description = sunsetDesc;
		ret.add(t.makeClone());

		// havdalah
		int havdalahOffset = SiddurSettings.havdalahOffset(context);
		// Non-positive havdalah offsets fall back to 42. The offset is computed even when the
		// havdalah row is skipped.
		havdalahOffset = havdalahOffset > 0 ? havdalahOffset : 42;
		if (isHavdalah) {
			String havdalahDesc = String.format(
					context.getString(R.string.havdalah_desc), havdalahOffset);
			t._id = 14;
			t.englishNameAsh = t.englishNameSeph = "Havdalah";
			t.hebrewName = "הבדלה";
			t.theTime = zmanim.getTzaisWithOffset(havdalahOffset);
			t.description = havdalahDesc;
			ret.add(t.makeClone());
		}

		// tzais
		int tzaisFormula = SiddurSettings.tzaisFormula(context);
		Date tzaisDate;
		// Tzais formulas 1 to 8 map to the listed calculations; 0 or any other value uses
		// getTzais.
		switch (tzaisFormula) {
		case 1:
			tzaisDate = zmanim.getTzaisWithOffset(36);
			break;
		case 2:
			tzaisDate = zmanim.getTzaisWithOffset(42);
			break;
		case 3:
			tzaisDate = zmanim.getTzaisWithOffset(45);
			break;
		case 4:
			tzaisDate = zmanim.getTzaisWithOffset(50);
			break;
		case 5:
			tzaisDate = zmanim.getTzais16Point1Degrees();
			break;
		case 6:
			tzaisDate = zmanim.getTzais95();
			break;
		case 7:
			tzaisDate = zmanim.getTzais6();
			break;
		case 8:
			tzaisDate = zmanim.getTzaisWithOffset(72);
			break;
		default:
			tzaisDate = zmanim.getTzais();
		}

		t._id = 11;
		t.englishNameAsh = "Tzais";
		t.englishNameSeph = "Tzait";
		t.hebrewName = "צאת הכוכבים";
		t.theTime = tzaisDate;
		t.description = context.getString(R.string.tzais_desc);
		ret.add(t.makeClone());

		// tzais r' tam (formula 3 hides it, 2 is 16.1 degrees, otherwise 72 minutes)
		int tzaisRTamFormula = SiddurSettings.rTamFormula(context);
		// The null check applies only to formula 1. Any value other than 1, 2 and 3 uses
		// getTzais72 directly, and a null result shows as an empty time.
		if (tzaisRTamFormula != 3) {
			// Fall back to 16.1 degrees when 72 minutes can't be calculated
			if (tzaisRTamFormula == 1 && zmanim.getTzais72() == null) {
				tzaisRTamFormula = 2;
			}
			
			t._id = 12;
			t.englishNameAsh = tzaisRTamFormula == 2 ? "Tzais R' Tam 16.1"
					: "Tzais R' Tam 72";
			t.englishNameSeph = tzaisRTamFormula == 2 ? "Tzait R' Tam 16.1"
					: "Tzait R' Tam 72";
			t.hebrewName = "צאת הכוכבים - ר\"ת";
			t.theTime = tzaisRTamFormula == 2 ? zmanim.getTzaisRTaam() : zmanim.getTzais72();
			t.description = context.getString(R.string.tzais_r_tam_desc);
			ret.add(t.makeClone());
		}

		//Let see if we include about zmanim info
		if (includeAbout) {
			// About desc
			Zman ab = new Zman(
					SiddurSettings.isAshkenazis(context),
					SiddurSettings.isHebrew(context),
					Zman.TYPE_DESC);
			
			ab._id = 13;
			ab.englishNameAsh = ab.englishNameSeph = context
					.getString(R.string.about_these_times);
			ab.hebrewName = context.getString(R.string.about_these_times);
			ab.theTime = null;
			ab.description = aboutDesc;
			ret.add(ab.makeClone());
		}
		
		// Dedication
		Zman de = new Zman(
				SiddurSettings.isAshkenazis(context),
				SiddurSettings.isHebrew(context),
				Zman.TYPE_DESC);

		de._id = 14;
		de.englishNameAsh = de.englishNameSeph = context
				.getString(R.string.zmanim_dedication);
		de.hebrewName = context.getString(R.string.zmanim_dedication);
		de.theTime = null;
		de.url = "https://kosherjava.com";
		ret.add(de.makeClone());

		return ret;
	}

	/**
	 * Copy the date and time parts (month, day, year, h/m/s) from the date to the calendar
	 * 
	 * @param toCal
	 * @param fromDate
	 */
	private static void copyDateTime(Calendar toCal, Date fromDate) {
		// The temporary calendar uses the device's default zone, so the copied fields are
		// fromDate's wall-clock values in that zone.
		Calendar tmp = Calendar.getInstance();
		tmp.setTime(fromDate);

		toCal.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
		toCal.set(Calendar.DAY_OF_MONTH, tmp.get(Calendar.DAY_OF_MONTH));
		toCal.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
		toCal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
		toCal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
		toCal.set(Calendar.SECOND, tmp.get(Calendar.SECOND));
	}

	/**
	 * Get the zmanim for the date using the currently selected location
	 * 
	 * @param date
	 * @return the list
	 */
	private ArrayList<Zman> getZmanListForDate(Date date) {
		// Always includes the about row. The location is read at call time, so each page uses
		// whichever location is current when the page is built.
		SiddurLibLocation loc = getSiddurLibHelper().getCurrentLoc();
		return getZmanList(mActivity, date, loc, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setAsScreenView(true, "Zmanim");

		// Cleared so that the first updatePager after view creation builds a new adapter and
		// refreshes the menu.
		datePagerAdapter = null;

		// Init views
		locationLayout = findViewById(R.id.siddurlib_layout_clickable);
		locationText = findViewById(R.id.siddurlib_tv_location);
		locationIcon = findViewById(R.id.siddurlib_iv_icon);
		noResultsCard = findViewById(R.id.cardNoResults);

		// Set handlers
		locationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToFragment(FragmentLocation.newInstance(allowAddEditLocation,
						true));
			}
		});

		pager = findViewById(R.id.siddurlib_pager);
		titleIndicator = findViewById(R.id.siddurlib_titles);

		// Today, taken from CalendarDebug, is the starting page date until a pager adapter exists.
		currentDate = CalendarDebug.getInstance().getTime();
		
		// Lets see if we allow add/edit location option
		if (getArguments() != null
				&& getArguments()
						.containsKey("ARG_KEY_ALLOW_ADD_EDIT_LOCATION")) {
			allowAddEditLocation = getArguments().getBoolean(
					"ARG_KEY_ALLOW_ADD_EDIT_LOCATION");
		} else {
			allowAddEditLocation = true;
		}

		// Runs after all views are found, because onLocationUpdate returns early while
		// locationText is null.
		onLocationUpdate();
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		super.onCreateOptionsMenu(m, inflater);

		// The date menu item appears only once a pager adapter exists.
		if (datePagerAdapter != null)
			inflater.inflate(R.menu.menu_fragment_zmanim, m);
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_zmanim, container, false);
	}

	@Override
	public void onLocationUpdate() {
		super.onLocationUpdate();
		// Also reached before the views exist or without a helper; in both cases the method
		// returns with nothing changed.
		if (getSiddurLibHelper() == null || locationText == null)
			return;

		SiddurLibLocation loc = getSiddurLibHelper().getCurrentLoc();
		// Automatic locations show the GPS state. Any state not named in the switch leaves the
		// icon unchanged.
		if (loc.isAuto) {
			switch (getSiddurLibHelper().getLocationState()) {
			case SUCCESS:
				locationIcon.setImageResource(R.drawable.ic_action_gps_fixed);
				break;
			case SEARCHING:
				locationIcon.setImageResource(R.drawable.ic_action_gps_not_fixed);
				break;
			case STOPPED:
			case FAILED:
				locationIcon.setImageResource(R.drawable.ic_action_gps_off);
				// Acts only while the fragment is visible. The first stop or failure resets the
				// location helper, and later ones show the disabled-location alert until onStart
				// clears the flag.
				if (isVisible()) {
					if (!locationResetAttempted) {
						locationResetAttempted = true;
						getSiddurLibHelper().resetLocationHelper();
					} else {
					  getSiddurLibHelper().alertIfLocationDisabled();
					}
				}
				break;
			}
		} else {
			locationIcon.setImageResource(R.drawable.ic_action_place);
		}

		// Update text
		locationText.setText(loc.name);
		
		// Without coordinates getZmanList returns nothing, so the pager and its titles are hidden
		// and the no-results card is shown.
		if (!loc.hasLatLng()) {
			pager.setVisibility(View.GONE);
			titleIndicator.setVisibility(View.GONE);
			noResultsCard.setVisibility(View.VISIBLE);
		} else {
			noResultsCard.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
			titleIndicator.setVisibility(View.VISIBLE);
			
			// Update date
			if (datePagerAdapter != null)
				currentDate = datePagerAdapter.getDate(pager.getCurrentItem());
			updatePager(currentDate);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_date) {
			// Only the date item is handled here, and every item still goes on to super.
			if (datePagerAdapter != null)
				datePagerAdapter.showDatePicker(pager.getCurrentItem());
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	@NonNull
	public String getFragmentTag() {
		return "SiddurLib - Zmanim";
	}

	@Override
	public void onStart() {
		super.onStart();
		locationResetAttempted = false;
	}
}
