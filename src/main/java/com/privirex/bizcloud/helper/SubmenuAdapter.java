/*
 * Adapts one NavigationItem to an ExpandableListView as a single group, the item itself, whose
 * children are its sub-items. Rows are inflated from drawer layouts and indented when first
 * created. Text is white for usable items and dark gray for items with no intent and no children.
 * The group row also turns gray when none of its children has an intent.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirex.bizcloud.R;

/**
 * Always exposes exactly one group, so the groupPosition argument is not used to pick data.
 */
class SubmenuAdapter extends BaseExpandableListAdapter
{

	private final Context mContext;
	private final NavigationItem mNavigationItem;
	
	public SubmenuAdapter(Context context, NavigationItem navigationItem)
	{
		mContext = context;
		mNavigationItem = navigationItem;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
			return mNavigationItem.getNavigationItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		NavigationItem childItem = (NavigationItem) getChild(groupPosition, childPosition);
		View mLinearLayout = convertView;
		// The extra 40dp indent is added only when a view is inflated. Recycled views already
		// carry it, so reuse does not push the row further right.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLinearLayout = inflater.inflate(R.layout.drawer_submenu_item, parent, false);
			Resources r = mContext.getResources();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,r.getDisplayMetrics());
			mLinearLayout.setPadding(mLinearLayout.getPaddingLeft() + (int) px, mLinearLayout.getPaddingTop(),mLinearLayout.getPaddingRight(),mLinearLayout.getPaddingBottom());
		}
		TextView txtListChild = (TextView) mLinearLayout.findViewById(R.id.drawer_submenu_item_text);
		// Items without a target or children are shown as disabled
		if(childItem.getIntent() == null && childItem.getNavigationItems().isEmpty())
		{
			txtListChild.setTextColor(Color.DKGRAY);
		}
		else
		{
			txtListChild.setTextColor(Color.WHITE);
		}
		txtListChild.setText(childItem.getName());
		return mLinearLayout;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mNavigationItem.getNavigationItems().size();
	}
	
	/**
	 * Returns true as soon as one child has a non-null intent, and false for an item with no
	 * children.
	 */
	private boolean getChildrenActiveItem()
	{
		boolean result = false;
		for(int i=0;i<mNavigationItem.getNavigationItems().size();i++)
		{
			if(mNavigationItem.getNavigationItems().get(i).getIntent() != null)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mNavigationItem;
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		View rowView = convertView;
		if( rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.drawer_menu_item, parent, false);
			Resources r = mContext.getResources();
			// Both branches give 20dp, so the group indent is the same whether it is expanded or
			// collapsed.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(isExpanded) ? 20 : 20,r.getDisplayMetrics());
			rowView.setPadding(rowView.getPaddingLeft()+(int) px, rowView.getPaddingTop(),
					rowView.getPaddingRight(),rowView.getPaddingBottom());
			
		}
		TextView textView = (TextView) rowView.findViewById(R.id.drawer_menu_item_text);
		if(mNavigationItem.getIntent() == null && mNavigationItem.getNavigationItems().isEmpty())
		{
			textView.setTextColor(Color.DKGRAY);
		}
		textView.setText(mNavigationItem.getName());
		ImageView groupIndicator = (ImageView) rowView.findViewById(R.id.drawer_group_icon);
		// The expand/collapse icon is set only when the group has children. A childless group
		// leaves the layout's default image.
		if(getChildrenCount(groupPosition) > 0)
		{
			if(!getChildrenActiveItem())
			{
				textView.setTextColor(Color.DKGRAY);
			}
			groupIndicator.setImageResource((isExpanded) ? R.drawable.ic_action_expand  : R.drawable.ic_action_collapse );
		}
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
