/*
 * Grid adapter over external sharing services: it shows each service's icon and name and flips its
 * quick-share flag when a cell is tapped. getView reuses cell views through a tagged holder that
 * records the row position. onClick reads that position back, decides the new flag state and
 * whether to notify. toggleEndpoint then updates the item, redraws the icon and calls the
 * registered listener.
 */
package com.norlarix.app.create.publish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.PagingAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.share.ShareTarget;

public class EndpointAdapter extends PagingAdapter<ExtServiceItem> implements View.OnClickListener {

    private EndpointToggleListener onEndpointToggleListener;

    public EndpointAdapter(EntityDataSource<ExtServiceItem, DataSourceItem> dataSource,
        Context context) {
        super(dataSource, context);
    }

    public void setOnEndpointToggleListener(EndpointToggleListener onEndpointToggleListener) {
        this.onEndpointToggleListener = onEndpointToggleListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EndpointViewHolder holder;
        // A recycled view without a holder tag is inflated afresh rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(
                R.layout.publish_share_endpoint_grid_item, parent, false);
            holder = new EndpointViewHolder();
            holder.icon = (ImageView) convertView
                .findViewById(R.id.publish_share_endpoint_item);
            holder.title = (TextView) convertView
                .findViewById(R.id.publish_share_endpoint_title);
            convertView.setTag(holder);
        } else {
            holder = (EndpointViewHolder) convertView.getTag();
        }

        ExtServiceItem service = (ExtServiceItem) getItem(position);
        ShareTarget.applyShareIcon(service.getService(), service.isQuickShare(), holder.icon);
        holder.title.setText(service.getDisplayName());
        // Stored so onClick can find this cell's item, because recycling changes which row a view
        // shows.
        holder.position = position;
        // The adapter handles every cell's clicks itself; the view's tag carries the holder that
        // onClick reads.
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        EndpointViewHolder holder = (EndpointViewHolder) v.getTag();
        ExtServiceItem endpoint = (ExtServiceItem) getItem(holder.position);
        if (endpoint == null) {
            return;
        }

        // Turning on always notifies the listener. Turning off (the first branch) notifies only
        // when the service is authorized. For example, tapping an enabled but unauthorized service
        // turns it off silently.
        if (endpoint.isQuickShare()) {
            toggleEndpoint(endpoint, false, holder.icon, endpoint.isAuthorized());
        } else if ("pinterest".equals(endpoint.getService())) {
            toggleEndpoint(endpoint, endpoint.isQuickShare() ? false : true, holder.icon, true);
        } else if (endpoint.isAuthorized()) {
            toggleEndpoint(endpoint, true, holder.icon, endpoint.isAuthorized());
        } else {
            toggleEndpoint(endpoint, endpoint.isQuickShare() ? false : true, holder.icon, true);
        }
    }

    /**
     * The listener receives the flag read back after setQuickShare, together with the cell's icon
     * view.
     */
    private void toggleEndpoint(ExtServiceItem endpoint, boolean enabled, ImageView iconView, boolean notify) {
        endpoint.setQuickShare(enabled);
        // The icon is keyed on the service id, as in getView.
        ShareTarget.applyShareIcon(endpoint.getService(), enabled, iconView);
        // With no listener registered, only the item's flag and the icon change.
        if (notify && onEndpointToggleListener != null) {
            onEndpointToggleListener.onEndpointToggled(this, iconView, endpoint.isQuickShare(), endpoint);
        }
    }

    public interface EndpointToggleListener {
        public void onEndpointToggled(PagingAdapter<ExtServiceItem> adapter, View endpointView, boolean isOn, ExtServiceItem endpoint);
    }

    /**
     * Per-cell view cache kept in the view tag; position is rewritten on every getView.
     */
    private static class EndpointViewHolder {
        ImageView icon;
        TextView title;
        int position;
    }
}
