/*
 * Flattens experiments into one list of rows for a ListView. Each experiment with at least one
 * bucket adds a header row, followed by one row per bucket. Header rows report view type 1 and
 * bucket rows type 0. getView reuses a recycled view only when its tag holder matches the row's
 * type. Only bucket rows are enabled. Their holders keep the experiment and bucket, so a click
 * handler can read them from the view's tag.
 */
package com.norlarix.app.experiment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.model.experiment.ExperimentBucket;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapter for experiment list.  Contains headers, each followed by its items. The header contains
 * name and description of experiment. The item contains bucket name and probability.
 *
 * Uses different layouts for header and items. Overrides isEnabled() so that headers can't be
 * clicked.
 */
public class ExperimentListAdapter extends BaseAdapter {

    /**
     * setExperiments refills this same list object rather than replacing it.
     */
    private ArrayList<ExperimentRow> entries;
    private final LayoutInflater inflater;
    private Context context;

    public ExperimentListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        entries = new ArrayList<ExperimentRow>();
    }

    /**
     * Builds the new rows first, then swaps them in. The caller must call notifyDataSetChanged.
     * Example: A with buckets x and y, plus B with no buckets, gives rows [A header, A/x, A/y].
     */
    public void setExperiments(ArrayList<Experiment> experiments) {
        ArrayList<ExperimentRow> entriesList = new ArrayList<ExperimentRow>();

        for (Experiment experiment : experiments) {
            ArrayList<ExperimentBucket> buckets = experiment.getBuckets();
            // An experiment with null or empty buckets is skipped entirely, so it gets no header
            // either.
            if (buckets == null || buckets.size() == 0) {
                continue;
            }
            // construct a header item
            ExperimentRow row = new ExperimentRow(experiment, null);
            entriesList.add(row);

            for (ExperimentBucket bucket : buckets) {
                ExperimentRow bucketRow = new ExperimentRow(experiment, bucket);
                entriesList.add(bucketRow);
            }
        }

        entries.clear();
        entries.addAll(entriesList);
    }

    @Override
    public int getItemViewType(int position) {
        ExperimentRow vo = null;
        if (position < entries.size()) {
            vo = entries.get(position);
        }

        // A position past the end reports the header type, so isEnabled is false for it.
        return vo != null
                ? (vo.isHeader ? 1 : 0)
                : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the values 0 and 1 returned by getItemViewType.
        return 2;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (position >= entries.size()) {
            return null;
        }

        int viewType = getItemViewType(position);
        // Any nonzero type is treated as a header.
        boolean isHeader = viewType != 0;
        ViewHolder currentViewHolder;

        // A new row is inflated when there is no view, when its tag is neither holder type, or
        // when the holder's type differs from this row's. Otherwise the existing holder is reused.
        if (view == null
                || !(view.getTag() instanceof HeaderViewHolder)
                && !(view.getTag() instanceof ItemViewHolder)
                || (view.getTag() instanceof HeaderViewHolder) && !isHeader
                || (view.getTag() instanceof ItemViewHolder) && isHeader) {
            if (isHeader) {
                currentViewHolder = new HeaderViewHolder();

                final LayoutInflater li = LayoutInflater.from(context);
                view = li.inflate(R.layout.experiment_list_header, parent, false);

                ((HeaderViewHolder) currentViewHolder).nameView = (TextView) view
                        .findViewById(R.id.experiment_name);
                ((HeaderViewHolder) currentViewHolder).descriptionView = (TextView) view
                        .findViewById(R.id.experiment_description);
            } else {
                currentViewHolder = new ItemViewHolder();

                final LayoutInflater li = LayoutInflater.from(context);
                view = li.inflate(R.layout.experiment_list_item, parent, false);

                ((ItemViewHolder) currentViewHolder).nameView = (TextView) view
                        .findViewById(R.id.experiment_bucket_name);
                ((ItemViewHolder) currentViewHolder).probabilityView = (TextView) view
                        .findViewById(R.id.experiment_bucket_probability);
            }

            // The tag keeps the holder with the view, and ExperimentListFragment reads it on
            // click.
            view.setTag(currentViewHolder);
        } else {
            currentViewHolder = (ViewHolder) view.getTag();
        }

        ExperimentRow row = entries.get(position);
        // The holder's flag matches the row type, because of the check above.
        if (currentViewHolder.isHeaderRow) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) currentViewHolder;
            if (row.experiment != null) {
                headerHolder.nameView.setText(row.experiment.getName());
                // An empty description is hidden, so the header shrinks to just the name.
                if (TextUtils.isEmpty(row.experiment.getDescription())) {
                    headerHolder.descriptionView.setText("");
                    headerHolder.descriptionView.setVisibility(View.GONE);
                } else {
                    headerHolder.descriptionView.setText(row.experiment.getDescription());
                    headerHolder.descriptionView.setVisibility(View.VISIBLE);
                }
            } else {
                headerHolder.nameView.setText("");
                headerHolder.descriptionView.setText("");
                headerHolder.descriptionView.setVisibility(View.GONE);
            }
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) currentViewHolder;
            // The experiment and bucket are stored on the holder for the click handler.
            itemHolder.experiment = row.experiment;
            itemHolder.bucket = row.bucket;

            if (row.bucket != null) {
                itemHolder.nameView.setText(row.bucket.getName());
                // The bucket equal to the experiment's selected bucket is bold; all others are
                // light.
                if (row.bucket.equals(row.experiment.getSelectedBucket())) {
                    itemHolder.nameView.setTextAppearance(context,
                            R.style.pv_pressable_child_text_style_small_bold);
                } else {
                    itemHolder.nameView.setTextAppearance(context,
                            R.style.pv_pressable_child_text_style_small_light);
                }
                itemHolder.probabilityView.setText(formatPercent(row.bucket.getProbability()));
            } else {
                itemHolder.nameView.setText("");
                itemHolder.probabilityView.setText("");
            }
        }

        return view;
    }

    private String formatPercent(double d) {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        percentInstance.setMaximumFractionDigits(0);
        // Multiplies by 100 and rounds to a whole percent, e.g. 0.333 becomes "33%" in the default
        // locale's pattern.
        return percentInstance.format(d);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only bucket rows (type 0) can be clicked.
        return getItemViewType(position) == 0;
    }

    /**
     * Holds the views of a header or item row.
     */

    private static class ViewHolder {
        /**
         * Set only by the subclass constructors: true for headers, false for items.
         */
        boolean isHeaderRow;
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView nameView;
        TextView descriptionView;


        public HeaderViewHolder() {
            isHeaderRow = true;
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        TextView nameView;
        TextView probabilityView;

        /**
         * Filled in by getView and read back through the getters in onItemClick.
         */
        Experiment experiment;
        ExperimentBucket bucket;

        public ItemViewHolder() {
            isHeaderRow = false;
        }

        public ExperimentBucket getBucket() {
            return bucket;
        }

        public Experiment getExperiment() {
            return experiment;
        }
    }

    private static class ExperimentRow {

        public boolean isHeader = false;
        public Experiment experiment;
        public ExperimentBucket bucket;

        /**
         * A null bucket marks the row as a header.
         */
        public ExperimentRow(Experiment experiment, ExperimentBucket bucket) {
            this.experiment = experiment;
            this.bucket = bucket;
            if (bucket == null) {
                isHeader = true;
            }
        }
    }
}
