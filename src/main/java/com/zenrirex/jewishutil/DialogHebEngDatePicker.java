/*
 * Shows a tabbed date-picking dialog whose pages, held in a view pager, are a secular picker, a
 * Hebrew picker and, when requested, a list of upcoming events for the next year. The chosen day,
 * month and year live in the dialog's fields. Every picker change and list tap goes through
 * setSelectedDate, which stores the date and pushes it into whichever pages exist, so the pages
 * stay in step. The OK button reports the stored date to the listener, and the middle button
 * reports today's date. The upcoming list is built by a background task when its page is first
 * created, and its adapter reads the shared rows and dates lists.
 */
package com.zenrirex.jewishutil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.zenrirex.rblibv2.jewishUtil.R;
import com.zenrirex.util.RBAsyncTask;
import com.zenrirex.widget.StrictScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogHebEngDatePicker extends AlertDialog {
	/**
	 * Month is zero-based as in Calendar.MONTH, since list taps store Calendar.MONTH and the list
	 * highlight compares against it.
	 */
	private int day, month, year;
	private CustomHebrewDatePicker hebrewPicker;
	private CustomDatePicker secularPicker;
	private final DatePickerDialog.OnDateSetListener dateSetListener;
	private StrictScrollViewPager viewPager;
	private TabPageIndicator tabIndicator;
	
	private ArrayList<CustomUpcomingItem> upcomingItems;
	private final boolean hasUpcomingPage, useDebugCalendar, inIsrael, inJerusalem, isAshkenazis, isHebrew;
	private ListView upcomingList;
	/**
	 * Parallel lists filled by the background task: rows[i] is the label shown for dates[i]. Both
	 * must stay the same length, because the adapter and the click handler index one by the
	 * other's position.
	 */
	public ArrayList<String> rows;
	public ArrayList<Date> dates;
	/**
	 * Shared by all dialogs; the default locale is read once, when the class loads.
	 */
	public static SimpleDateFormat luachUpcomingDateFormat = new SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault());

	public DialogHebEngDatePicker(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean hasUpcomingPage, boolean useDebugCalendar, boolean inIsrael, boolean inJerusalem, boolean isAshkenazis, boolean isHebrew, @Nullable ArrayList<CustomUpcomingItem> items) {
		super(context);
		this.dateSetListener = callBack;
		this.hasUpcomingPage = hasUpcomingPage;
		this.useDebugCalendar = useDebugCalendar;
		this.inIsrael = inIsrael;
		this.inJerusalem = inJerusalem;
		this.isAshkenazis = isAshkenazis;
		this.isHebrew = isHebrew;
		this.upcomingItems = items;
		// The view is built before the date is stored. setSelectedDate null-checks the pickers
		// because they may not exist yet, and the attach methods read the stored fields when the
		// pager creates them.
		setupDialog();
		setSelectedDate(year, monthOfYear, dayOfMonth);
	}
	
	private void bindViews(View v) {
		viewPager = v.findViewById(R.id.pager);
		tabIndicator = v.findViewById(R.id.tabPageIndicator);
	}
	
	/**
	 * Single entry point for date changes. Each picker's listener calls back here, so a change on
	 * one page is copied into the other picker, and invalidating the list adapter redraws the rows
	 * so the highlight follows the new date.
	 */
	private void setSelectedDate(int year, int month, int day) {		
		this.day = day;
		this.month = month;
		this.year = year;

		if (hebrewPicker != null) {
			hebrewPicker.updateDate(year, month, day);	
		}
		
		if (secularPicker != null) {
			secularPicker.updateDate(year, month, day);	
		}

		if (upcomingList != null && upcomingList.getAdapter() != null) {
			((UpcomingAdapter) upcomingList.getAdapter()).notifyDataSetInvalidated();
		}
	}
	
	private void setupDialog() {
		ButtonClickListener clickListener = new ButtonClickListener();
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), clickListener);
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.menu_today), clickListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), clickListener);
		
		View dialogRoot = LayoutInflater.from(getContext()).inflate(R.layout.dialog_heb_eng_date_picker, null);
		setView(dialogRoot);
		bindViews(dialogRoot);
		
		viewPager.setAdapter(new DatePagerAdapter());
		viewPager.setCurrentItem(0, false);
		// A limit of 5 is more than the three pages at most, so a created page is not destroyed,
		// and the picker and list references held in fields stay attached.
		viewPager.setOffscreenPageLimit(5);
		tabIndicator.setViewPager(viewPager);
	}
	
	/**
	 * Keeps the list in a field so setSelectedDate can refresh it. It then fills rows and dates
	 * off the UI thread and installs the adapter only in onPostExecute, after both lists are
	 * complete.
	 */
	private void loadUpcomingDates(final ListView listView) {
		this.upcomingList = listView;
		
		new RBAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				// come up with a list of upcoming holidays
				Calendar calendar = CalendarDebug.getInstance();
				JewishCalendar jwc = new JewishCalendar();
				Sedra sedra = new Sedra();
				jwc.setInIsrael(inIsrael);
				jwc.setInJerusalem(inJerusalem);
				jwc.setIsAshkenazis(isAshkenazis);
				jwc.setIsHebrew(isHebrew);
				
				rows = new ArrayList<>();
				dates = new ArrayList<>();
				
				// The calendar advances before each check, so the scan covers the 365 days
				// starting tomorrow. Within a day, custom items come first, then holidays, then
				// the weekly reading.
				for (int i = 0; i < 365; i++) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					jwc.setDate(calendar);
					
					if (upcomingItems != null) {
						for (CustomUpcomingItem item : upcomingItems) {
							// Besides exact matches, an item in month 12 or 13 also matches
							// calendar month 11, and an item in month 11 matches month 13. For
							// example, an item with month 13 and day 14 is listed on days where
							// jwc.month is 11 or 13 and jwc.day is 14.
							if (
								jwc.month == item.month ||
								(item.month == 12 && jwc.month == 11) ||
								(item.month == 13 && jwc.month == 11) ||
								(item.month == 11 && jwc.month == 13)
							) {
								if (jwc.day == item.day) {
									String desc = item.name;
									Date theDate = calendar.getTime();
									rows.add(desc);
									dates.add(theDate);
								}
							}
						}
					}
					
					List<String> holidays = jwc.getHolidays();
					if (holidays.size() > 0) {							
						for (String holiday : holidays) {
							Date theDate = calendar.getTime();
							rows.add(holiday);
							dates.add(theDate);
						}
					}				

					// Only days with dow 7 get a reading, and only when the English name is
					// non-null; the Hebrew name is used when isHebrew is set.
					if (jwc.dow == 7) {
						sedra.setJewishCalendar(jwc);
						String sedraEnglish = sedra.getSedraEnglish();
						String sedraHebrew = sedra.getSedraHebrew();
						if (sedraEnglish != null) {
							Date theDate = calendar.getTime();
							String desc = isHebrew ? sedraHebrew : sedraEnglish;
							rows.add(desc);
							dates.add(theDate);
						}
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				
				upcomingList.setAdapter(new UpcomingAdapter());
				upcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position indexes dates directly, since the adapter shows one row per
						// entry of the parallel lists.
						Date date = dates.get(position);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					}
				});
			}
		}.executeParallel((Void) null);
	}
	
	public static class CustomUpcomingItem {
		public final int month, day;
		public final String name;
		
		public CustomUpcomingItem(int month, int day, String name) {
			this.month = month;
			this.day = day;
			this.name = name;
		}
	}
	
	private class ButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (dateSetListener != null) {
						// Reports the last date stored by setSelectedDate, with a null view
						// argument.
						dateSetListener.onDateSet(null, year, month, day);
					}
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					Calendar c;
					// Today comes from CalendarDebug when the dialog was built with
					// useDebugCalendar, otherwise from Calendar.getInstance().
					if (useDebugCalendar) {
						c = CalendarDebug.getInstance();
					} else {
						c = Calendar.getInstance();
					}
					if (dateSetListener != null) {
						dateSetListener.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));	
						dismiss();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	}
	
	/**
	 * Built with no items and layout 0. getCount and getView are overridden to read rows and dates
	 * directly, so both must be filled before this adapter is set.
	 */
	private class UpcomingAdapter extends ArrayAdapter<String> {
		/**
		 * One Calendar reused for every row to split its date into day, month and year for the
		 * highlight test.
		 */
		private final Calendar calendar = Calendar.getInstance();
		private final int highlightColor, plainColor;
		
		public UpcomingAdapter() {
			super(DialogHebEngDatePicker.this.getContext(), 0);
			highlightColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
			plainColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_date_picker_upcoming, parent, false);
			}
			TextView text1 = convertView.findViewById(R.id.text1);
			TextView text2 = convertView.findViewById(R.id.text2);
			
			text1.setText(rows.get(position));
			text2.setText(luachUpcomingDateFormat.format(dates.get(position)));
			
			/*
			 * If the upcoming row is currently the selected date, highlight the background
			 */
			
			calendar.setTime(dates.get(position));
			// Highlights a row only when its day, month and year all equal the selected ones. The
			// else branch resets recycled views that were highlighted before.
			if (
				calendar.get(Calendar.DAY_OF_MONTH) == day &&
				calendar.get(Calendar.MONTH) == month &&
				calendar.get(Calendar.YEAR) == year
			) {
				convertView.setBackgroundColor(highlightColor);
			} else {
				convertView.setBackgroundColor(plainColor);
			}
			
			return convertView;
		}
	}
	
	private class DatePagerAdapter extends PagerAdapter {
		/**
		 * Initialises the picker with the stored date and routes its changes to setSelectedDate,
		 * which then updates the Hebrew picker and the list.
		 */
		private void attachSecularPicker(CustomDatePicker datePicker) {
			secularPicker = datePicker;
			secularPicker.init(year, month, day, new CustomDatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setSelectedDate(year, monthOfYear, dayOfMonth);
				}
			});
		}
		
		private void attachHebrewPicker(CustomHebrewDatePicker customHebrewDatePicker) {
			hebrewPicker = customHebrewDatePicker;
			hebrewPicker.init(year, month, day, new CustomHebrewDatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setSelectedDate(year, monthOfYear, dayOfMonth);
				}
			});
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	
		@Override
		public int getCount() {
			// The upcoming page, at position 2, exists only when hasUpcomingPage was passed.
			return hasUpcomingPage ? 3 : 2;
		}
	
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getContext().getString(R.string.secular);
				case 1:
					return getContext().getString(R.string.hebrew);
				case 2:
					return getContext().getString(R.string.upcoming);
			}
			return null;
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View page;
	
			switch (position) {
				case 0:
					page = inflater.inflate(R.layout.page_date_picker, container, false);
					// The cast requires the layout's root view to be the picker itself.
					attachSecularPicker((CustomDatePicker) page);
					break;
				case 1:
					page = inflater.inflate(R.layout.page_hebrew_date_picker, container, false);
					attachHebrewPicker((CustomHebrewDatePicker) page);
					break;
				case 2:
					page = new ListView(getContext());
					// Loading starts again each time this page is created.
					loadUpcomingDates((ListView) page);
					break;
				// Any other position falls back to a secular picker page and replaces the
				// secularPicker field.
				default:
					page = inflater.inflate(R.layout.page_date_picker, container, false);
					attachSecularPicker((CustomDatePicker) page);
			}
			
			container.addView(page);
	
			return page;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a view matches only its
			// own key.
			return view.equals(object);
		}
	}
}
