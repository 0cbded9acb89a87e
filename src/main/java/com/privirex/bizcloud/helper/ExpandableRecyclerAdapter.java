package com.privirex.bizcloud.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Menu adapter over a flat list in display order (from ExpandableRecylerAdapter2): each FOLDER is
 * followed by its COMMAND and SUBFOLDER rows, each SUBFOLDER by its SUBCOMMAND rows. Only the rows
 * of expanded headers are in visibleItems; positions passed in are visible positions.
 */
public abstract class ExpandableRecyclerAdapter<T extends ExpandableRecyclerAdapter.ListItem> extends RecyclerView.Adapter<ExpandableRecyclerAdapter.ViewHolder> {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACCORDION = 1;
    private static final int ARROW_ROTATION_DURATION = 500;
    public static final int NORMAL = NavigationMenuType.NOR.getValue();
    public static final int FOLDER = NavigationMenuType.FOLDER.getValue();
    public static final int COMMAND = NavigationMenuType.COMMAND.getValue();
    public static final int DIVIDER = NavigationMenuType.DIV.getValue();
    public static final int SUBFOLDER = NavigationMenuType.SUBFOLDER.getValue();
    public static final int SUBCOMMAND = NavigationMenuType.SUBCOMMAND.getValue();

    protected Context mContext;
    protected List<T> allItems = new ArrayList<>();
    protected List<T> visibleItems = new ArrayList<>();
    /**
     * Expanded header rows, kept by item so that they stay expanded when rows above them move.
     */
    private final Set<T> expandedItems = new HashSet<>();
    private int mode;

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected View inflate(int resourceID, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(resourceID, parent, false);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).getItemType();
    }

    /**
     * Takes the full flattened list and shows it with every header collapsed.
     */
    public void setItems(List<T> items) {
        allItems = new ArrayList<>(items);
        expandedItems.clear();
        updateVisibleItems();
        notifyDataSetChanged();
    }

    /**
     * Returns true when the row ends up expanded. In accordion mode, expanding a folder collapses
     * the other folders. Collapsing a folder also collapses its subfolders.
     */
    public boolean toggleExpandedItems(int position, boolean anim) {
        T item = visibleItems.get(position);
        boolean expand = !expandedItems.contains(item);
        if (expand) {
            if (mode == MODE_ACCORDION && item.getItemType() == FOLDER) expandedItems.clear();
            expandedItems.add(item);
        } else {
            expandedItems.remove(item);
        }
        updateVisibleItems();
        // Drops the subfolders that are no longer shown from the expanded set.
        expandedItems.retainAll(visibleItems);
        notifyDataSetChanged();
        return expand;
    }

    /**
     * Walks the full list: top-level rows are always shown, COMMAND and SUBFOLDER rows when their
     * folder is expanded, SUBCOMMAND rows when the row that heads their run is shown and expanded.
     */
    private void updateVisibleItems() {
        List<T> visible = new ArrayList<>();
        boolean folderOpen = false;
        boolean subOpen = false;
        for (T item : allItems) {
            int type = item.getItemType();
            boolean shown;
            if (type == COMMAND || type == SUBFOLDER) {
                shown = folderOpen;
                subOpen = shown && expandedItems.contains(item);
            } else if (type == SUBCOMMAND) {
                shown = subOpen;
            } else {
                shown = true;
                folderOpen = expandedItems.contains(item);
                subOpen = folderOpen;
            }
            if (shown) visible.add(item);
        }
        visibleItems = visible;
    }

    protected boolean isExpanded(int position) {
        return expandedItems.contains(visibleItems.get(position));
    }

    /**
     * Turns to 180 degrees over 500 ms. bind() sets the same angles without animating.
     */
    public static void openArrow(View view) {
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

        protected void handleClick() {
            int position = getLayoutPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (toggleExpandedItems(position, true)) {
                openArrow(arrow);
            } else {
                closeArrow(arrow);
            }
        }

        public void bind(int position) {
            arrow.setRotation(isExpanded(position) ? 180 : 0);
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
}
