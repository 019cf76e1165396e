/*
 * Drag state is held in fields set by startDrag, which runs on ACTION_DOWN in
 * onInterceptTouchEvent. Once a drag is on, onTouchEvent takes every event: it moves the snapshot
 * with the finger and reports a step each time the row under the finger changes. Up or cancel then
 * ends the drag with a drop. dispatchDraw paints the snapshot over the children. dragPosition
 * always holds the row's slot after the last reported step, so each step starts where the one
 * before ended.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging them by their handle, the child view with
 * the adapter's getDragHandleId. While dragging, an image of the row follows the finger. Each
 * step is reported to the adapter first and then to the OnItemDragNDropListener, so the listener
 * sees the adapter with the step applied. Positions are ListView positions, header views
 * included.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        /**
         * A drag starts at position.
         */
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        /**
         * The dragged row moved from startPosition, where it was until now, to currentPosition.
         */
        void onItemUpdate(DragNDropListView parent, View view, int startPosition, int currentPosition, long id);

        /**
         * The row was dropped at endPosition. Every step before has already been reported through
         * onItemUpdate, so startPosition is the row's slot after the last of them, and the two
         * differ only when the last step happened on release.
         */
        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter adapter;
    private OnItemDragNDropListener listener;

    /**
     * True from a successful startDrag until stopDrag; it gates onTouchEvent and dispatchDraw.
     */
    private boolean dragging;
    /**
     * The dragged row's current slot as a ListView position, header views included.
     */
    private int dragPosition;
    private long dragId;
    /**
     * The row as it was at drag start; it is passed to every callback, and its height sets the
     * scroll step.
     */
    private View dragView;
    /**
     * A snapshot of the row, drawn by dispatchDraw and recycled in stopDrag.
     */
    private Bitmap dragImage;
    private int dragImageLeft;
    private int dragImageTop;
    // Distance from the top of the dragged row to the finger when the drag started
    private int touchOffset;
    private final Paint dragPaint = new Paint();
    private final Rect handleRect = new Rect();

    public DragNDropListView(Context context) {
        super(context);
        // 180 out of 255 draws the floating row about 70% opaque.
        dragPaint.setAlpha(180);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(180);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener l) {
        listener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true at DOWN sends the rest of the gesture to onTouchEvent, so the list
        // neither scrolls nor clicks while a row is dragged.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag, the list handles touches as usual.
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Keeps the finger at the same spot in the image as where the drag started.
                dragImageTop = y - touchOffset;
                moveTo(y);
                // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
                int edge = getHeight() / 6;
                if (y < edge) {
                    smoothScrollBy(-dragView.getHeight() / 3, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(dragView.getHeight() / 3, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // dragPosition is the slot after the last update, which is where the row sits now.
                int start = dragPosition;
                // A cancelled gesture drops the row where it is.
                int end = ev.getActionMasked() == MotionEvent.ACTION_UP ? positionAt(y) : dragPosition;
                dragPosition = end;
                // Cleared before the callbacks, so they run with no drag in progress and no image
                // drawn.
                stopDrag();
                adapter.onItemDrop(this, dragView, start, end, dragId);
                if (listener != null) {
                    listener.onItemDrop(this, dragView, start, end, dragId);
                }
                // Rebinds the rows so they show the new order and the formerly hidden row.
                invalidateViews();
                break;
        }
        return true;
    }

    /**
     * Starts a drag when (x, y) is on the handle of an adapter row.
     */
    private boolean startDrag(int x, int y) {
        // With no adapter, or a drag already running, a new DOWN starts nothing.
        if (adapter == null || dragging) {
            return false;
        }
        int position = pointToPosition(x, y);
        int first = getHeaderViewsCount();
        // Only adapter rows can be dragged; header and footer rows fall outside this range.
        if (position < first || position >= first + adapter.getCount()) {
            return false;
        }
        // Children are indexed from the first visible position; getChildAt gives null for a row
        // that is not on screen.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(adapter.getDragHandleId());
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        handle.getDrawingRect(handleRect);
        // The handle's rect is moved into list coordinates so it can be compared with the touch
        // point.
        offsetDescendantRectToMyCoords(handle, handleRect);
        // A zero-sized row is rejected, since Bitmap.createBitmap refuses a zero width or height.
        if (!handleRect.contains(x, y) || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }

        // The snapshot is taken before onItemDrag hides the row, so the image still shows its
        // content.
        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragImageLeft = row.getLeft();
        dragImageTop = row.getTop();
        touchOffset = y - row.getTop();
        dragging = true;
        dragPosition = position;
        dragId = getItemIdAtPosition(position);
        dragView = row;
        // Asks parent views not to take the gesture over while the drag lasts.
        requestDisallowInterceptTouchEvent(true);

        adapter.onItemDrag(this, row, position, dragId);
        if (listener != null) {
            listener.onItemDrag(this, row, position, dragId);
        }
        // Rebinds so the adapter's hidden row is drawn invisible.
        invalidateViews();
        return true;
    }

    /**
     * The adapter row under y, by the rows' bounds alone, since the dragged row's slot is hidden.
     * A gap between rows counts as the row below it; above or below all rows gives the first or
     * last adapter row.
     */
    private int positionAt(int y) {
        int first = getHeaderViewsCount();
        int last = first + adapter.getCount() - 1;
        int count = getChildCount();
        // Default when y is below every child: the last visible row.
        int position = getFirstVisiblePosition() + count - 1;
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                // With the first visible position at 5 and child bottoms at 100, 200 and 300, y
                // 150 gives 6 and y 350 gives 7; the result is then clamped to the adapter rows.
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        return Math.max(first, Math.min(last, position));
    }

    private void moveTo(int y) {
        int position = positionAt(y);
        // No callback fires while the finger stays in the same row.
        if (position == dragPosition) {
            return;
        }
        int start = dragPosition;
        dragPosition = position;
        adapter.onItemUpdate(this, dragView, start, position, dragId);
        if (listener != null) {
            listener.onItemUpdate(this, dragView, start, position, dragId);
        }
        invalidateViews();
    }

    private void stopDrag() {
        dragging = false;
        requestDisallowInterceptTouchEvent(false);
        // Recycling frees the pixels at once. dragView is kept because the drop callbacks that run
        // after this still receive it.
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the snapshot floats on top of them.
        super.dispatchDraw(canvas);
        if (dragging && dragImage != null) {
            canvas.drawBitmap(dragImage, dragImageLeft, dragImageTop, dragPaint);
        }
    }
}
