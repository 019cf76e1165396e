/*
 * Base RecyclerView view holder that lets subclasses look up child views and the Context directly
 * from the row's itemView.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RBRecyclerViewHolder extends RecyclerView.ViewHolder {

    public RBRecyclerViewHolder(@NonNull final View itemView) {
        super(itemView);
    }

    /**
     * T is inferred from the assignment, so callers need no cast.
     */
    public <T extends View> T findViewById(final int id) {
        return this.itemView.findViewById(id);
    }

    public Context getContext(){
        return this.itemView.getContext();
    }
}
