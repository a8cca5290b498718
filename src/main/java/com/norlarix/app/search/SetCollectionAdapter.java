/*
 * Binds set and collection search results to rows with an image, a title and an optional creator
 * line. The same holder-reuse scheme as the group rows applies here. Any entity that is not a
 * SetModel is handled as a Collection2, and that type choice sets both where the creator comes
 * from and which placeholder image is shown.
 */
package com.norlarix.app.search;

import android.content.Context;
import android.text.TextUtils;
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
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.imagecache.ImageLoader;

public class SetCollectionAdapter<E extends Entity> extends ListDataAdapter<E> {
    public SetCollectionAdapter(EntityDataSource<E, DataSourceItem> source, Context context) {
        super(context, source);
    }

    @Override
    public long getItemId(int position) {
        // Position stands in as the id, so ids follow row order, not the entity.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        E entity = this.getItemAt(position);
        SetCollectionAdapter.SetCollectionViewHolder holder;
        // A recycled view is reused only when it carries this adapter's holder; anything else
        // leads to a new inflation with its three views looked up once.
        if (convertView != null && convertView.getTag() instanceof SetCollectionAdapter.SetCollectionViewHolder) {
            holder = (SetCollectionAdapter.SetCollectionViewHolder) convertView.getTag();
        } else {
            holder = new SetCollectionAdapter.SetCollectionViewHolder();
            convertView = LayoutInflater.from(PVApplication.getInstance()).inflate(R.layout.set_collection_list_item, parent, false);
            holder.icon = (PVSquareImgView) convertView.findViewById(R.id.creator_icon);
            holder.creatorName = (TextView) convertView.findViewById(R.id.creator_name);
            holder.entityTitle = (TextView) convertView.findViewById(R.id.entity_title);
            convertView.setTag(holder);
        }

        // This type test decides the creator source and the placeholder below; a result that is
        // neither a SetModel nor a Collection2 fails the cast.
        boolean is_set = entity instanceof SetModel;
        User creator;
        if (is_set) {
            creator = ((SetModel) entity).getCreator();
        } else {
            creator = ((Collection2) entity).getCreator();
        }

        // The placeholder is set on each bind, because a recycled row may have last shown the
        // other type.
        if (is_set) {
            holder.icon.setDefaultImageResId(R.drawable.ic_image_load_set);
        } else{
            holder.icon.setDefaultImageResId(R.drawable.ic_image_load_collection);
        }

        ImageLoader.bindEntity(holder.icon, entity);
        holder.entityTitle.setText(entity.getLabel());
        // The creator line appears only for a creator with a non-empty label; it is the localized
        // by string and the label joined by one space, as in format "%s %s". Otherwise the line is
        // hidden so recycled rows lose the old text.
        if (creator != null && !TextUtils.isEmpty(creator.getLabel())) {
            holder.creatorName.setVisibility(View.VISIBLE);
            holder.creatorName.setText(String.format("%s %s", ViewUtils.getString(R.string.by), creator.getLabel()));
        } else {
            holder.creatorName.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Each row accepts clicks.
        return true;
    }

    private static class SetCollectionViewHolder {
        PVSquareImgView icon;
        TextView creatorName;
        TextView entityTitle;
    }
}
