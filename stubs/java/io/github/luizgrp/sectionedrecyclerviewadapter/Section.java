// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter (no registry serves it): only the
// members the app calls, built as a working sectioned RecyclerView adapter.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One group of rows in a SectionedRecyclerViewAdapter: an optional header followed by
 * getContentItemsTotal() items.
 */
public abstract class Section {
    final SectionParameters mParameters;

    public Section(SectionParameters sectionParameters) {
        mParameters = sectionParameters;
    }

    public final boolean hasHeader() {
        return mParameters.headerResourceId != null;
    }

    /**
     * The rows this section takes in the adapter, header included.
     */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
