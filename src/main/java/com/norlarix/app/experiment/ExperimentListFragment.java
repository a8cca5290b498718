/*
 * Shows the experiment list and lets a developer pick a bucket, clear the stored selections or
 * switch to another user. Each start and each change reloads experiments through
 * Experiment.resetExperiments. The callback refills the adapter and switches between the list and
 * the empty text. A click on a bucket row reads the holder from the view's tag and looks up the
 * current experiment by name. It then stores the bucket and saves the cookie before reloading.
 */
package com.norlarix.app.experiment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.app.baseUI.widgets.PVListView;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.model.experiment.ExperimentBucket;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;

import java.util.ArrayList;

/**
 * A page controller for the full experiment list
 */
public class ExperimentListFragment extends ActionBarFragment implements AdapterView.OnItemClickListener {

    private ExperimentListAdapter adapter;
    private PVListView listView;
    protected TextView emptyView;
    private Button clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        adapter = new ExperimentListAdapter(getActivity());
        listView = (PVListView) v.findViewById(R.id.experiment_list_view);
        listView.setAdapter(adapter);
        listView.setExpanded(true);

        emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyText());

        // The empty view is registered with the list but starts hidden. The reload callback sets
        // both visibilities explicitly.
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);

        clearButton = (Button) v.findViewById(R.id.clear_sticky_experiments_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the cookie is cleared, the list is reloaded to show the resulting
                // selections.
                Experiment.clearCookie();

                ViewUtils.showToast(getResources().getString(
                        R.string.sticky_experiments_cleared),
                        getActivity());
                reloadExperiments();
            }
        });

        // Add an option to quickly swap user for experiments
        final EditText userField = (EditText) v.findViewById(R.id.become_user);
        final Button becomeButton = (Button) v.findViewById(R.id.become_btn);

        // The Done action switches to the typed user. The listener returns true for every action,
        // so all editor actions are consumed even when nothing happens.
        userField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String user = userField.getText().toString();
                    AccountSession.switchToUser((PVActionBarActivity) getActivity(), user);
                }
                return true;
            }
        });

        becomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String user = userField.getText().toString();
                AccountSession.switchToUser((PVActionBarActivity) getActivity(), user);
            }
        });
    }

    private String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_results);
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.experiment_list_fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so returning to the screen shows current selections.
        reloadExperiments();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        // Header rows carry a HeaderViewHolder and are ignored here.
        if (!(tag instanceof ExperimentListAdapter.ItemViewHolder)) {
            return;
        }
        ExperimentListAdapter.ItemViewHolder holder = (ExperimentListAdapter.ItemViewHolder) tag;

        // Change the selected bucket.
        Experiment experiment = holder.getExperiment();
        if (experiment == null) {
            return;
        }

        // Look up the current experiment to get fresh buckets.
        Experiment freshExperiment = Experiment.getExperiment(experiment.getName());

        ExperimentBucket bucket = holder.getBucket();
        // Picking the bucket that is already selected changes nothing.
        if (freshExperiment == null
                || bucket == null
                || bucket.equals(freshExperiment.getSelectedBucket())) {
            // no update.
            return;
        }

        freshExperiment.setSelectedBucket(bucket);
        // The new selection is saved before the reload starts.
        freshExperiment.saveCookie();

        reloadExperiments();

        // For example, "layout = variant_b" is put into the experiment_updated text.
        ViewUtils.showToast(String.format(
                getResources().getString(R.string.experiment_updated),
                String.format("%s = %s", freshExperiment.getName(), bucket.getName())),
                getActivity());
    }

    private void reloadExperiments() {
        showLoading(false);
        Experiment.resetExperiments(new Experiment.ExperimentResultListener() {
            @Override
            public void onResult(boolean success) {
                // Loading is hidden whether or not the load succeeded. On failure the adapter
                // keeps its old rows.
                hideLoading();

                if (success) {
                    // Rows follow the iteration order of the map's values.
                    ArrayList<Experiment> experiments = new ArrayList<Experiment>(
                            Experiment.getExperiments().values());
                    adapter.setExperiments(experiments);
                    adapter.notifyDataSetChanged();

                    if (experiments.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

}
