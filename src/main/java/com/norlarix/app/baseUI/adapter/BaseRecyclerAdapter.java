/*
 * Lays a RecyclerView out as three runs of rows and maps each adapter position to a kind and to a
 * position within that kind. getItemViewType tags header types with one high offset and footer
 * types with another. onCreateViewHolder reads the tag back to pick the create method and strips
 * the offset. onBindViewHolder works out the run boundaries again from the three counts to call
 * the matching bind method. The notify helpers turn kind-relative positions back into adapter
 * positions, so the counts they read must already reflect the change being announced.
 */
package com.norlarix.app.baseUI.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Recycler adapter whose rows are the header rows, then the content rows, then the footer rows.
 * Subclasses give the three counts and create and bind each kind of row; positions handed to them,
 * and taken by the notify helpers, count from the start of that kind. Header and footer view types
 * are kept apart from content view types, so each kind may use its own small numbers.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Offsets that keep header and footer types apart from content types. Content types must stay
     * below HEADER_VIEW_TYPES, and header types must stay below the gap up to FOOTER_VIEW_TYPES,
     * or onCreateViewHolder sends them to the wrong create method.
     */
    private static final int HEADER_VIEW_TYPES = 1000000;
    private static final int FOOTER_VIEW_TYPES = 2000000;

    protected abstract int getHeaderCount();

    protected abstract int getFooterCount();

    /**
     * The number of content rows.
     */
    protected abstract int getExtraCount();

    /**
     * Content rows a subclass counts itself; HeaderFooterRecyclerAdapter reports them as its
     * extra count.
     */
    public int getContentItemCount() {
        return 0;
    }

    protected abstract RecyclerView.ViewHolder createHeader(ViewGroup parent, int viewType);

    protected abstract void bindHeader(RecyclerView.ViewHolder holder, int headerPosition);

    protected abstract RecyclerView.ViewHolder createFooter(ViewGroup parent, int viewType);

    protected abstract void bindFooter(RecyclerView.ViewHolder holder, int footerPosition);

    protected abstract RecyclerView.ViewHolder createSection(ViewGroup parent, int viewType);

    protected abstract void bindSection(RecyclerView.ViewHolder holder, int position);

    protected int getHeaderViewType(int headerPosition) {
        return 0;
    }

    protected int getContentItemViewType(int position) {
        return getSectionViewType(position);
    }

    protected int getSectionViewType(int position) {
        return 0;
    }

    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return createHeader(parent, viewType);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        return createFooter(parent, viewType);
    }

    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return createSection(parent, viewType);
    }

    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int footerPosition) {
        bindFooter(holder, footerPosition);
    }

    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSection(holder, position);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getExtraCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            // Example: with 2 headers, position 1 with header type 3 gives 1000003, which
            // onCreateViewHolder turns back into type 3 for createHeader.
            return HEADER_VIEW_TYPES + getHeaderViewType(position);
        } else if (position < headerCount + getExtraCount()) {
            // Content positions count from the first content row, so content position 0 is the row
            // right after the last header.
            return getContentItemViewType(position - headerCount);
        }
        // Every footer row shares one type, so createFooter always gets viewType 0 and footers are
        // told apart only by footerPosition when bound.
        return FOOTER_VIEW_TYPES;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer test comes first because FOOTER_VIEW_TYPES is above HEADER_VIEW_TYPES, so any
        // footer type would also pass the header test.
        if (viewType >= FOOTER_VIEW_TYPES) {
            return createFooterViewHolder(parent, viewType - FOOTER_VIEW_TYPES);
        } else if (viewType >= HEADER_VIEW_TYPES) {
            return createHeaderViewHolder(parent, viewType - HEADER_VIEW_TYPES);
        }
        return createContentViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int headerCount = getHeaderCount();
        int contentCount = getExtraCount();
        if (position < headerCount) {
            bindHeader(holder, position);
        } else if (position < headerCount + contentCount) {
            // Example: with 2 headers and 5 content rows, adapter position 4 is content position 2
            // and adapter position 7 is footer position 0.
            bindContentViewHolder(holder, position - headerCount);
        } else {
            bindFooterViewHolder(holder, position - headerCount - contentCount);
        }
    }

    /**
     * Whether the row at the adapter position is a content row, as opposed to a header or footer.
     */
    public boolean isGridItem(int position) {
        // With 1 header and 4 content rows, positions 1 to 4 give true, and positions 0 and 5
        // onward give false.
        return position >= getHeaderCount() && position < getHeaderCount() + getExtraCount();
    }

    public void notifyHeaderItemInserted(int headerPosition) {
        // Headers come first, so a header position is already the adapter position.
        notifyItemInserted(headerPosition);
    }

    public void notifyHeaderItemRemoved(int headerPosition) {
        notifyItemRemoved(headerPosition);
    }

    public void notifyFooterItemInserted(int footerPosition) {
        // Footer positions are offset by all header and content rows, with the counts read at call
        // time.
        notifyItemInserted(getHeaderCount() + getExtraCount() + footerPosition);
    }

    public void notifyFooterItemRemoved(int footerPosition) {
        notifyItemRemoved(getHeaderCount() + getExtraCount() + footerPosition);
    }

    public void notifyItemsInserted(int position, int count) {
        // Content positions are offset by the header count only.
        notifyItemRangeInserted(getHeaderCount() + position, count);
    }

    public void notifyItemsChanged(int position, int count) {
        notifyItemRangeChanged(getHeaderCount() + position, count);
    }

    public void notifyDataItemRemoved(int position) {
        notifyItemRemoved(getHeaderCount() + position);
    }

    public void notifyDataItemChanged(int position) {
        notifyItemChanged(getHeaderCount() + position);
    }
}
