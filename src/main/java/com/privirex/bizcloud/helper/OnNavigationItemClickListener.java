/*
 * Handles taps in an expandable navigation list for one navigation item. A group tap opens that
 * item's intent, and a child tap opens the intent of the sub-item at the tapped position. Each
 * launch finishes the current activity, so the new screen replaces it. Long presses are left
 * unhandled.
 */
package com.privirex.bizcloud.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import java.util.List;

/*package*/ class OnNavigationItemClickListener
        implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The item whose group this listener serves; child clicks look up its sub-items by position.
     */
    private final NavigationItem mNavigationItem;

    private final Activity mActivity;

    public OnNavigationItemClickListener(NavigationItem navigationItem, Activity activity) {
        mNavigationItem = navigationItem;
        mActivity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // Items without an intent launch nothing, and returning false lets the list expand or
        // collapse the group as usual.
        Intent intent = mNavigationItem.getIntent();
        if (intent != null) {
            mActivity.startActivity(intent);
            // Finishing after the start removes this screen from the back stack, so back does not
            // return to it.
            mActivity.finish();
        }

        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        List<NavigationItem> navigationItems = mNavigationItem.getNavigationItems();

        // A child position past the end of the sub-item list is ignored instead of throwing.
        if (navigationItems.size() > childPosition) {
            Intent intent = navigationItems.get(childPosition).getIntent();
            if (intent != null) {
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }

        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses to the list's default handling.
        return false;
    }
}
