/*
 * Binds Group search results to rows that show the group's icon and label, keeping each row's
 * views in a tagged ViewHolder so recycled rows skip the lookups.
 */
package com.norlarix.app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.ListDataAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Group;
import com.norlarix.utils.imagecache.ImageLoader;

public class GroupAdapter extends ListDataAdapter<Group> {
    public GroupAdapter(Context context, EntityDataSource<Group, DataSourceItem> dataSource) {
        super(context, dataSource);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not tied to a particular group once the data
        // changes.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Group entity = this.getItemAt(position);
        ViewHolder holder;
        // A recycled view is reused only when its tag is this adapter's holder; any other view is
        // replaced by a new inflation.
        if(convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated against the parent for layout params but not attached, because the list
            // attaches the returned view itself.
            convertView = LayoutInflater.from(PVApplication.getInstance()).inflate(R.layout.group_list_item, parent, false);
            holder.icon = (PVSquareImgView)convertView.findViewById(R.id.group_icon);
            // The same placeholder covers both an unset image and a failed load.
            holder.icon.setDefaultImageResId(R.drawable.ic_no_group);
            holder.icon.setErrorImageResId(R.drawable.ic_no_group);
            holder.name = (TextView)convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        }

        // Icon and name are rebound on every call, because a recycled row still shows the previous
        // group.
        ImageLoader.bindEntity(holder.icon, entity);
        holder.name.setText(entity.getLabel());
        return convertView;
    }

    private static class ViewHolder {
        PVSquareImgView icon;
        TextView name;
    }
}
