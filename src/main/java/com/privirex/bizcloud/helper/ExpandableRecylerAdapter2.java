/*
 * An expandable RecyclerView adapter built on two SortedLists. mSortedItems holds every row,
 * mSortedItemsVisible holds the rows currently shown, and RecyclerView only ever sees the visible
 * list. Expanding a FOLDER copies the following rows of the full list, up to the next FOLDER,
 * DIVIDER or NORMAL row, and leaves out SUBCOMMAND rows. Expanding any other row copies the
 * SUBCOMMAND rows directly after it. Expanded state lives in two position-keyed maps, which
 * shiftExpanded keeps in step with insertions and removals. HeaderViewHolder drives all of this
 * from clicks.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.List;

public abstract class ExpandableRecylerAdapter2<T extends  ExpandableRecylerAdapter2.ListItem> extends RecyclerView.Adapter<ExpandableRecylerAdapter2.ViewHolder> {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACCORDION = 1;
    private static final int ARROW_ROTATION_DURATION = 500;
    public static final int NORMAL = NavigationMenuType.NOR.getValue();
    public static final int FOLDER = NavigationMenuType.FOLDER.getValue();
    public static final int COMMAND = NavigationMenuType.COMMAND.getValue();
    public static final int DIVIDER = NavigationMenuType.DIV.getValue();
    public static final int SUBFOLDER = NavigationMenuType.SUBFOLDER.getValue();
    public static final int SUBCOMMAND = NavigationMenuType.SUBCOMMAND.getValue();


    /**
     * Neither list is created in this class, so a subclass must assign both. Every visible item
     * must also be in mSortedItems, because rows are located there with indexOf.
     */
    protected SortedList<T> mSortedItems;
    protected SortedList<T> mSortedItemsVisible;
    protected Context mContext;
    /**
     * Keys are the visible positions of expanded rows. A stored 1 means expanded and a missing key
     * means collapsed. The keys are shifted when rows are inserted or removed above them.
     */
    private final SparseIntArray expandMap = new SparseIntArray();
    /**
     * Uses the same scheme as expandMap, but for rows other than FOLDER, which expand into their
     * SUBCOMMAND rows.
     */
    private final SparseIntArray expandSubmap = new SparseIntArray();
    private int mode;

    /**
     * Ids are visible positions, so a row's id changes whenever rows above it are expanded or
     * collapsed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    protected View inflate(int resourceID, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(resourceID, parent, false);
    }

    @Override
    public int getItemCount() {
        return mSortedItemsVisible.size();
    }

    /**
     * Returns the new state: true after expanding, false after collapsing. Before this row's own
     * children are removed, collapseSubItems closes the expanded rows below it.
     */
    public boolean toggleExpandedItems(int position, boolean anim) {
        if (isExpanded(position)) {
            collapseSubItems(position);
            collapseItems(position, anim);
            return false;
        } else {
            expandItems(position, anim);
            return true;
        }
    }

    public void expandItems(int position, boolean anim) {
        int start = position;
        int viewType = mSortedItemsVisible.get(position).getItemType();
        int size = 0;
        boolean visible;
        // The scan runs over the full list, so the clicked row is found there by indexOf.
        // SortedList.add then places each copied row by the list's ordering, and the insert
        // notification assumes this puts the rows directly after position.
        int fullPosition = mSortedItems.indexOf(mSortedItemsVisible.get(position));
        for (int i = fullPosition + 1; i < mSortedItems.size(); i++) {
            int itemtype = mSortedItems.get(i).getItemType();
            if (viewType == FOLDER) {
                // For a FOLDER, the run stops at the first FOLDER, DIVIDER or NORMAL row.
                // SUBCOMMAND rows inside the run are passed over and stay hidden until their own
                // parent row is expanded.
                visible = i < mSortedItems.size() && itemtype != FOLDER && itemtype != ExpandableRecylerAdapter2.DIVIDER && itemtype != ExpandableRecylerAdapter2.NORMAL;
                if (visible) {
                    if (itemtype != ExpandableRecylerAdapter2.SUBCOMMAND) {
                        size++;
                        mSortedItemsVisible.add(mSortedItems.get(i));
                        start++;
                    }
                } else {
                    break;
                }
            } else {
                visible = i < mSortedItems.size() && itemtype == ExpandableRecylerAdapter2.SUBCOMMAND;
                if (visible) {
                    size++;
                    mSortedItemsVisible.add(mSortedItems.get(i));
                    start++;
                } else {
                    break;
                }
            }
        }
        // The notification and shift happen before this row is recorded; because the shift only
        // moves keys at position + 1 or above, this row's key is untouched. Example: expanding row
        // 2 into 3 children moves an expanded key 5 to 8.
        notifyItemRangeInserted(position + 1, size);
        shiftExpanded(position + 1, size);
        if (viewType == FOLDER) {
            expandMap.put(position, 1);
        } else {
            expandSubmap.put(position, 1);
        }

        if (anim) {
            notifyItemChanged(position);
        }

    }

    public void collapseItems(int position, boolean anim) {
        int size = 0;
        int viewType = mSortedItemsVisible.get(position).getItemType();
        boolean visible;
        int itemtype;
        // Mirrors expandItems: it walks the same run in the full list and removes one visible row
        // at position + 1 for each counted child. This relies on those children sitting directly
        // after position.
        int fullPosition = mSortedItems.indexOf(mSortedItemsVisible.get(position));
        for (int i = fullPosition + 1; i < mSortedItems.size(); i++) {
            itemtype = mSortedItems.get(i).getItemType();
            if (viewType == FOLDER) {
                visible = i < mSortedItems.size() && itemtype != ExpandableRecylerAdapter2.FOLDER && itemtype != ExpandableRecylerAdapter2.DIVIDER && itemtype != ExpandableRecylerAdapter2.NORMAL;
                if (visible) {
                    if (itemtype != ExpandableRecylerAdapter2.SUBCOMMAND) {
                        size++;
                        mSortedItemsVisible.removeItemAt(position + 1);
                    }
                } else {
                    break;
                }
            } else {
                visible = i < mSortedItems.size() && itemtype == ExpandableRecylerAdapter2.SUBCOMMAND;
                if (visible) {
                    size++;
                    mSortedItemsVisible.removeItemAt(position + 1);
                } else {
                    break;
                }
            }
        }
        notifyItemRangeRemoved(position + 1, size);
        // A negative delta drops the keys of the removed rows. Example: collapsing row 2 with 3
        // children drops keys 3 to 5 and moves key 7 to 4.
        shiftExpanded(position + 1, -size);
        if (viewType == FOLDER) {
            expandMap.delete(position);
        } else {
            expandSubmap.delete(position);
        }
        if (anim) {
            notifyItemChanged(position);
        }


    }

    public void collapseSubItems(int position) {
        int lastpostion = position;
        boolean flag = false;
        // Finds the end of this row's section, which is the next visible FOLDER row or the end of
        // the list.
        do {
            lastpostion++;
            if (lastpostion == mSortedItemsVisible.size())
                flag = true;
            else if (getItemViewType(lastpostion) == ExpandableRecylerAdapter2.FOLDER)
                flag = true;
        } while (!flag);
        // Walks backwards, because collapsing row i removes only rows after i and so cannot shift
        // rows still to be visited. The row at position itself is skipped, since the caller
        // collapses it.
        for (int i = lastpostion - 1; i >= position; i--) {
            int itemtype = getItemViewType(i);
            if (i != position && (itemtype == ExpandableRecylerAdapter2.SUBFOLDER || itemtype == ExpandableRecylerAdapter2.DIVIDER || itemtype == ExpandableRecylerAdapter2.NORMAL) && isExpanded(i)) {
                collapseItems(i, true);
            }
        }
    }

    /**
     * FOLDER rows consult expandMap and all other rows consult expandSubmap. A missing key
     * defaults to -1, meaning collapsed.
     */
    protected boolean isExpanded(int position) {
        if (mSortedItemsVisible.get(position).getItemType() != ExpandableRecylerAdapter2.FOLDER)
            return !(expandSubmap.get(position, -1) < 0);
        return !(expandMap.get(position, -1) < 0);

    }

    /**
     * Each map is rebuilt instead of edited in place, because changing keys while iterating the
     * sorted keys would reorder them. Keys below from keep their place and keys at or above from
     * move by delta. With a negative delta, keys in the removed range from to from - delta - 1 are
     * dropped.
     */
    private void shiftExpanded(int from, int delta) {
        for (SparseIntArray map : new SparseIntArray[]{expandMap, expandSubmap}) {
            SparseIntArray shifted = new SparseIntArray();
            for (int k = 0; k < map.size(); k++) {
                int key = map.keyAt(k);
                if (key < from) {
                    shifted.put(key, map.valueAt(k));
                } else if (key - from >= -delta) {
                    shifted.put(key + delta, map.valueAt(k));
                }
            }
            map.clear();
            for (int k = 0; k < shifted.size(); k++) {
                map.put(shifted.keyAt(k), shifted.valueAt(k));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mSortedItemsVisible.get(position).getItemType();
    }

    public static void openArrow(View view) {
        // Rotates to 180 degrees over 500 ms, and closeArrow goes back to 0. Both animate from the
        // current rotation, so a tap during an animation turns the arrow back from where it is.
        view.animate().setDuration(ARROW_ROTATION_DURATION).rotation(180);
    }

    public static void closeArrow(View view) {
        view.animate().setDuration(ARROW_ROTATION_DURATION).rotation(0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeaderViewHolder extends ViewHolder {
        final ImageView arrow;

        public HeaderViewHolder(View itemView, final ImageView arrow) {
            super(itemView);
            this.arrow = arrow;
            itemView.setOnClickListener(v -> handleClick());
        }

        /**
         * Toggles without the row-change notification and animates the arrow instead. After 1.5 s,
         * which outlasts the 500 ms arrow animation, notifyDataSetChanged rebinds every row
         * against the maps.
         */
        protected void handleClick() {
            if (toggleExpandedItems(getLayoutPosition(), false)) {
                openArrow(arrow);
            } else {
                closeArrow(arrow);
            }
            new Handler().postDelayed(()->{
                notifyDataSetChanged();
            },1500);
        }

        /**
         * Sets the arrow with no animation, using the same state that isExpanded reads, so
         * recycled holders point the right way.
         */
        public void bind(int position) {
            final float rotation = isExpanded(position) ? 180 : 0;
            arrow.setRotation(rotation);
        }
    }

    public static class ListItem {
        private int itemType;

        public ListItem(int itemType) {
            this.itemType = itemType;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;

        }
    }


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The updates are batched, so the SortedList callback receives one combined set of changes.
     * Removal runs from the end, so removing index i does not shift the items not yet checked.
     * Membership is tested with contains, which uses equals, and addAll lets the list's callback
     * merge items it treats as the same.
     */
    public void replaceAll(List<T> newItems) {
        mSortedItems.beginBatchedUpdates();
        for (int i = mSortedItems.size() - 1; i >= 0; i--) {
            final T item = mSortedItems.get(i);
            if (!newItems.contains(item)) {
                mSortedItems.remove(item);
            }
        }
        mSortedItems.addAll(newItems);
        mSortedItems.endBatchedUpdates();
    }
}
