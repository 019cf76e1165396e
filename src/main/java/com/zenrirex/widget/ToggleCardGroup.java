/*
 * LinearLayout that tracks which ToggleCard child is checked and unchecks the previous card when
 * another becomes checked, like a radio group. Each ToggleCard added as a direct child gets
 * CheckedChangeListener as its widget listener, and a click routes through it to update checkedId
 * and notify the group listener. While updating is true, that listener ignores callbacks.
 * allowReselectBlank decides whether clicking the checked card leaves nothing selected or
 * re-checks it.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;

public class ToggleCardGroup extends LinearLayout {
    private class CheckedChangeListener implements ToggleCard.Listener {
        /**
         * Clicking card B while A is checked unchecks A and sets checkedId to B. Clicking the
         * checked card B unchecks it; with allowReselectBlank the group clears to NO_ID, otherwise
         * B is re-checked and the group listener hears B again.
         */
        @Override public void onCheckedChanged(final ToggleCard toggleCard, final boolean isChecked) {
            if (ToggleCardGroup.this.updating) {
                return;
            }
            ToggleCardGroup.this.updating = true;
            final int id = toggleCard.getId();
            // Only another card's check is undone; a click on the already checked card skips this.
            if ((ToggleCardGroup.this.checkedId != View.NO_ID) && (id != ToggleCardGroup.this.checkedId)) {
                ToggleCardGroup.this.setChildChecked(ToggleCardGroup.this.checkedId, false);
            }
            ToggleCardGroup.this.updating = false;
            if (isChecked) {
                ToggleCardGroup.this.setCheckedId(id);
            } else {
                if (ToggleCardGroup.this.isAllowReselectBlank()) {
                    ToggleCardGroup.this.clearCheck();
                } else {
                    ToggleCardGroup.this.setCheckedId(id);
                    ToggleCardGroup.this.setChildChecked(id, true);
                }
            }
        }
    }

    private class HierarchyChangeListener implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener externalListener;

        @Override
        public void onChildViewAdded(final View parent, final View child) {
            if ((parent == ToggleCardGroup.this) && (child instanceof ToggleCard)) {
                // Ids are required because the group finds and unchecks cards through
                // findViewById.
                if (child.getId() == View.NO_ID) {
                    throw new IllegalStateException("ToggleCardGroup requires views to have ids");
                }
                ((ToggleCard)child).setOnCheckedChangeWidgetListener(ToggleCardGroup.this.childCheckListener);
            }
            if (this.externalListener != null) {
                this.externalListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(final View parent, final View child) {
            // Detaching the listener stops a removed card from changing the group's selection.
            if ((parent == ToggleCardGroup.this) && (child instanceof ToggleCard)) {
                ((ToggleCard)child).setOnCheckedChangeWidgetListener(null);
            }
            if (this.externalListener != null) {
                this.externalListener.onChildViewRemoved(parent, child);
            }
        }
    }

    public interface Listener {
        void onCheckedChanged(ToggleCardGroup toggleCardGroup, @IdRes int id);
    }

    private ToggleCard.Listener childCheckListener;
    private boolean allowReselectBlank;

    /**
     * NO_ID means no card is checked.
     */
    private int checkedId = View.NO_ID;
    private Listener checkedChangeListener;
    private HierarchyChangeListener hierarchyListener;
    private boolean updating = false;

    /**
     * Only this constructor sets vertical orientation; the other leaves it to the attributes.
     */
    public ToggleCardGroup(final Context context) {
        super(context);
        this.setOrientation(VERTICAL);
        this.initListeners();
    }

    public ToggleCardGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initListeners();
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // A card that arrives already checked, such as one inflated with its isChecked attribute,
        // becomes the selection and the previous card is unchecked. This runs before
        // super.addView, so the new card has no widget listener yet.
        if (child instanceof ToggleCard) {
            final ToggleCard newChild = (ToggleCard)child;
            if (newChild.isChecked()) {
                this.updating = true;
                if (this.checkedId != View.NO_ID) {
                    this.setChildChecked(this.checkedId, false);
                }
                this.updating = false;
                this.setCheckedId(newChild.getId());
            }
        }
        super.addView(child, index, params);
    }

    private void initListeners() {
        this.childCheckListener = new CheckedChangeListener();
        this.hierarchyListener = new HierarchyChangeListener();
        super.setOnHierarchyChangeListener(this.hierarchyListener);
    }

    private void setChildChecked(final int id, final boolean checked) {
        // Unknown ids and views that are not ToggleCards are ignored.
        final View child = this.findViewById(id);
        if ((child != null) && (child instanceof ToggleCard)) {
            ((ToggleCard)child).setChecked(checked);
        }
    }

    /**
     * Notifies on every call, even when the id has not changed.
     */
    private void setCheckedId(@IdRes final int checkedId) {
        this.checkedId = checkedId;
        if (this.checkedChangeListener != null) {
            this.checkedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    public void check(@IdRes final int id) {
        // Checking the id already selected only re-asserts that card's state and sends no
        // notification. Any other id, NO_ID included, unchecks the old card, checks the new one
        // and notifies, so clearCheck with nothing selected still notifies with NO_ID.
        if ((id != View.NO_ID) && (id == this.checkedId)) {
            this.setChildChecked(id, true);
        } else {
            if (this.checkedId != View.NO_ID) {
                this.setChildChecked(this.checkedId, false);
            }
            if (id != View.NO_ID) {
                this.setChildChecked(id, true);
            }
            this.setCheckedId(id);
        }
    }

    public void clearCheck() {
        this.check(View.NO_ID);
    }

    @IdRes
    public int getCheckedId() {
        return this.checkedId;
    }

    public boolean isAllowReselectBlank() {
        return this.allowReselectBlank;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Re-applies the checked state recorded while children were added and repeats the
        // notification now that inflation is complete.
        if (this.checkedId != View.NO_ID) {
            this.updating = true;
            this.setChildChecked(this.checkedId, true);
            this.updating = false;
            this.setCheckedId(this.checkedId);
        }
    }

    public void setAllowReselectBlank(final boolean allow) {
        this.allowReselectBlank = allow;
    }

    public void setOnCheckedChangeListener(final Listener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(final OnHierarchyChangeListener listener) {
        this.hierarchyListener.externalListener = listener;
    }
}
