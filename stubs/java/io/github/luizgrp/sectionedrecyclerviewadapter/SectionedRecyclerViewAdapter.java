// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter (no registry serves it): only the
// members the app calls, built as a working sectioned RecyclerView adapter.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its sections one after another. The view type of a row is the section index times
 * VIEW_TYPE_QTY plus VIEW_TYPE_HEADER or VIEW_TYPE_ITEM_LOADED.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    private static final int VIEW_TYPE_QTY = 6;

    private final List<Section> mSections = new ArrayList<>();

    public void addSection(Section section) {
        mSections.add(section);
    }

    public void removeAllSections() {
        mSections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : mSections) count += section.getSectionItemsTotal();
        return count;
    }

    /**
     * The index of the section holding the adapter position.
     */
    private int getSectionIndex(int position) {
        int start = 0;
        for (int i = 0; i < mSections.size(); i++) {
            int end = start + mSections.get(i).getSectionItemsTotal();
            if (position < end) return i;
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The offset of the position inside its section, the header counting as 0.
     */
    private int getOffsetInSection(int position) {
        int start = 0;
        for (Section section : mSections) {
            int end = start + section.getSectionItemsTotal();
            if (position < end) return position - start;
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int index = getSectionIndex(position);
        boolean header = mSections.get(index).hasHeader() && getOffsetInSection(position) == 0;
        return index * VIEW_TYPE_QTY + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM_LOADED);
    }

    /**
     * VIEW_TYPE_HEADER or VIEW_TYPE_ITEM_LOADED for the row at the position.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    /**
     * The index of the item among its section's items (the header not counted).
     */
    public int getPositionInSection(int position) {
        int index = getSectionIndex(position);
        return getOffsetInSection(position) - (mSections.get(index).hasHeader() ? 1 : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = mSections.get(viewType / VIEW_TYPE_QTY);
        boolean header = viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext()).inflate(header
                ? section.mParameters.headerResourceId : section.mParameters.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = mSections.get(getSectionIndex(position));
        if (getSectionItemViewType(position) == VIEW_TYPE_HEADER) section.onBindHeaderViewHolder(holder);
        else section.onBindItemViewHolder(holder, getPositionInSection(position));
    }
}
