/*
 * Shows a tree of nodes as a flat, indented list. The constructor flattens the tree into allItems.
 * items is the subset actually shown, and getCount and getView read only that. setMaxLevel filters
 * allItems by each node's getCount value and sets each node's selected flag. Tapping a row's
 * indicator flips that node's selection and rebuilds items from allItems, skipping nodes that are
 * loaded but not enabled. The level filter is not applied on that rebuild.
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
import com.norlarix.model.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class ExpandableTreeAdapter extends BaseAdapter {

    private Context context;
    /**
     * The rows currently shown; getCount, getItem and getView index into this.
     */
    private List<TreeNode> items = new ArrayList<TreeNode>();
    /**
     * Every collected node in traversal order; items is always rebuilt from this list.
     */
    private List<TreeNode> allItems = new ArrayList<TreeNode>();

    /**
     * An expandable root is listed alone; any other root is flattened by collectItems.
     */
    public ExpandableTreeAdapter(Context context, TreeNode node) {
        ArrayList<TreeNode> topItems = new ArrayList<TreeNode>();
        if (node.isExpandable()) {
            topItems.add(node);
        } else {
            collectItems(node, topItems);
        }

        this.context = context;
        for (TreeNode item: topItems) {
            addItem(item);
        }
        // a root with url "-1" shows two levels, any other node one level
        if ("-1".equals(node.getUrl())) {
            setMaxLevel(2);
        } else {
            setMaxLevel(1);
        }
    }

    /**
     * Depth-first: expandable children are added but not descended into, while other children are
     * recursed into. For a "-1" root with children A (expandable) and B (not expandable, with
     * expandable child C), the list becomes [A, B, C].
     */
    private void collectItems(TreeNode node, ArrayList<TreeNode> items) {
        // a node with url "-1" is not listed itself, only its children
        if (!"-1".equals(node.getUrl())) {
            items.add(node);
        }
        for (TreeNode childNode: node.getChildren()) {
            if (childNode.isExpandable()) {
                items.add(childNode);
            } else {
                collectItems(childNode, items);
            }
        }
    }

    /**
     * Keeps both lists in the same order during construction.
     */
    private void addItem(TreeNode item) {
        items.add(item);
        allItems.add(item);
    }

    /**
     * Shows nodes whose count is at most level and marks those strictly below it as selected. With
     * level 2: count 1 is shown and selected, count 2 is shown and unselected, count 3 is hidden
     * and unselected.
     */
    public void setMaxLevel(int level) {
        items.clear();
        for (TreeNode node: allItems) {
            if (node.getCount() <= level) {
                node.setSelected(node.getCount() != level);
                items.add(node);
            } else {
                node.setSelected(false);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder stored in the view's tag; a new row is inflated and its indicator click
     * wired only when no view is recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.expandable_list_item, null);
            holder = new ViewHolder();
            holder.row = convertView.findViewById(R.id.list_item);
            holder.indicator = (ImageView)convertView.findViewById(R.id.group_indicator);
            holder.indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    toggleExpand(index); // toggle the state of group indicator
                }
            });
            holder.title = (TextView)convertView.findViewById(R.id.expandable_list_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position tag is reset on every bind because recycled rows change position, and the
        // click handler reads it to find its node.
        holder.indicator.setTag(position);
        TreeNode item = items.get(position);

        if (item != null) {
            if (item.isExpandable()) {
                // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned.
                holder.indicator.setVisibility(View.INVISIBLE);
            } else {
                holder.indicator.setVisibility(View.VISIBLE);
                if (item.isVisible()) {
                    holder.indicator.setImageResource(R.drawable.btn_arrow_down);
                } else {
                    holder.indicator.setImageResource(R.drawable.btn_arrow_right);
                }
            }

            holder.title.setText(item.getTitle());
            int indent = context.getResources().getDimensionPixelSize(R.dimen.expandable_list_child_horizontal_padding);
            // Left padding grows with the node's count: count 2 with a 16px indent gives 32px.
            holder.row.setPadding(item.getCount() * indent,
                    context.getResources().getDimensionPixelSize(R.dimen.inner_vertical_padding_micro),
                    context.getResources().getDimensionPixelSize(R.dimen.expandable_list_child_horizontal_padding),
                    context.getResources().getDimensionPixelSize(R.dimen.inner_vertical_padding_micro));
        }

        return convertView;
    }

    /**
     * Toggles the state of an item and refreshes the shown items.
     * @param position the position of the item to toggle in the shown items
     */
    private void toggleExpand(int position) {
        TreeNode it = items.get(position);

        if (it != null && !it.isExpandable()) {
            // Selection is set to the inverse of isVisible, then the shown list is rebuilt and the
            // list view is notified.
            it.setSelected(! it.isVisible());
            refreshVisibleItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the shown rows from allItems, dropping only nodes that are loaded but not enabled.
     */
    private void refreshVisibleItems() {
        items.clear();
        for (TreeNode tn: allItems) {
            if (tn.isLoaded() && ! tn.isEnabled()) {
                continue;
            }
            items.add(tn);
        }
    }

    /**
     * Caches the row views so getView avoids repeated lookups.
     */
    static private class ViewHolder {
        private View row;
        private TextView title;
        private ImageView indicator;
    }
}
