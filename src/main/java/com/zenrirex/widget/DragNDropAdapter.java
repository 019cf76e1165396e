/*
 * Adapter for a drag-and-drop list, adding the drag handle view id.
 */
package com.zenrirex.widget;

import android.widget.ListAdapter;

@Deprecated
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    int getDragHandleId();
}
