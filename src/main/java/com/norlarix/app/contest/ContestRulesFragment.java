/*
 * Shows a contest's rules and items in a two-column grid. onCreate looks up the contest in
 * ModelCache by the key string in the fragment arguments. initViews sets up the grid and, once the
 * contest is loaded, hands it to the RulesAdapter from createAdapter, which then fills its
 * headers, item cells and footer. The back key closes the whole host activity.
 */
package com.norlarix.app.contest;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.RecyclerFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;

public class ContestRulesFragment extends RecyclerFragment {
    /**
     * Stays null when there are no arguments or the cache has no entry for the key. In that case
     * initViews loads nothing and the adapter never gets a contest.
     */
    private Contest contest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String contestKey = args.getString("FRAGMENT_ARG_CONTEST_KEY");
            contest = (Contest) ModelCache.getInstance().getByKey(contestKey);
        }
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The cast holds because createAdapter returns a RulesAdapter. Header rows are
                // subtracted before asking for the section and the offset.
                RulesAdapter adapter = (RulesAdapter)getAdapter();
                int adjustedPosition = position - adapter.getHeaderCount();
                int sectionIndex = adapter.getSectionIndex(adjustedPosition);
                int itemOffset = adapter.getItemOffset(adjustedPosition);
                // only item cells share a row; everything else takes both columns
                return sectionIndex >= 0 && itemOffset >= 0 ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(GridSpacingDecoration.create(getActivity(),
                R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_view_divider_height,
                R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_item_bottom_margin, 2));
        if (contest != null) {
            final Response.Listener<Entity> rulesCallback = new Response.Listener<Entity>() {
                @Override
                public void onResponse(Entity response) {
                    RulesAdapter rulesAdapter = (RulesAdapter)getAdapter();
                    rulesAdapter.setContest(contest);
                }
            };
            // An already loaded contest goes straight to the callback on this thread. Otherwise
            // load calls it later, and only then does the adapter get the contest and its items.
            if (contest.isLoaded()) {
                rulesCallback.onResponse(contest);
            } else {
                contest.load(rulesCallback);
            }
        }
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new RulesAdapter(getContext());
    }

    @Override
    public void onFooterAttached(View footer, int position) {
    }

    @Override
    public boolean handleBack() {
        boolean isHandled = false;
        Activity activity = getActivity();
        // Finishes the activity instead of popping the fragment. When the fragment is detached,
        // the back press is reported as unhandled.
        if (activity != null) {
            activity.finish();
            isHandled = true;
        }
        return isHandled;
    }
}
