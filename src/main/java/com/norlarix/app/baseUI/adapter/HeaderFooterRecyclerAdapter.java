/*
 * Maps BaseRecyclerAdapter's header, section and footer hooks onto overridable methods typed with
 * ItemViewHolder, and adds an optional single header view and single footer row. The header row
 * counts only when a header view is set and shown, and the footer row only when a layout resource
 * is set and shown. Content rows come from getContentItemCount(). View types come from a
 * per-instance counter, and clicks on item views go through dispatchAttached to an
 * OnItemAttachListener, chosen by the clicked row's layout position.
 */
package com.norlarix.app.baseUI.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.events.DataEvent;

import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public abstract class HeaderFooterRecyclerAdapter extends BaseRecyclerAdapter {
    /**
     * The counter is not static, so each adapter numbers its view types separately; because of
     * incrementAndGet the first value handed out is 101.
     */
    private AtomicInteger viewTypeCounter = new AtomicInteger(100);
    protected final int baseViewType;
    protected int footerLayoutRes;
    protected View headerView;
    protected OnItemAttachListener itemListener;
    protected boolean showHeader, showFooter;

    public HeaderFooterRecyclerAdapter() {
        // The constructor's call takes the first number, so baseViewType is 101 and later
        // nextViewType() calls return 102, 103 and so on.
        this.baseViewType = nextViewType();
        this.footerLayoutRes = 0;
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder, int headerPosition) {
        bindHeaderHolder((ItemViewHolder) holder, headerPosition);
    }

    @Override
    protected RecyclerView.ViewHolder createHeader(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    @Override
    protected void bindFooter(RecyclerView.ViewHolder holder, int footerPosition) {
        bindFooterHolder((ItemViewHolder) holder, footerPosition);
    }

    @Override
    protected void bindSection(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemViewHolder) holder, position);
    }

    @Override
    protected RecyclerView.ViewHolder createFooter(ViewGroup parent, int viewType) {
        return createFooterHolder(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder createSection(ViewGroup parent, int viewType) {
        return createSectionHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Routed to onAttachedToWindow, whose base version calls the RecyclerView callback;
        // overrides of onAttachedToWindow or onDetachedFromWindow need to call super to keep that
        // call.
        onAttachedToWindow((ItemViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onDetachedFromWindow((ItemViewHolder) holder);
    }

    protected final int nextViewType() {
        return viewTypeCounter.incrementAndGet();
    }

    /**
     * set the listener that is notified when a header, extra or item view is clicked
     *
     * @param listener the listener to notify
     */
    public void setOnItemAttachListener(OnItemAttachListener listener) {
        this.itemListener = listener;
    }

    private void throwUnknownViewType() {
        throw new IllegalStateException("Can not determine view type");
    }

    protected final int getBaseViewType() {
        // In debuggable builds, reaching the fallback type throws IllegalStateException; in other
        // builds baseViewType is returned.
        if (PVApplication.isDebuggable()) {
            throwUnknownViewType();
        }
        return baseViewType;
    }

    protected final ItemViewHolder createEmptyViewHolder(ViewGroup parent) {
        if (PVApplication.isDebuggable()) {
            throwUnknownViewType();
        }
        // Non-debuggable builds get a placeholder row inflated from empty_view instead of failing.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false);

        return new ItemViewHolder(itemView, this);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterLayoutRes(int footerLayoutRes) {
        this.footerLayoutRes = footerLayoutRes;
    }

    @Deprecated
    public void setHeaderVisible(boolean flag) {
        // Showing sets the flag before the insert notification, and hiding sends the removal
        // notification before clearing it, so each notification runs while getHeaderCount() can
        // still return 1 for the row at position 0.
        if (showHeader != flag) {
            if (flag) {
                showHeader = flag;
                notifyHeaderItemInserted(0);
            } else {
                notifyHeaderItemRemoved(0);
                showHeader = flag;
            }
        }
    }

    @Deprecated
    public void setFooterVisible(final boolean flag) {

        if (showFooter != flag) {
            // The change is posted to the main thread, and the flag is tested again when it runs
            // because an earlier post may already have changed it; two calls with true before the
            // first post runs insert the footer once, and the second post does nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (showFooter != flag) {
                        if (flag) {
                            showFooter = flag;
                            notifyFooterItemInserted(0);
                        } else {
                            notifyFooterItemRemoved(0);
                            showFooter = flag;
                        }
                    }
                }
            });
        }

    }

    @Override
    protected int getHeaderCount() {
        return headerView != null && showHeader ? 1 : 0;
    }

    @Override
    protected int getFooterCount() {
        return footerLayoutRes != 0 && showFooter ? 1 : 0;
    }

    @Override
    protected int getExtraCount() {
        // Extra rows are the content rows, so getExtraCount() is also the size of the middle band
        // that dispatchAttached checks.
        return getContentItemCount();
    }

    protected ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        // Every call wraps the same headerView instance rather than inflating a new one.
        return new ItemViewHolder(headerView, this);
    }

    protected ItemViewHolder createFooterHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        if (footerLayoutRes != 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(footerLayoutRes, parent, false);
            holder = new ItemViewHolder(itemView, this);
        } else {
            holder = new ItemViewHolder(parent, this);
        }
        return holder;
    }

    protected ItemViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        // Returns null here, so subclasses that show content rows override it.
        return null;
    }

    protected void bindHeaderHolder(ItemViewHolder holder, int headerPosition) {
    }

    protected void bindFooterHolder(ItemViewHolder holder, int footerPosition) {
    }

    protected void bindItemHolder(ItemViewHolder holder, int position) {
    }

    private final void dispatchAttached(RecyclerView.ViewHolder holder) {
        if (itemListener != null) {
            final int position = holder.getLayoutPosition();
            final int rootSize = getHeaderCount();
            final int headerSize = getExtraCount();
            // Routing with one header and five extra rows: position 0 calls onHeaderAttached(0),
            // position 3 calls onFooterAttached with 3 - 1 = 2, and position 7 calls
            // onItemAttached with 7 - 1 - 5 = 1.
            if (rootSize > 0 && position < rootSize) {
                itemListener.onHeaderAttached(holder.itemView, position);
            } else if (headerSize > 0 && position - rootSize < headerSize) {
                itemListener.onFooterAttached(holder.itemView, position - rootSize);
            } else {
                itemListener.onItemAttached(holder.itemView, position - rootSize - headerSize);
            }
        }
    }

    public void onAttachedToWindow(ItemViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
    }

    public void onDetachedFromWindow(ItemViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private HeaderFooterRecyclerAdapter owner;

        public ItemViewHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
            super(itemView);
            // A click listener is set only when an owner is given, since onClick forwards to the
            // owner's dispatchAttached.
            if (owner != null) {
                this.owner = owner;
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            owner.dispatchAttached(this);
        }

        public void onEvent(DataEvent event) {

        }

        protected HeaderFooterRecyclerAdapter getOwner() {
            return owner;
        }
    }

    public interface OnItemAttachListener {
        void onHeaderAttached(View view, int headerPosition);

        void onItemAttached(View view, int position);

        void onFooterAttached(View view, int footerPosition);
    }
}
