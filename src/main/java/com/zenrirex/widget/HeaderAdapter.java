/*
 * Keeps headers and items in one list of entries with an isHeader flag, and getView hands each
 * entry to the subclass's getHeaderView or getItemView. itemCount is a running count of items,
 * stamped on each entry as it is added. The list is private and only ever appended to, so
 * positions and counts only grow.
 */
package com.zenrirex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of items broken up by section headers, kept in the order they were added.
 * Headers have their own view type and cannot be clicked. Each row is also given its
 * itemPosition, the number of items before it, which counts items only.
 */
public abstract class HeaderAdapter<I, H> extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final List<Entry<I, H>> entries = new ArrayList<>();
    /**
     * A header takes this value without raising it. After adding item A, header H and item B, A
     * has itemPosition 0 and both H and B have 1.
     */
    private int itemCount;

    private static class Entry<I, H> {
        final boolean isHeader;
        final I item;
        final H header;
        final int itemPosition;

        Entry(boolean isHeader, I item, H header, int itemPosition) {
            this.isHeader = isHeader;
            this.item = item;
            this.header = header;
            this.itemPosition = itemPosition;
        }
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent, int itemPosition, I item);

    /**
     * header is whatever addHeader was given, null included.
     */
    public abstract View getHeaderView(int position, View convertView, ViewGroup parent, int itemPosition, @Nullable H header);

    public void add(I item) {
        // The post-increment stamps the count from before this item.
        entries.add(new Entry<I, H>(false, item, null, itemCount++));
        notifyDataSetChanged();
    }

    public void addHeader(H header) {
        entries.add(new Entry<I, H>(true, null, header, itemCount));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * The item, or the header when position is a header row.
     */
    @Override
    public Object getItem(int position) {
        Entry<I, H> entry = entries.get(position);
        return entry.isHeader ? entry.header : entry.item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they are unique only within the current list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover TYPE_ITEM and TYPE_HEADER, since every view type has to be below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !entries.get(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entry<I, H> entry = entries.get(position);
        if (entry.isHeader) {
            return getHeaderView(position, convertView, parent, entry.itemPosition, entry.header);
        }
        return getItemView(position, convertView, parent, entry.itemPosition, entry.item);
    }
}
