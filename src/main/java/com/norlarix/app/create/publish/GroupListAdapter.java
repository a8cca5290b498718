/*
 * Adapts a stream of group entities into a checkbox list for picking groups. A row is checked when
 * its group is in the adapter's own copy of picked ids or when the set already belongs to the
 * group; only the latter disables it. Clicks report the new state to an OnGroupToggleListener and
 * also update the adapter's copy. Rows rebound after scrolling read that copy, so they keep their
 * state.
 */
package com.norlarix.app.create.publish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupModel;

import java.util.HashMap;
import java.util.Map;

public class GroupListAdapter extends GroupedAdapter<Entity> {

    /**
     * A single view type shared by every section, taken from the base adapter when the instance is
     * built.
     */
    private final int viewType = this.nextViewType();
    private GroupListAdapter.OnGroupToggleListener listener;
    /**
     * A copy of the caller's picks, so changes made here do not alter the map that was passed in.
     */
    private Map<String, String> checkedGroups = new HashMap<String, String>();

    public interface OnGroupToggleListener {
        void onGroupToggled(String groupId, String groupLabel, boolean isInGroup);
    }

    public GroupListAdapter(Context context, EntityDataSource<Entity, DataSourceItem> existingDataSource,
            Map<String, String> checked) {
        super(existingDataSource, 1, context);

        this.checkedGroups.putAll(checked);

        this.setActive(true);
        this.setAutoLoad(true);
        this.setFooterLayoutRes(R.layout.loading_dialog);
    }

    @Override
    protected int getSectionViewType(int section, int position) {
        return this.viewType;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater la = LayoutInflater.from(parent.getContext());
        View v = la.inflate(R.layout.add_to_group_list_item, parent, false);
        return new GroupViewHolder(v, this);
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int position, int section) {
        Entity item = this.getItem(position);
        Group group = null;
        boolean isInGroup = false;
        // An item is either a GroupModel that carries the membership flag or a bare Group, which
        // is treated as not a member. Any other entity leaves the row unbound.
        if (item instanceof GroupModel) {
            isInGroup = ((GroupModel) item).isInGroup();
            group = ((GroupModel) item).getGroup();
        } else if (item instanceof Group) {
            group = (Group) item;
        }

        if (group != null && holder instanceof GroupViewHolder) {
            // checked if it was picked already or the set is in the group; only the latter disables it
            boolean isChecked = null != this.checkedGroups.get(group.getEntityId()) || isInGroup;
            ((GroupViewHolder) holder).bind(group, isChecked, isInGroup);
        }
    }

    public void setOnGroupToggleListener(GroupListAdapter.OnGroupToggleListener listener) {
        this.listener = listener;
    }

    public class GroupViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

        private final CheckBox checkBox;

        public GroupViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);

            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        /**
         * The click listener is replaced on every bind because holders are recycled. Without this,
         * a holder would report the group it showed before.
         */
        public void bind(final Group group, boolean isChecked, boolean isDisabled) {
            this.checkBox.setText(group.getLabel());
            this.checkBox.setChecked(isChecked);
            this.checkBox.setEnabled(!isDisabled);

            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A CheckBox toggles itself before its click listener runs, so isChecked
                    // already holds the new state. Disabled rows take no clicks, so groups the set
                    // already belongs to are never reported.
                    GroupListAdapter.this.listener.onGroupToggled(group.getEntityId(), group.getLabel(), GroupViewHolder.this.checkBox.isChecked());

                    // keep the adapter's own checked groups in sync
                    boolean exists = GroupListAdapter.this.checkedGroups.containsKey(group.getEntityId());
                    // For example, checking an unpicked group adds its id and label, and
                    // unchecking a picked one removes it. Any other combination leaves the map
                    // alone.
                    if (!exists && GroupViewHolder.this.checkBox.isChecked())
                        GroupListAdapter.this.checkedGroups.put(group.getEntityId(), group.getLabel());
                    else if (exists && !GroupViewHolder.this.checkBox.isChecked()) GroupListAdapter.this.checkedGroups.remove(group.getEntityId());
                }
            });
        }
    }
}
