package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlarix.utils.MultiValueMap;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter that shows items grouped into sections
 *
 * @param <E> type of the key for section
 * @param <T> type of the value item
 */
public abstract class SectionedAdapter<E, T> extends BaseAdapter {
    protected MultiValueMap<E, T> data;
    protected Context context;
    protected LayoutInflater inflater;

    public SectionedAdapter(Context context, MultiValueMap<E, T> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.data = data;

    }

    @Override
    public int getCount() {
        // Each key adds one header row to its items. Example: 2 keys with 3 and 4 items give 9
        // rows.
        return data.getKeys().size() + data.getSize();

    }

    @Override
    public Object getItem(int position) {
        Section<E, T> entry = getSectionEntry(position);
        // Header rows return null, so callers must check for null.
        return (entry.getType() == Section.SectionType.ITEM) ? entry.item : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section<E, T> entry = getSectionEntry(position);
        return bindView(convertView, parent, entry);
    }

    /**
     * @param convertView view to reuse, may be null
     * @param parent      the parent ViewGroup the convertView will be attached to
     * @param entry       the entry to update the convertView. the entry can be either a Section or an Item
     * @return the view showing the entry
     */
    protected abstract View bindView(View convertView, ViewGroup parent, Section<E, T> entry);

    @Override
    public int getViewTypeCount() {
        // Must match the SectionType values, because getItemViewType returns the ordinal.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Section<E, T> entry = getSectionEntry(position);
        return entry.getType().ordinal();
    }

    protected Section<E, T> getSectionEntry(int position) {
        Section<E, T> entry = null;
        // With no items at all this returns null, and callers that read getType() will then throw.
        if (data.getSize() != 0) {
            Iterator<E> iterator = data.getKeys().iterator();
            E key;
            T child;
            while (true) {
                if (!iterator.hasNext()) {
                    child = null;
                    key = null;
                    break;
                }
                key = iterator.next();
                // Example: with sections of 2 and 3 items, position 4 skips the first header and 2
                // items, leaving 1, which is the second section's first item at index 0.
                int index = position - 1;
                /** position 0 within a section is its header */
                if (position == 0) {
                    child = null;
                    break;
                }
                List<T> currentSet = data.get(key);
                if (index < currentSet.size()) {
                    child = currentSet.get(index);
                    break;
                }
                /** skip the header and the items of this section */
                position = index - currentSet.size();
            }

            // Running out of sections leaves key null. A null key stored in the map would also hit
            // this check.
            if (key == null) {
                throw new IndexOutOfBoundsException("position wrong");
            }
            entry = new Section<>(key, child);
        }
        return entry;
    }

    /**
     * Section entry to show it on list view
     *
     * @param <E> type of the key for section
     * @param <T> type of the value item
     */
    public static class Section<E, T> {
        public enum SectionType {
            ITEM, SECTION_HEADER
        }

        public E key = null;
        public T item = null;

        public Section(E key, T row) {
            this.key = key;
            this.item = row;
        }

        public SectionType getType() {
            // A null item in the map is treated as a header row, not an item.
            return (item == null) ? SectionType.SECTION_HEADER : SectionType.ITEM;
        }
    }


}
