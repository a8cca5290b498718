/*
 * Lists external services from a paging data source, each with an icon, a display name and a
 * switch. The switch's checked state reflects one flag, chosen by valueType. Each switch carries
 * its item in its tag, and user flips reach OnServiceToggleListener through onCheckedChanged along
 * with that item. The rows themselves are disabled, so the switch is the only part that responds.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.share.ShareTarget;

public class SharingServiceAdapter extends PagingAdapter<ExtServiceItem> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Changing valueType does not refresh rows; the new mode applies as each row is next drawn by
     * getView.
     */
    public SharingValueType valueType = SharingValueType.VALUE_TYPE_WILL_QUICKSHARE;
    private OnServiceToggleListener listener;

    public SharingServiceAdapter(EntityDataSource<ExtServiceItem, DataSourceItem> extServiceEntityDataSource, Context context) {
        super(extServiceEntityDataSource, context);
    }

    public void setValueType(SharingValueType valueType) {
        this.valueType = valueType;
    }

    public void setOnToggleListener(OnServiceToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ServiceHolder holder;
        ExtServiceItem item = (ExtServiceItem) getItem(position);
        // A recycled view is reused only when its tag is a ServiceHolder; any other view is
        // replaced by a freshly inflated row.
        if (convertView == null || !(convertView.getTag() instanceof ServiceHolder)) {
            holder = new ServiceHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sharing_service_list_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.sharing_service_icon);
            holder.title = (TextView) convertView.findViewById(R.id.sharing_service_switch_title);
            holder.toggle = (Switch) convertView.findViewById(R.id.sharing_service_switch);
            convertView.setTag(holder);
        } else {
            holder = (ServiceHolder) convertView.getTag();
        }
        ShareTarget target = ShareTarget.byName(item.getService());
        holder.icon.setImageDrawable(target.getIcon());
        holder.title.setText(item.getDisplayName());
        // Retagging on every bind keeps a recycled switch pointing at the item now shown rather
        // than at the row's previous item.
        holder.toggle.setTag(item);
        holder.toggle.setOnCheckedChangeListener(null);
        // Authorization gates every mode: for an authorized item whose quick-share flag is false,
        // the switch is off in the default quick-share mode but on in VALUE_TYPE_IS_AUTHORIZED
        // mode.
        if (valueType == SharingValueType.VALUE_TYPE_WILL_POST_ACTIVITIES) {
            if (!item.isAuthorized() || !item.isPostActivities()) {
                holder.toggle.setChecked(false);
            } else {
                holder.toggle.setChecked(true);
            }
        } else if (valueType == SharingValueType.VALUE_TYPE_IS_AUTHORIZED) {
            if (!item.isAuthorized()) {
                holder.toggle.setChecked(false);
            } else {
                holder.toggle.setChecked(true);
            }
        } else {
            if (!item.isAuthorized() || !item.isQuickShare()) {
                holder.toggle.setChecked(false);
            } else {
                holder.toggle.setChecked(true);
            }
        }
        // The listener is set after setChecked. It is cleared before setChecked, so setChecked here
        // does not call onCheckedChanged.
        holder.toggle.setOnCheckedChangeListener(this);
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes the list rows themselves non-clickable, so
        // touches act only through the switch.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ExtServiceItem item = (ExtServiceItem) buttonView.getTag();
        // Events are dropped when no listener is set or when the switch has no item in its tag.
        if (item != null && listener != null) {
            listener.onServiceToggled(this, buttonView, isChecked, item);
        }
    }

    public enum SharingValueType {

        VALUE_TYPE_WILL_QUICKSHARE,
        VALUE_TYPE_IS_AUTHORIZED,
        VALUE_TYPE_WILL_POST_ACTIVITIES
    }

    public interface OnServiceToggleListener {
        void onServiceToggled(PagingAdapter<ExtServiceItem> adapter, CompoundButton button, boolean checked, ExtServiceItem item);
    }

    private static class ServiceHolder {
        ImageView icon;
        TextView title;
        Switch toggle;
    }
}
