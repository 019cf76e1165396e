/*
 * Tests HeaderAdapter through a subclass whose rows are TextViews labelled with the row kind,
 * itemPosition and value, so each getView result can be checked as a string. A single list of
 * three items with a header among them is then checked for change notifications, count, lookup,
 * view types, enabled state and rendered text.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderAdapterTest {

    /** Shows each row as "item|header itemPosition value". */
    private static class TestAdapter extends HeaderAdapter<String, String> {
        private TextView row(View convertView, ViewGroup parent, String text) {
            // The cast is sound only because both row kinds are TextViews; with no convertView a
            // new TextView is made from the parent's context.
            TextView tv = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            tv.setText(text);
            return tv;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int itemPosition, String item) {
            return row(convertView, parent, "item " + itemPosition + " " + item);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent, int itemPosition, String header) {
            return row(convertView, parent, "header " + itemPosition + " " + header);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Items and headers share one order; itemPosition counts items only; headers are disabled. */
    @Test
    public void mixesItemsAndHeadersInOrder() {
        TestAdapter adapter = new TestAdapter();
        // A one-element array, because the anonymous observer may capture only effectively final
        // locals yet has to count.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.add("a");
        adapter.add("b");
        adapter.addHeader("MORE PAGES");
        adapter.add("c");
        // Each add and addHeader notifies once: three items and one header give four onChanged
        // calls.
        assertEquals(4, changes[0]);

        assertEquals(4, adapter.getCount());
        assertEquals("b", adapter.getItem(1));
        assertEquals("MORE PAGES", adapter.getItem(2));
        assertEquals("c", adapter.getItem(3));

        // Two view types keep item rows and header rows from being recycled into each other:
        // positions 0 and 3 share a type, the header at 2 does not.
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(3));
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));

        // Once a header is present, not every row is enabled, and isEnabled is false only at the
        // header's position.
        assertFalse(adapter.areAllItemsEnabled());
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));

        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals("item 0 a", text(adapter.getView(0, null, parent)));
        assertEquals("item 1 b", text(adapter.getView(1, null, parent)));
        assertEquals("header 2 MORE PAGES", text(adapter.getView(2, null, parent)));
        // c is at list position 3 but is item 2 because the header is not counted; the header
        // itself reports 2, the number of items before it.
        assertEquals("item 2 c", text(adapter.getView(3, null, parent)));
    }
}
