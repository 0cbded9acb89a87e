/*
 * Builds the rows of an expandable navigation menu from Item entries, picking a holder kind by the
 * view type the superclass reports for each visible position. onCreateViewHolder inflates a layout
 * for each type, and onBindViewHolder casts the recycled holder back to that kind and fills it
 * from the inherited visibleItems list at the same position. Taps on plain and command rows go to
 * the OnItemClickListener, which the constructor sets and the setter can replace. A long press on
 * a command row asks the hosting BaseActivity to add a shortcut. Folder rows extend the header
 * holder, and the SUBFOLDER and SUBCOMMAND types reuse the folder and command layouts with their
 * own background colours.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privirex.bizcloud.R;

import java.util.Comparator;

import java9.util.Comparators;

import org.jsoup.nodes.Element;

public class BaseAdapter extends ExpandableRecyclerAdapter<BaseAdapter.Item> {
    /**
     * Orders items by numeric id in ascending order; for example, ids 3, 1 and 2 sort to 1, 2, 3.
     */
    private static final Comparator<Item> INDEX_COMPARATOR = Comparators.comparing(Item::getId);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Item item);
    }

    /**
     * The click lambdas read this field when the tap happens, not when the row is bound, so a
     * listener set later through the setter also applies to rows that are already on screen.
     */
    private OnItemClickListener onItemClickListener;

    public BaseAdapter(Context context, OnItemClickListener onItemClickListener) {
        mContext = context;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * FOLDER and SUBFOLDER share the folder layout, and COMMAND and SUBCOMMAND share the command
     * layout. Any other type gets a PlainViewHolder over the folder layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View divider = new View(mContext);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);

        divider.setLayoutParams(glp);
        divider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_darker));

        if (viewType == NORMAL) {
            View view = inflate(R.layout.item_menu_plain, parent);
            return new PlainViewHolder(view);
        } else if (viewType == FOLDER) {
            return new FolderViewHolder(inflate(R.layout.item_menu_folder, parent));
        } else if (viewType == COMMAND) {
            View view = inflate(R.layout.item_menu_command, parent);
            return new CommandViewHolder(view);
        } else if (viewType == DIVIDER) {
            return new DividerViewHolder(inflate(R.layout.item_menu_divider, parent));
        } else if (viewType == SUBFOLDER) {
            return new FolderViewHolder(inflate(R.layout.item_menu_folder, parent));
        } else if (viewType == SUBCOMMAND) {
            return new CommandViewHolder(inflate(R.layout.item_menu_command, parent));

        } else {
            return new PlainViewHolder(inflate(R.layout.item_menu_folder, parent));
        }
    }

    /**
     * The type is read again for the position so the cast matches the holder kind that
     * onCreateViewHolder built for it. Passing viewType on lets the folder and command holders
     * choose between the top-level and nested background colours.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == NORMAL) {
            ((PlainViewHolder) holder).bind(position);
        } else if (viewType == FOLDER) {
            ((FolderViewHolder) holder).bind(position, viewType);
        } else if (viewType == COMMAND) {
            ((CommandViewHolder) holder).bind(position, viewType);
        } else if (viewType == BaseAdapter.DIVIDER) {
            ((DividerViewHolder) holder).bind(position);
        } else if (viewType == BaseAdapter.SUBFOLDER) {
            ((FolderViewHolder) holder).bind(position, viewType);
        } else if (viewType == BaseAdapter.SUBCOMMAND) {
            ((CommandViewHolder) holder).bind(position, viewType);
        } else {
            ((CommandViewHolder) holder).bind(position, viewType);
        }
    }

    /**
     * A menu entry with a numeric id, a title, an optional drawable resource in icon, an optional
     * parent string, a new-item flag, an optional Class in action and an optional jsoup Element.
     * The constructors differ only in which fields they fill; any field a constructor skips keeps
     * its default, such as icon -1 or action null.
     */
    public static class Item extends ListItem {
        private int id = -1;
        private String idString, title, parent;
        /**
         * -1 means no icon. FolderViewHolder checks for this value and clears the drawable instead
         * of loading a resource.
         */
        private int icon = -1;
        private boolean newItem = false;
        private Class<?> action = null;
        private Element element;

        public Item(int id, String title, int icon, NavigationMenuType navigationMenuType) {
            super(navigationMenuType.getValue());
            this.idString = String.format("%s|%s", this.parent, this.title);
            this.id = id;
            this.title = title;
            this.icon = icon;
            // setIdStr runs last so idString is built from the parent and title assigned above,
            // not from the unset fields used in the first assignment.
            setIdStr();
        }

        /**
         * Sets no parent and no action, so a command row built from this item shows grey text and
         * its long press does nothing.
         */
        public Item(int id, String title, int icon, boolean newItem, Element element, NavigationMenuType navigationMenuType) {
            super(navigationMenuType.getValue());
            this.idString = String.format("%s|%s", this.parent, this.title);
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.newItem = newItem;
            this.element = element;
            setIdStr();
        }

        public Item(int id, String parent, String title, int icon, NavigationMenuType navigationMenuType, Element element, Class<?> action) {
            super(navigationMenuType.getValue());
            this.idString = String.format("%s|%s", this.parent, this.title);
            this.id = id;
            this.parent = parent;
            this.title = title;
            this.icon = icon;
            this.element = element;
            this.action = action;
            setIdStr();
        }

        /**
         * Sets no icon and no action, so icon stays -1 and action stays null.
         */
        public Item(int id, String parent, String title, NavigationMenuType navigationMenuType) {
            super(navigationMenuType.getValue());
            this.idString = String.format("%s|%s", this.parent, this.title);
            this.id = id;
            this.parent = parent;
            this.title = title;
            setIdStr();
        }

        public int getId() {
            return id;
        }

        /**
         * Joins parent and title with a bar; for example, parent Sales and title Orders give
         * Sales|Orders. A null part is written as the text null, so an item with no parent gives
         * null|Orders.
         */
        private void setIdStr() {
            this.idString = String.format("%s|%s", this.parent, this.title);
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public boolean isNewItem() {
            return newItem;
        }

        public Class<?> getAction() {
            return action;
        }

        public Element getElement() {
            return this.element;
        }
    }

    public class DividerViewHolder extends ViewHolder {

        final TextView textName;

        public DividerViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.item_menu_divider_name);
        }

        public void bind(int position) {
            // Visibility is set on both branches because a recycled holder may arrive with the
            // label hidden or shown from an earlier row. GONE also removes the label's space when
            // the title is null.
            if (visibleItems.get(position).getTitle() == null) {
                textName.setVisibility(View.GONE);
            } else {
                textName.setVisibility(View.VISIBLE);
                textName.setText(visibleItems.get(position).getTitle());

            }

        }
    }


    public class PlainViewHolder extends ViewHolder {
        final TextView textName;
        final ImageView imageIcon;

        public PlainViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.item_menu_command_name);
            imageIcon = itemView.findViewById(R.id.item_menu_command_image);
        }

        public void bind(final int position) {
            textName.setText(visibleItems.get(position).getTitle());
            imageIcon.setImageResource(visibleItems.get(position).getIcon());

            // The lambda looks up the item by the bound position at tap time, so it reports
            // whatever item the visible list holds at that position when tapped.
            itemView.setOnClickListener(view -> onItemClickListener.onItemClick(view, visibleItems.get(position)));
        }
    }

    public class FolderViewHolder extends HeaderViewHolder {

        final View viewBackground;
        final TextView textName;
        final ImageView imageIcon;
        final ImageView imageBadge;

        public FolderViewHolder(View view) {
            // The item_arrow view is handed to the header holder base along with the row.
            super(view, view.findViewById(R.id.item_arrow));
            viewBackground = view.findViewById(R.id.testing);
            textName = view.findViewById(R.id.item_menu_command_name);
            imageIcon = view.findViewById(R.id.item_menu_command_image);
            imageBadge = (ImageView) view.findViewById(R.id.item_menu_command_badge);
        }

        public void bind(final int position, int type) {
            // Runs the header base's own binding for the position before the title, icon and
            // colour are set here.
            super.bind(position);
            textName.setText(visibleItems.get(position).getTitle());
            // For an item that kept icon -1, clearing the compound drawables removes any icon left
            // on the recycled view by an earlier row.
            if (visibleItems.get(position).getIcon() != -1) {
                textName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, visibleItems.get(position).getIcon()), null, null, null);
            } else {
                textName.setCompoundDrawables(null, null, null, null);
            }

            // Folder rows never show the badge, and GONE gives it no space in the row.
            imageBadge.setVisibility(View.GONE);

            // Only the two folder variants set a colour; any other type leaves the background as
            // it was.
            if (type == NavigationMenuType.FOLDER.getValue()) {
                viewBackground.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.navigation_menu_folder));
            } else if (type == NavigationMenuType.SUBFOLDER.getValue()) {
                viewBackground.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.navigation_menu_subfolder));
            }
        }
    }

    public class CommandViewHolder extends ViewHolder {
        final TextView textName;
        final ImageView imageBadge;
        final ImageView imageFavourite;
        final View layoutParent;

        public CommandViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.item_menu_sub_group_name);
            imageBadge = itemView.findViewById(R.id.item_menu_sub_group_badge);
            imageFavourite = itemView.findViewById(R.id.item_menu_sub_group_favourite);
            layoutParent = itemView.findViewById(R.id.layout_parent);
        }

        public void bind(final int position, int type) {
            Item item = visibleItems.get(position);
            textName.setText(visibleItems.get(position).getTitle());

            // Items without an action are shown greyed out
            textName.setTextColor(item.getAction() != null ? Color.WHITE : Color.GRAY);

            // The long-press handler returns false when the item has no action, so the press is
            // not consumed; otherwise it returns the result of addShortcut. That call needs
            // mContext to be a BaseActivity, or the cast throws.
            layoutParent.setOnClickListener(v -> onItemClickListener.onItemClick(v, visibleItems.get(position)));
            // A long press adds an entry that opens a screen to the right drawer's shortcuts.
            layoutParent.setOnLongClickListener(v -> item.getAction() != null && ((BaseActivity) mContext).addShortcut(item));

            imageFavourite.setOnClickListener(editView -> {
            });

            // INVISIBLE, unlike GONE, keeps the badge's space in the layout whether or not the
            // item is new.
            imageBadge.setVisibility(item.isNewItem() ? View.VISIBLE : View.INVISIBLE);

            // COMMAND and SUBCOMMAND colour the whole row; other types keep the previous
            // background.
            if (type == NavigationMenuType.COMMAND.getValue()) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.navigation_menu_command));
            } else if (type == NavigationMenuType.SUBCOMMAND.getValue()) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.navigation_menu_subcommand));
            }
        }
    }

}
