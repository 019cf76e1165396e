/*
 * Reorders an ArrayAdapter's rows for DragNDropListView without moving the data, through an int
 * map from display position to backing index. The position-based overrides look up each position
 * in that map, so the list shows the reordered order. The drag callbacks move one map entry per
 * step and track the row that is hidden during the drag. Contents are replaced only through
 * swapItems, which rebuilds the map as the identity.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

/**
 *
 * Drag N Drop ArrayAdapter
 *
 */
@Deprecated
public class DragNDropArrayAdapter<T> extends ArrayAdapter<T> implements DragNDropAdapter {
	/**
	 * positions maps each display position to an index in the backing list. Reordering only
	 * permutes this map; the backing list order is never changed.
	 */
	int dragHandleId;
	private int[] positions;
	/**
	 * False only inside swapItems, while the list length and the map length can differ.
	 */
	private boolean mapped;
	/**
	 * getView draws the row at this position invisible; null when no row is being dragged.
	 */
	private Integer hiddenPosition;

	public DragNDropArrayAdapter(Context context, int textViewResourceId, int dragHandleId) {
		super(context, textViewResourceId);
		this.dragHandleId = dragHandleId;
		// This constructor starts with no objects, so the count is zero and the map is empty.
		initPositions();
		mapped = true;
	}

    public DragNDropArrayAdapter(Context context, int textViewResourceId, List<T> objects, int dragHandleId) {
        super(context, textViewResourceId, objects);
        this.dragHandleId = dragHandleId;
        // The list passed to super is already held, so the map covers all of its rows.
        initPositions();
        mapped = true;
    }

	/**
	 * Builds an identity map sized to the current count. An empty list gives a zero-length array.
	 */
	private void initPositions() {
		positions = new int[0];
		if (getCount() > 0) {
			positions = new int[getCount()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = i;
			}
		}
	}

	/**
	 * Changing the list directly would leave positions at the wrong length, so contents may change
	 * only through swapItems.
	 */
	@Override
	public void add(T object) {
		throw new UnsupportedOperationException("Not implemented, use swapitems");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addAll(Collection<? extends T> c) {
		throw new UnsupportedOperationException("Not implemented, use swapitems");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addAll(T... c) {
		throw new UnsupportedOperationException("Not implemented, use swapitems");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Not implemented, use swapitems");
	}

	@Override
	public int getDragHandleId() {
		return dragHandleId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	@Override
	public T getItem(int position) {
		// position is an adapter position without header rows; it must be below positions.length
		// or the array lookup throws.
		return super.getItem(positions[position]);
	}

	@Override
	public long getItemId(int position) {
		// protect against new item
		if (!mapped) {
			// Inside swapItems the map can be shorter than the list, so the raw position is used.
			return super.getItemId(position);
		}
		return super.getItemId(positions[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(positions[position]);
	}

	/**
	 * Returns the live array rather than a copy, so later moves show through it.
	 */
	public int[] getPositions() {
		return positions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView fetches its item through the overridden getItem, so the view shows the
		// mapped item.
		View view = super.getView(position, convertView, parent);
		// hiddenPosition holds a display position, not a backing index.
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
		// Hides the picked-up row until the first update or the drop.
		hiddenPosition = position;
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
		// Header rows are subtracted so the indices address positions.
		int start = startPosition - parent.getHeaderViewsCount();
		int end = endPosition - parent.getHeaderViewsCount();
		// Saves the dragged entry before the shift overwrites its slot.
		int mappedPosition = positions[start];
		// Moves one entry and shifts the ones between. For example, [0,1,2,3] with 1 moved to 3
		// becomes [0,2,3,1].
		if (start < end) {
			for (int i = start; i < end; i++) {
				positions[i] = positions[i + 1];
			}
		} else if (end < start) {
			// Backwards case: [0,1,2,3] with 3 moved to 1 becomes [0,3,1,2].
			for (int i = start; i > end; i--) {
				positions[i] = positions[i - 1];
			}
		}
		// When start equals end, neither loop runs and the entry is written back to its own slot.
		positions[end] = mappedPosition;
		// After the drop, the row is visible again.
		hiddenPosition = null;
	}

	@Override
	public void onItemUpdate(DragNDropListView parent, View view, int startPosition, int currentPosition, long id) {
		int start = startPosition - parent.getHeaderViewsCount();
		int end = currentPosition - parent.getHeaderViewsCount();
		// Each update starts from the slot the previous one ended in, so a chain of updates adds
		// up to one move of the row.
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
		// The move is applied on every intermediate update, so the hidden slot follows the dragged
		// row to its current position.
		hiddenPosition = end;
	}

    /**
     * mapped is cleared first so that getItemId calls triggered by clear and add use raw
     * positions. Any reorder is then discarded and replaced by the identity map.
     */
    public void swapItems(Collection<? extends T> collection) {
        mapped = false;
        super.clear();
        // A null collection leaves an empty list and an empty map.
        if (collection != null) {
            for (T item : collection) {
                // super.add bypasses the override above, which always throws.
                super.add(item);
            }
        }
        // initPositions rebuilds the map from the new count.
        positions = null;
        initPositions();
        mapped = true;
    }
}
