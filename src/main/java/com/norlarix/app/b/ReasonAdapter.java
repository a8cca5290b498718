/*
 * Adapts the list of report reasons to a ListView, one row per reason, showing the string resource
 * that reason names. Rows are inflated once and then recycled, with a ViewHolder kept in each
 * row's tag so later binds skip the view lookup.
 */
package com.norlarix.app.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlarix.R;

import java.util.List;

public class ReasonAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * Kept as passed in; its order is the row order.
     */
    private final List<ReportInappropriateFragment.ReportReason> reasons;

    public ReasonAdapter(List<ReportInappropriateFragment.ReportReason> reportReasonList, Context ctx)
    {
        this.context = ctx;
        reasons = reportReasonList;
    }


    @Override
    public int getCount()
    {
        return reasons.size();
    }


    @Override
    public Object getItem(int position)
    {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids do not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ReportInappropriateFragment.ReportReason reason = (ReportInappropriateFragment.ReportReason) getItem(position);
        ViewHolder viewHolder = null;
        // A null convertView means no recycled row is available, so a new row is inflated and
        // tagged; otherwise the holder stored in its tag is read back.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.report_inappropriate_list_item, parent, false);
            viewHolder.label = (TextView) convertView.findViewById(R.id.list_item_text);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.label.setText(context.getString(reason.getLabelResId()));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every reason row is clickable.
        return true;
    }

    public static class ViewHolder
    {
        TextView label;
    }
}
