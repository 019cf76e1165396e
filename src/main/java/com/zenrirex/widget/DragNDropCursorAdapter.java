/*
 * A SimpleCursorAdapter that lets a drag-and-drop list reorder rows without touching the cursor,
 * through positions, a map from list slot to cursor row. Every position-based lookup goes through
 * that map. onItemUpdate moves the dragged entry while it is dragged and hides it through
 * hiddenPosition. onItemDrop applies the final move and clears the hidden slot. swapCursor
 * rebuilds an identity map for the new cursor.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 *
 * Drag N Drop SimpleCursorAdapter
 *
 */
@Deprecated
public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropAdapter {
	int dragHandleId;
	/**
	 * positions[i] is the cursor row shown at slot i. It starts as the identity and is empty when
	 * there is no cursor or it has no rows.
	 */
	private int[] positions;
	/**
	 * False only inside swapCursor, between the base swap and the rebuilt map, so getItemId then
	 * reads cursor rows directly.
	 */
	private boolean mapped;
	/**
	 * Slot whose view is drawn invisible while it is being dragged, or null when nothing is
	 * dragged.
	 */
	private Integer hiddenPosition;

	/**
	 * 6-arg constructor
	 */
	public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int dragHandleId) {
		super(context, layout, cursor, from, to, 0);
		this.dragHandleId = dragHandleId;
		initPositions();
		mapped = true;
	}

	private void initPositions() {
		Cursor c = getCursor();
		positions = new int[0];
		// moveToFirst fails on an empty cursor, which leaves the empty array.
		if (c != null && c.moveToFirst()) {
			positions = new int[c.getCount()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = i;
			}
		}
	}

	@Override
	public int getDragHandleId() {
		return dragHandleId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(positions[position], convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(positions[position]);
	}

	@Override
	public long getItemId(int position) {
        // protect against new item
        if (!mapped) {
            return super.getItemId(position);
        }		return super.getItemId(positions[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(positions[position]);
	}

	public int[] getPositions() {
		return positions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(positions[position], convertView, parent);
		// The Integer is unboxed for the comparison, which is safe because the null check runs
		// first.
		if (hiddenPosition != null && hiddenPosition == position) {
			view.setVisibility(View.INVISIBLE);
		} else { // recycled views must be made visible again
			view.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(positions[position]);
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
		hiddenPosition = position;
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
		// List positions count header views, while positions does not. With one header, list
		// position 3 is slot 2.
		int start = startPosition - parent.getHeaderViewsCount();
		int end = endPosition - parent.getHeaderViewsCount();
		int mappedPosition = positions[start];
		// Example: positions [0,1,2,3], moving slot 1 to 3, saves row 1, shifts 2 and 3 down, and
		// gives [0,2,3,1].
		if (start < end) {
			for (int i = start; i < end; i++) {
				positions[i] = positions[i + 1];
			}
		} else if (end < start) {
			for (int i = start; i > end; i--) {
				positions[i] = positions[i - 1];
			}
		}
		positions[end] = mappedPosition;
		hiddenPosition = null;
	}

	@Override
	public void onItemUpdate(DragNDropListView parent, View view, int startPosition, int currentPosition, long id) {
		int start = startPosition - parent.getHeaderViewsCount();
		int end = currentPosition - parent.getHeaderViewsCount();
		int mappedPosition = positions[start];
		if (start < end) {
			for (int i = start; i < end; i++) {
				positions[i] = positions[i + 1];
			}
		} else if (end < start) {
			for (int i = start; i > end; i--) {
				positions[i] = positions[i - 1];
			}
		}
		positions[end] = mappedPosition;
		// The entry stays hidden at its new slot until onItemDrop clears the hidden slot.
		hiddenPosition = end;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		mapped = false;
		Cursor oldCursor = super.swapCursor(cursor);
		// The old map is discarded and then rebuilt as an identity over the new cursor's rows, so
		// any earlier reordering is lost.
		positions = null;
		initPositions();
		mapped = true;
		return oldCursor;
	}
}
