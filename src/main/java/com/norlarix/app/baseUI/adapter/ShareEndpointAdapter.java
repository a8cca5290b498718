/*
 * Supplies a grid of share targets for one entity, each shown as an icon and a label.
 * ShareTarget.targetsFor computes the target list once, in the constructor, so the adapter shows
 * that fixed list for its whole life.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.model.Entity;
import com.norlarix.model.share.ShareTarget;

import java.util.List;

public class ShareEndpointAdapter extends BaseAdapter {

    private final List<ShareTarget> endpoints;
    private Context context;

    public ShareEndpointAdapter(Context context, Entity entity) {
        this.context = context;
        this.endpoints = ShareTarget.targetsFor(entity);
    }

    @Override
    public int getCount() {
        return endpoints.size();
    }

    @Override
    public Object getItem(int position) {
        return endpoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EndpointHolder holder;
        // A recycled view is reused only when its tag carries a holder; otherwise the grid item
        // layout is inflated, and its icon and title views are looked up once and cached.
        if (convertView != null && convertView.getTag() != null) {
            holder = (EndpointHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.share_endpoint_grid_item, parent, false);
            holder = new EndpointHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.endpoint_img);
            holder.title = (TextView) convertView.findViewById(R.id.endpoint_title);
            convertView.setTag(holder);
        }
        ShareTarget shareTarget = (ShareTarget) getItem(position);
        holder.icon.setImageDrawable(shareTarget.getIcon());
        holder.title.setText(shareTarget.getLabel());
        return convertView;
    }

    private static class EndpointHolder {
        ImageView icon;
        TextView title;
    }
}
