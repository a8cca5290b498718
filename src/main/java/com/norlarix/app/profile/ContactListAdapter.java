/*
 * Renders each User from the data source as a list row with an avatar, its label and, for
 * address-book entries only, a small type icon. getView reuses a recycled row when its tag holds a
 * ContactViewHolder; otherwise it inflates contact_list_item and caches the row's child views in
 * the tag, then binds the item at the index. Every row reports itself enabled, and a row's
 * position doubles as its id.
 */
package com.norlarix.app.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.ListDataAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.User;
import com.norlarix.model.contacts.UserAddressBookEntry;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Recipient list row mixing Norlarix users and address-book entries; the entry type picks the
 * small icon.
 */
public class ContactListAdapter extends ListDataAdapter<User>{
    public ContactListAdapter(EntityDataSource<User, DataSourceItem> dataSource, Context context) {
        super(context, dataSource);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final User contact = getItemAt(index);
        ContactViewHolder holder;
        // Only a view whose tag is a ContactViewHolder is reused. A null view, or one tagged with
        // anything else, falls through to a fresh inflate.
        if (convertView != null && convertView.getTag() instanceof ContactViewHolder) {
            holder = (ContactViewHolder) convertView.getTag();
        } else {
            holder = new ContactViewHolder();
            // Inflates with the application context and passes false so the parent only supplies
            // layout params; the adapter's own context is not used here.
            convertView = LayoutInflater.from(PVApplication.getInstance()).inflate(R.layout.contact_list_item, parent, false);
            holder.iconView = (PVSquareImgView) convertView.findViewById(R.id.contact_icon);
            holder.iconView.setDefaultImageResId(R.drawable.ic_image_load_user);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.contact_type_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            convertView.setTag(holder);
        }
        ImageLoader.bindEntity(holder.iconView, contact);
        holder.nameView.setText(contact.getLabel());
        // Phone takes precedence over email, so an entry with both shows the call icon. The type
        // icon is shown for any address-book entry and set to GONE for other users, so a recycled
        // row does not keep a stale icon.
        if (contact instanceof UserAddressBookEntry) {
            UserAddressBookEntry phoneContact = (UserAddressBookEntry) contact;
            if (phoneContact.getPhone() != null) {
                holder.typeIcon.setImageResource(R.drawable.ic_action_call);
            } else if (phoneContact.getEmail() != null) {
                holder.typeIcon.setImageResource(R.drawable.ic_action_email);
            }
            holder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.typeIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int index) {
        return true;
    }

    /**
     * Caches the three child views of one row, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ContactViewHolder {
        PVSquareImgView iconView;
        TextView nameView;
        ImageView typeIcon;
    }
}
