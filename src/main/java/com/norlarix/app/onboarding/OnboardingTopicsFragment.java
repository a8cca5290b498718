/*
 * Shows a paged list of onboarding topics loaded through an EntityDataSource built for the
 * "1.0/onboarding/topics" path. newInstance registers that source in the argument bundle through
 * DataSourceRegistry, and initViews calls setupDataSource once the base views and the skip button
 * are ready. Tapping a topic row opens the create screen with that topic. The skip button opens
 * login/register for a result, and an OK result clears the create preferences and moves on to top
 * picks. reloadTopics resets the same source and loads its first page again.
 */
package com.norlarix.app.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.PagedListFragment;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.PVOnboardingTopic;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.MultiValueMap;

/**
 * Fragment for rendering onboarding topics list.
 *
 */
public class OnboardingTopicsFragment extends PagedListFragment<PVOnboardingTopic> implements View.OnClickListener {


    MultiValueMap<String, PVOnboardingTopic> topicCache = new MultiValueMap<>();

    public static OnboardingTopicsFragment newInstance() {
        final OnboardingTopicsFragment fragment = new OnboardingTopicsFragment();
        final Bundle extras = new Bundle();
        final EntityDataSource source = new EntityDataSource<>("1.0/onboarding/topics", null);
        // The registry stores the source in extras before setArguments, so the source is part of
        // the fragment's arguments from the start.
        DataSourceRegistry.getInstance().saveSource(extras, source);
        fragment.setArguments(extras);
        return fragment;
    }


    @Override
    protected void initViews(final View currentView, final Bundle savedInstanceState) {

        // The base class builds its views first; the skip button lookup below expects the inflated
        // onboard_topics layout to be in place.
        super.initViews(currentView, savedInstanceState);

        Button skipToSignUpButton = (Button)currentView.findViewById(R.id.skip_to_sign_up_button);
        skipToSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PVLoginAndRegisterActivity.class);
                // This extra tells the login/register screen that onboarding was skipped at the
                // "topics" step.
                intent.putExtra("SKIPPED_ONBOARDING_FROM", "topics");
                // The request is started from the fragment, so the result comes back to this
                // fragment's onActivityResult, where request code 1 is matched.
                startActivityForResult(intent, 1);
            }
        }) ;

        // This runs after the base views exist, so the list the source feeds is already in place.
        setupDataSource();

    }

    /* (non-Javadoc)
     * @see com.norlarix.app.baseUI.fragment.PagedListFragment#getActionBarLayoutId()
     */
    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.norlarix.app.baseUI.fragment.PagedListFragment#hasActionBarMenu()
     */
    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.norlarix.app.baseUI.fragment.PagedListFragment#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.onboard_topics;
    }

    @Override
    public BaseAdapter createAdapter() {
        // The adapter reads from the same dataSource that reloadTopics later resets and reloads.
        return new TopicListAdapter(this.dataSource, getActivity());
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.onboard_topics_headerview;
    }

    @Override
    protected int getFooterLayoutId() {
        return R.layout.inspiration_list_loading_view;
    }

    @Override
    protected String getEmptyText() {
        // The string is looked up through the application instance, so an attached activity is not
        // needed.
        return PVApplication.getInstance().getString(R.string.no_topics);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Object viewTag = view.getTag();
        // Only rows whose tag is a TopicViewHolder are handled; any other tag, or a null one, is
        // ignored.
        if (viewTag instanceof TopicListAdapter.TopicViewHolder) {
            PVOnboardingTopic topic = ((TopicListAdapter.TopicViewHolder) viewTag).topic;
            if(topic != null) {
                // Unlike onActivityResult, this cast has no instanceof check, so the host activity
                // must be a PVActionBarActivity.
                PVCreateActivity.openWithOnboardingTopic(topic, (PVActionBarActivity)getActivity());
            }
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login returns with a code other than RESULT_OK, and the user stays
        // on the topics list.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 1:
                    // back from the login / register screen
                    FragmentActivity activity = this.getActivity();

                    if(activity instanceof PVActionBarActivity) {
                        // Stored create preferences are cleared before the app moves to top picks.
                        PVCreateActivity.clearPreferences();
                        ((PVActionBarActivity)activity).startActivityOfClass(PVTopPicksActivity.class);
                    }
                    break;
            }
        }
    }

    /**
     * Resets the source and loads its first page with this fragment as the listener; does nothing
     * if no source was set up.
     */
    public void reloadTopics(){
        if(dataSource != null){
            dataSource.reset();
            dataSource.loadFirstPage(this);
        }
    }
}
