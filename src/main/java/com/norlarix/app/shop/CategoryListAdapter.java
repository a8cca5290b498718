/*
 * Shows a list of search-filter categories as rows of icon and label in a RecyclerView, built on
 * the header/footer adapter base class. The base class asks getExtraCount for the number of
 * content rows. It then routes creation and binding through createContentViewHolder and
 * bindContentViewHolder, which forward to createSectionHolder and bindItemHolder. The list passed
 * in is kept by reference and read by position, so the caller's list order sets the row order.
 */
package com.norlarix.app.shop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.utils.ViewUtils;

import java.util.List;

public class CategoryListAdapter extends HeaderFooterRecyclerAdapter {
    private final Context context;
    private final List<SearchFilter> categories;

    public CategoryListAdapter(Context context, List<SearchFilter> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    protected int getExtraCount() {
        // The row count equals the category count, so an empty list gives no content rows.
        return categories.size();
    }

    /**
     * The position is an index into the constructor's list, and an index outside that list makes
     * List.get throw IndexOutOfBoundsException.
     */
    public SearchFilter getCategory(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    protected void bindItemHolder(ItemViewHolder holder, int position) {
        // Content holders are built by createSectionHolder as CategoryViewHolder, so this cast
        // matches them.
        CategoryListAdapter.CategoryViewHolder categoryViewHolder = (CategoryListAdapter.CategoryViewHolder) holder;
        SearchFilter category = getCategory(position);
        // The filter's key, not its label, picks the icon drawable, and the label is what the row
        // shows.
        categoryViewHolder.icon.setImageDrawable(ViewUtils.loadDrawable(category.getKey()));
        categoryViewHolder.text.setText(category.getLabel());

    }

    @Override
    protected ItemViewHolder createSectionHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false the row gets the parent's layout params, but the RecyclerView
        // does the attaching itself.
        View v = inflater.inflate(R.layout.category_list_item, viewGroup, false);
        return new CategoryListAdapter.CategoryViewHolder(v, this);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItemHolder((ItemViewHolder) viewHolder, position);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup viewGroup, int i) {
        return this.createSectionHolder(viewGroup, i);
    }

    /**
     * Holds the icon and text views, looked up once per inflated row so that binding only sets
     * content.
     */
    private static class CategoryViewHolder extends ItemViewHolder {
        ImageView icon;
        TextView text;

        public CategoryViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            // ItemViewHolder must implement View.OnClickListener for this call to compile, so
            // clicks anywhere on the row go to the holder's handling.
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(R.id.category_list_icon);
            text = (TextView) itemView.findViewById(R.id.category_list_text);
        }
    }
}
