package com.privirex.bizcloud.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.List;

/**
 * Base Adapter to handle List with Sorted list
 */
public abstract class SortedListAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    // Sorted list to maintain entries
    protected SortedList<T> mSortedList;

    /**
     * Replaces the current SortedList contents with the input list
     */
    public void replaceAll(@NonNull List<T> items) {
        // Batching merges the removals and additions into one set of change notifications for the
        // RecyclerView.
        mSortedList.beginBatchedUpdates();
        // Walks backwards so that a removal does not shift indexes still to be visited.
        for (int i = mSortedList.size() - 1; i >= 0; i--) {
            final T item = mSortedList.get(i);
            // Uses equals on the input list. Kept items are passed to addAll again, and SortedList
            // matches them through its callback instead of adding duplicates.
            if (!items.contains(item)) {
                mSortedList.remove(item);
            }
        }
        mSortedList.addAll(items);
        mSortedList.endBatchedUpdates();
    }

    /**
     * Add a list of items to the SortedList.
     */
    public void addAll(List<T> items) {
        mSortedList.addAll(items);
    }

    /**
     * Add a single item to the SortedList.
     */
    public void addItem(T item) {
        mSortedList.add(item);
    }

    /**
     * Remove the item at the given position.
     */
    public void removeAtPosition(int position) {
        mSortedList.removeItemAt(position);
    }

    @Override
    public int getItemCount() {
        // Subclasses must assign mSortedList before the adapter is used.
        return mSortedList.size();
    }

}
