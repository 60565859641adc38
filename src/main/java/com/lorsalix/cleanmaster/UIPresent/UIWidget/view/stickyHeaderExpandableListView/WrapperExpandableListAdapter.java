/*
 * Forwards every ExpandableListAdapter call unchanged to one adapter fixed at construction; the
 * wrapper keeps no state of its own, so counts, views, ids and observers all come straight from
 * the wrapped adapter.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

/**
 * Wraps the adapter of a UIStickyHeaderExpandableListView and passes every call through, data-set
 * observers included, so a notify on the wrapped adapter reaches the list.
 */
public class WrapperExpandableListAdapter implements ExpandableListAdapter
{
    /**
     * Never reassigned; a null adapter makes every call throw NullPointerException.
     */
    private final ExpandableListAdapter m_adapter;

    public WrapperExpandableListAdapter(ExpandableListAdapter adapter)
    {
        m_adapter = adapter;
    }

    /**
     * Unregistering must pass the same observer object, since the wrapped adapter holds it, not
     * the wrapper.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) { m_adapter.registerDataSetObserver(observer); }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { m_adapter.unregisterDataSetObserver(observer); }

    @Override
    public int getGroupCount() { return m_adapter.getGroupCount(); }

    @Override
    public int getChildrenCount(int groupPosition) { return m_adapter.getChildrenCount(groupPosition); }

    @Override
    public Object getGroup(int groupPosition) { return m_adapter.getGroup(groupPosition); }

    @Override
    public Object getChild(int groupPosition, int childPosition) { return m_adapter.getChild(groupPosition, childPosition); }

    @Override
    public long getGroupId(int groupPosition) { return m_adapter.getGroupId(groupPosition); }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return m_adapter.getChildId(groupPosition, childPosition); }

    /**
     * hasStableIds and the ids below are passed on as they are, so the list's id-based
     * bookkeeping, such as restoring expanded groups after a change, sees the wrapped adapter's
     * ids.
     */
    @Override
    public boolean hasStableIds() { return m_adapter.hasStableIds(); }

    /**
     * convertView is handed through, so recycling of group views works as it does with the wrapped
     * adapter alone.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return m_adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return m_adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return m_adapter.isChildSelectable(groupPosition, childPosition); }

    @Override
    public boolean areAllItemsEnabled() { return m_adapter.areAllItemsEnabled(); }

    @Override
    public boolean isEmpty() { return m_adapter.isEmpty(); }

    /**
     * The list calls these when a group opens or closes; forwarding them lets the wrapped adapter
     * track expansion.
     */
    @Override
    public void onGroupExpanded(int groupPosition) { m_adapter.onGroupExpanded(groupPosition); }

    @Override
    public void onGroupCollapsed(int groupPosition) { m_adapter.onGroupCollapsed(groupPosition); }

    /**
     * Combined ids come from the wrapped adapter, so group and child ids stay in its id space and
     * do not collide.
     */
    @Override
    public long getCombinedChildId(long groupId, long childId) { return m_adapter.getCombinedChildId(groupId, childId); }

    @Override
    public long getCombinedGroupId(long groupId) { return m_adapter.getCombinedGroupId(groupId); }
}
