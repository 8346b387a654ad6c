/*
 * Feeds an ExpandableListView from a list of group items and a map from each group item to its
 * child items. Group and child rows are bound by the same routine, so both use list_nav_menu with
 * a title and an icon. The children map is looked up by the group object on every count and child
 * request.
 */
package app.fund.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import models.NavMenuItem;
import my.com.calledor.ubizz.R;

/**
 * The drawer menu. Each group row is a LinearLayout with the item's icon and its title in
 * txtMainMenu; the children map may have no entry for a group.
 */
public class NavMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<NavMenuItem> groups;
    /**
     * Lookups rely on NavMenuItem's equals and hashCode, so the keys must be the same objects as,
     * or equal to, the entries in groups.
     */
    private HashMap<NavMenuItem, List<NavMenuItem>> children;

    public NavMenuAdapter(Context context, List<NavMenuItem> groups, HashMap<NavMenuItem, List<NavMenuItem>> children, ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        // A group with no map entry reports zero children and shows nothing when expanded.
        List<NavMenuItem> list = children.get(groups.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this has no null guard, so a group missing from the map must
        // never be asked for a child.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * False tells the list view that ids are positions and may not survive a change to the data.
     */
    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        return bindRow((NavMenuItem) getGroup(groupPosition), view, parent);
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        return bindRow((NavMenuItem) getChild(groupPosition, childPosition), view, parent);
    }

    private View bindRow(NavMenuItem item, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against the parent without attaching, so the layout params apply. A
            // recycled view is rebound in place, and both views are found again on each call.
            view = LayoutInflater.from(context).inflate(R.layout.list_nav_menu, parent, false);
        }
        ((TextView) view.findViewById(R.id.txtMainMenu)).setText(item.getTitle());
        ((ImageView) view.findViewById(R.id.imgMainMenu)).setImageResource(item.getIcon());
        return view;
    }

    /**
     * Every child row accepts clicks.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
