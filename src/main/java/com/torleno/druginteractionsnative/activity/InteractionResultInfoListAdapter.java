package com.torleno.druginteractionsnative.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import com.torleno.druginteractionsnative.db.InteractionResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A list adapter for interaction result info
 */
public class InteractionResultInfoListAdapter implements ExpandableListAdapter {

    /**
     * Combined ids are groupId * 10,000,000 + childId for children and groupId * 10,000,000 - 1
     * for groups. For example, severity 2 with child id 35 gives 20,000,035, and the group itself
     * gives 19,999,999. Child ids must stay below 9,999,999, or they collide with the next group's
     * id or with another group's children.
     */
    static final long COMBINED_ID_GROUP_FACTOR = 10000000;

    Context context;

    /**
     * This list is the data that was set on this adapter, which contains
     * a flat list of interactions
     */
    ArrayList<InteractionResultInfo> interactionList;

    /**
     * This map of interactions is obtained by grouping each interaction by its
     * severity rating, and using those as keys. The values will be
     * GroupState objects, which keep track of the list of interactions, and
     * whether or not the group is expanded.
     */
    Map<Long, GroupState> groupedInteractions;

    /**
     * List of all the unique group IDs we have
     */
    List<Long> groupIds;

    /**
     * List of observers
     */
    List<DataSetObserver> observers = new LinkedList<DataSetObserver>();

    /**
     * Simple structure which extends a list of interactions with an expanded flag
     */
    static class GroupState {

        ArrayList<InteractionResultInfo> interactions;
        /**
         * Stays null until the group is first expanded or collapsed. The severity view treats null
         * as collapsed.
         */
        Boolean expanded;

        public GroupState(ArrayList<InteractionResultInfo> interactions) {
            this.interactions = interactions;
        }

        public void setExpanded(Boolean expanded) { this.expanded = expanded; }
        public Boolean getExpanded() { return expanded; }
        public ArrayList<InteractionResultInfo> getInteractions() { return interactions; }
    }

    /**
     * Creates a list adapter
     * @param context context
     */
    public InteractionResultInfoListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets the list of interactions to be shown in the ExpandableListView for this data set
     * @param interactionList list of interactions
     */
    public void setInteractions(ArrayList<InteractionResultInfo> interactionList) {

        // Save the list to be returned
        this.interactionList = interactionList;

        // Group the list of interactions by their ratings
        groupedInteractions = new HashMap<>();
        // Rebuilding discards every group's expanded flag. Observers are not told here, so call
        // notifyDataSetChanged afterwards.
        groupIds = new ArrayList<>();

        // For each group, track the list of interactions, and the "expanded" flag
        for (InteractionResultInfo interactionResultInfo : interactionList) {

            // The key is cast to long so it autoboxes to Long and matches the map's keys. An
            // Integer key would never be found.
            GroupState state = groupedInteractions.get((long)interactionResultInfo.getSeverity());

            // Store a new list if one wasn't yet stored in the map
            ArrayList<InteractionResultInfo> groupingList;
            if (state == null) {
                groupingList = new ArrayList<>();
                groupedInteractions.put((long)interactionResultInfo.getSeverity(), new GroupState(groupingList));
                // Group positions follow the order in which each severity first appears in the
                // list. They are not sorted by severity.
                groupIds.add((long)interactionResultInfo.getSeverity());
            }
            else {
                groupingList = state.getInteractions();
            }

            // Just store this interaction into the group it should be put in
            groupingList.add(interactionResultInfo);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // setInteractions must have run first, and childPosition must be within the group's list.
        return groupedInteractions.get(this.getGroupId(groupPosition)).getInteractions().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return ((InteractionResultInfo)getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {

        // see if we can just resuse the given view
        InteractionResultInfoInteractionView interactionView;
        if (view != null && view instanceof InteractionResultInfoInteractionView) {
            interactionView = (InteractionResultInfoInteractionView)view;
        }
        else {
            interactionView = new InteractionResultInfoInteractionView(context);
        }

        // set the info in the view and return it
        interactionView.setInfo((InteractionResultInfo)getChild(groupPosition, childPosition));
        return interactionView;
    }

    @Override
    public int getChildrenCount(int i) {

        // This should be the list of interactions for the given group position
        ArrayList<InteractionResultInfo> list = ((GroupState)getGroup(i)).getInteractions();

        int count = 0;
        // Groups are only created when an interaction is added, so every group holds at least one
        // entry.
        if (list != null) count = list.size();
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupedInteractions.get(getGroupId(groupPosition));
    }

    @Override
    public int getGroupCount() {

        return groupIds.size();
    }

    @Override
    public long getGroupId(int i) {

        return groupIds.get(i);
    }

    @Override
    public View getGroupView(int i, boolean isExpanded, View convertView, ViewGroup parent) {

        // View is either re-used or created
        InteractionResultInfoSeverityView severityView;
        if (convertView != null && convertView instanceof InteractionResultInfoSeverityView) {
            severityView = (InteractionResultInfoSeverityView)convertView;
        } else {
            severityView = new InteractionResultInfoSeverityView(context);
        }

        // get the state
        GroupState groupState = (GroupState)getGroup(i);

        // Grab the first interaction in the group, we just want to display
        // the group name and severity of the first one in the list.
        InteractionResultInfo interaction = groupState.getInteractions().get(0);

        // Set the data and return the view
        severityView.setExpanded(groupState.getExpanded());
        // The first interaction stands for the whole group. This is only valid because every group
        // shares one severity and is never empty.
        severityView.setInfo(interaction);
        return severityView;
    }

    @Override
    public boolean hasStableIds() {
        // Holds because group ids are severities and child ids come from the interactions
        // themselves.
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Throws if setInteractions has not been called yet.
        return interactionList.size() == 0;
    }

    @Override
    public void onGroupCollapsed(int i) {
        ((GroupState)getGroup(i)).setExpanded(false);
    }

    @Override
    public void onGroupExpanded(int i) {
        ((GroupState)getGroup(i)).setExpanded(true);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        Log.i(this.getClass().getSimpleName(), "registerDataSetObserver");
        observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observers.remove(dataSetObserver);
    }

    /**
     * We don't subclass our adapter from BaseAdapter, so here we have our own notify method
     * the just calls the  onChanged() method on all the DataSetObserver registered.
     */
    public void notifyDataSetChanged() {
        // Observers must not register or unregister from inside onChanged. The LinkedList iterator
        // would throw ConcurrentModificationException.
        for ( DataSetObserver observer : observers ) {
            observer.onChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return groupId * COMBINED_ID_GROUP_FACTOR + childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // The -1 places each group's id just below the range of its own children's ids.
        return groupId * COMBINED_ID_GROUP_FACTOR - 1;
    }

}
