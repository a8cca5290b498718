/*
 * Lists a category taxonomy, rooted at a key passed in the arguments, in an expandable list and
 * reports the tapped node. show() builds the arguments and swaps this fragment into the activity,
 * and onCreate resolves the key through TaxonomyManager. Selecting a node posts a SelectionEvent
 * on the default EventBus and goes back. The root node's title appears as a subtitle in a custom
 * action bar layout once the options menu has been created.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.ExpandableTreeAdapter;
import com.norlarix.model.TaxonomyManager;
import com.norlarix.model.filter.FilterTreeNode;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class CategoryHierarchyFragment extends SubPageFragment {

    private ListView listView;
    private ExpandableTreeAdapter categoryAdapter;
    private FilterTreeNode rootCategory;
    private TextView subtitleView;

    public static void show(PVActionBarActivity activity, String category) {
        CategoryHierarchyFragment fragment = new CategoryHierarchyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PV_CATEGORY_EXPANDABLE_LIST_ROOT", category);
        fragment.setArguments(bundle);
        // Replaces the current fragment rather than adding on top of it.
        activity.replaceFragment(fragment, "category.selection.fragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String rootCategoryKey = bundle.getString("PV_CATEGORY_EXPANDABLE_LIST_ROOT");
            // rootCategory stays null when there are no arguments; updateSubtitle then hides the
            // subtitle.
            rootCategory = TaxonomyManager.getInstance().getTaxonomyFor(rootCategoryKey);
        }
        subPageTitle = getString(R.string.category);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceStat) {
        super.initViews(rootView, savedInstanceStat);

        // Does nothing until onCreateOptionsMenu has found the subtitle view; that method calls it
        // again.
        updateSubtitle();

        // The list is looked up in the activity's view tree, not in rootView.
        listView = (ListView) getActivity().findViewById(R.id.expandable_list);

        categoryAdapter = new ExpandableTreeAdapter(getActivity(), rootCategory);
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each adapter item is cast to FilterTreeNode.
                FilterTreeNode category = (FilterTreeNode) parent.getAdapter().getItem(position);
                selectCategory(category);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.expandable_list_page;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            // The subtitle view belongs to the custom action bar layout returned by
            // getActionBarLayoutId().
            subtitleView = (TextView) getActivity().findViewById(R.id.sub_page_actionbar_sub_title);
            updateSubtitle();
        }
    }

    @Override
    protected
    @LayoutRes
    int getActionBarLayoutId() {
        return R.layout.category_filter_list_action_bar;
    }

    private void updateSubtitle() {
        if (subtitleView != null) {
            // Hidden when there is no root node or its title is empty.
            if (rootCategory == null) {
                subtitleView.setVisibility(View.GONE);
            } else {
                final String title = rootCategory.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(title);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void selectCategory(FilterTreeNode category) {
        // Listeners receive the node through the event bus before this page pops.
        EventBus.getDefault().post(new Events.SelectionEvent(category));
        goBack();
    }

    @Override
    public String getPageName() {
        return "hierarchy view";
    }
}
