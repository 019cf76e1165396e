/*
 * Tests library widgets and preferences built from attribute sets made with
 * Robolectric.buildAttributeSet. It also checks Yomi's daf on two consecutive days and the
 * drag-and-drop adapters' order and ids. JUnit creates a new instance per test, so each test gets
 * its own plain Activity from the field initializer.
 */
package com.zenrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorlazo.app.R;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.jewishutil.Yomi;
import com.zenrirex.preference.NumberPickerDialogPreference;
import com.zenrirex.widget.AutoShrinkTextView;
import com.zenrirex.widget.BoundedLinearLayout;
import com.zenrirex.widget.DragNDropArrayAdapter;
import com.zenrirex.widget.DragNDropCursorAdapter;
import com.zenrirex.widget.DragNDropListView;
import com.zenrirex.widget.ToggleCard;
import com.zenrirex.widget.ToggleCardGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Job 15: the rules of the library's widgets and preferences, built from their XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	/**
	 * An empty fragment that gives the number picker preference a PreferenceManager and a screen
	 * to join.
	 */
	public static class Prefs extends PreferenceFragment {
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * isChecked sets the starting state; onColor is red and offColor green. The id is what the
	 * group reports as checked.
	 */
	private ToggleCard card(int id, boolean checked) {
		ToggleCard card = new ToggleCard(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.isChecked, Boolean.toString(checked))
			.addAttribute(R.attr.onColor, "#ff0000").addAttribute(R.attr.offColor, "#00ff00").build());
		card.setId(id);
		card.addView(new TextView(activity));
		return card;
	}

	@Test
	public void toggleCardGroupKeepsOneSelected() {
		ToggleCardGroup group = new ToggleCardGroup(activity, Robolectric.buildAttributeSet().build());
		List<Integer> changes = new ArrayList<>();
		group.setOnCheckedChangeListener((g, id) -> changes.add(id));
		group.addView(card(1, false));
		// Adding an already checked card makes it the group's selection and fires the listener
		// with 2.
		group.addView(card(2, true));
		group.addView(card(3, false));
		assertEquals(2, group.getCheckedId());

		group.findViewById(3).performClick();
		assertEquals(3, group.getCheckedId());
		assertFalse(((ToggleCard) group.findViewById(2)).isChecked());
		// The checked card takes onColor, 0xffff0000.
		assertEquals(0xffff0000, ((ToggleCard) group.findViewById(3)).getCardBackgroundColor().getDefaultColor());

		// Clicking the selected card keeps it selected, unless a blank selection is allowed.
		group.findViewById(3).performClick();
		assertTrue(((ToggleCard) group.findViewById(3)).isChecked());
		group.setAllowReselectBlank(true);
		group.findViewById(3).performClick();
		assertEquals(View.NO_ID, group.getCheckedId());
		// The listener fires 2 on adding, 3 on the click, 3 again on clicking the selected card,
		// and -1 (View.NO_ID) once a blank selection is allowed.
		assertEquals("[2, 3, 3, -1]", changes.toString());
	}

	@Test
	public void boundedLinearLayoutCapsItsSize() {
		BoundedLinearLayout layout = new BoundedLinearLayout(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.bounded_width, "100px").addAttribute(R.attr.bounded_height, "50px").build());
		// The child asks for 300 by 300. With an exact width of 1000 and an unspecified height,
		// the bounds 100 and 50 still win.
		layout.addView(new View(activity), new LinearLayout.LayoutParams(300, 300));
		layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(100, layout.getMeasuredWidth());
		assertEquals(50, layout.getMeasuredHeight());
		// Specs below the bounds are kept, so the result is the smaller of the spec and the bound:
		// 80 and 40.
		layout.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		assertEquals(80, layout.getMeasuredWidth());
		assertEquals(40, layout.getMeasuredHeight());
	}

	@Test
	public void numberPickerPreferenceStaysWithinItsLimits() {
		Prefs prefs = new Prefs();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
		PreferenceScreen screen = prefs.getPreferenceManager().createPreferenceScreen(activity);
		prefs.setPreferenceScreen(screen);
		// The range is 5 to 10 and the default "50". On joining the screen the default is lowered
		// to 10 and stored as the string "10".
		NumberPickerDialogPreference pref = new NumberPickerDialogPreference(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.min, "5")
			.addAttribute(android.R.attr.max, "10").addAttribute(android.R.attr.key, "count").addAttribute(android.R.attr.defaultValue, "50").build());
		screen.addPreference(pref);
		assertEquals(10, pref.getValue());
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(activity).getString("count", null));
		// 2 is below the minimum and is shown as 5.
		pref.setValue(2);
		assertEquals("5", pref.getSummary().toString());

		// onClick is not public, so it is called by reflection to open the dialog.
		ReflectionHelpers.callInstanceMethod(pref, "onClick");
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		NumberPicker picker = dialog.findViewById(R.id.number_picker);
		assertEquals(5, picker.getMinValue());
		assertEquals(10, picker.getMaxValue());
		picker.setValue(8);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so whatever the click posted runs before the preference is read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8", PreferenceManager.getDefaultSharedPreferences(activity).getString("count", null));
	}

	/** Tamid runs to 33b, so the day after Tamid 33 is Middos 34. */
	@Test
	public void yomiEndsTamidAt33AndStartsMiddosAt34() {
		Yomi yomi = new Yomi();
		List<String> dafs = new ArrayList<>();
		for (int day = 23; day <= 24; day++) {
			JewishCalendar jc = new JewishCalendar();
			// Two consecutive civil days, each set on a new JewishCalendar given to the same Yomi.
			jc.setDate(new GregorianCalendar(2027, Calendar.MARCH, day));
			yomi.setJewishCalendar(jc);
			dafs.add(yomi.getTalmudBavli());
		}
		assertEquals(List.of("Tamid 33", "Middos 34"), dafs);
	}

	/** After a drop, each shown row is the adapter's item at that position. */
	@Test
	public void dragNDropArrayAdapterShowsTheDroppedOrder() {
		DragNDropArrayAdapter<String> adapter = new DragNDropArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
			Arrays.asList("Lakeview", "Skokie", "Teaneck", "Monsey"), 0);
		DragNDropListView list = new DragNDropListView(activity);
		// Moves position 0 to 2, giving Skokie, Teaneck, Lakeview, Monsey; each row view must then
		// show that order.
		adapter.onItemDrop(list, null, 0, 2, 0);
		for (int i = 0; i < adapter.getCount(); i++)
			assertEquals(adapter.getItem(i), ((TextView) adapter.getView(i, null, list)).getText().toString());
		assertEquals("Lakeview", adapter.getItem(2));
	}

	/** Text too wide at the maximum size goes on shrinking below it until it fits its one line. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void autoShrinkTextViewShrinksPastItsMaximumUntilTheTextFits() {
		// getMaxTextSize starts null. A 40 px size with a 20 px maximum, laid out 120 px wide,
		// must end below 20. NATIVE graphics gives real text measurement, and StaticLayout
		// confirms the final paint fits on one line.
		AutoShrinkTextView view = new AutoShrinkTextView(activity, Robolectric.buildAttributeSet().build());
		assertNull(view.getMaxTextSize());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		view.setMaxTextSize(20f);
		view.setText("Riverside Congregation");
		view.layout(0, 0, 120, 100);
		assertTrue(view.getTextSize() < 20);
		assertEquals(1, new StaticLayout("Riverside Congregation", view.getPaint(), 120, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getLineCount());
	}

	/**
	 * The cursor adapter's ids follow the shown order from the constructor's cursor on; a longer
	 * list given to the array adapter's swapItems reaches its observers without a crash.
	 */
	@Test
	public void dragNDropAdaptersKeepIdsWithTheShownRows() {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
		cursor.addRow(new Object[] {11, "Lakeview"});
		cursor.addRow(new Object[] {12, "Skokie"});
		cursor.addRow(new Object[] {13, "Teaneck"});
		DragNDropCursorAdapter places = new DragNDropCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
			new String[] {"name"}, new int[] {android.R.id.text1}, 0);
		DragNDropListView list = new DragNDropListView(activity);
		// Moves position 2, id 13, to the top, so row 0 reports id 13 and shows Teaneck.
		places.onItemDrop(list, null, 2, 0, 13);
		assertEquals(13, places.getItemId(0));
		assertEquals("Teaneck", ((TextView) places.getView(0, null, list)).getText().toString());

		DragNDropArrayAdapter<String> names = new DragNDropArrayAdapter<>(activity, android.R.layout.simple_list_item_1, 0);
		// The first swap happens before the observer exists, so only the second swap is recorded.
		names.swapItems(Arrays.asList("Lakeview"));
		List<Long> lastIds = new ArrayList<>();
		names.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The list can be empty during a swap, and getCount() - 1 would then be -1, so
				// empty notifications are skipped.
				if (!names.isEmpty())
					lastIds.add(names.getItemId(names.getCount() - 1));
			}
		});
		names.swapItems(Arrays.asList("Lakeview", "Skokie", "Teaneck"));
		// Three notifications during the swap, with last-row ids 0, 1 and 2: ids track positions
		// as the list grows.
		assertEquals(List.of(0L, 1L, 2L), lastIds);
	}
}
