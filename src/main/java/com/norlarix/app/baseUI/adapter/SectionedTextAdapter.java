/*
 * Renders SectionedAdapter entries as plain text: a section header shows its key and an item shows
 * its toString(), each in its own inflated layout. Each view's tag holds a holder object. A
 * recycled view is rebound only when its holder kind matches the entry type; any other case
 * inflates a new view.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.utils.MultiValueMap;

public abstract class SectionedTextAdapter<E> extends SectionedAdapter<String, E> {


    public SectionedTextAdapter(Context context, MultiValueMap<String, E> data) {
        super(context, data);
    }


    @Override
    protected View bindView(View convertView, ViewGroup parent, Section<String, E> entry) {
        View view = convertView;
        boolean needNewView = true;
        if (convertView != null) {
            Object holder = convertView.getTag();

            if (holder != null) {
                // Checking both the holder class and the entry type keeps a header view from being
                // reused for an item, or the reverse; a mismatch leaves needNewView true.
                if (holder instanceof SectionHeaderHolder && entry.getType() == Section.SectionType.SECTION_HEADER) {
                    ((SectionHeaderHolder) holder).header.setText(entry.key);
                    needNewView = false;
                } else if (holder instanceof TextItemHolder && entry.getType() == Section.SectionType.ITEM) {
                    @SuppressWarnings("unchecked")
                    TextItemHolder<E> itemHolder = (TextItemHolder<E>) holder;

                    itemHolder.label.setText(entry.item.toString());
                    // Storing the item in the holder lets code that reads the view's tag get the
                    // underlying value back.
                    itemHolder.value = entry.item;
                    needNewView = false;
                }
            }
        }
        if (needNewView) {
            if (entry.getType() == Section.SectionType.SECTION_HEADER) {
                view = inflater.inflate(R.layout.default_sectioned_list_section_header, parent, false);
                SectionHeaderHolder holder = new SectionHeaderHolder();
                // The header layout's root view is cast to TextView, so that layout has to have a
                // TextView as its root.
                holder.header = (TextView) view;
                holder.header.setText(entry.key);

                view.setTag(holder);

            } else if (entry.getType() == Section.SectionType.ITEM) {
                view = inflater.inflate(R.layout.default_text_list_item, parent, false);

                TextItemHolder<E> holder = new TextItemHolder<E>();
                holder.label = (TextView) view.findViewById(R.id.id1);
                holder.label.setText(entry.item.toString());
                holder.value = entry.item;
                view.setTag(holder);
            }
        }
        return view;
    }


    public static class TextItemHolder<E> {
        TextView label;
        public E value;
    }

    private static class SectionHeaderHolder {
        TextView header;

    }
}
