/*
 * Groups stream for one user that shows a profile upsell view in place of the usual empty view
 * when the list is empty. The upsell view is looked up only when the USER argument equals the
 * signed-in account's id. Clicking the upsell opens a stream of recommended groups.
 */
package com.norlarix.app.feeds;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.MoreObjects;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;

public class UserGroupsVerticalStreamFragment extends PullToRefreshStreamFragment {
    private View upsellView;

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        Bundle args = MoreObjects.firstNonNull(getArguments(), new Bundle());
        // USER is read before super.initViews. launch always puts it into the arguments.
        String userId = args.getString("USER", null);
        super.initViews(contentView, savedInstanceState);
        // Only the signed-in user's own profile gets the upsell, so upsellView stays null for
        // every other user.
        if (userId.equals(AccountSession.getCurrentUserId())) {
            upsellView = contentView.findViewById(R.id.profile_groups_upsell);
        }
    }

    @Override
    public void setEmptyVisible(boolean isEmptyVisible) {
        // When upsell is present, it alone switches visibility and emptyView stays untouched. The
        // click listener is set again on each call.
        if (upsellView != null) {
            upsellView.setVisibility(isEmptyVisible ? View.VISIBLE : View.GONE);
            upsellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Context context = getContext();
                    // The context can be null if the fragment has been detached before the click
                    // arrives.
                    if (context != null) {
                        // Recommended groups load with null parameters and are tracked as
                        // "recommended-groups".
                        PVEntityVerticalStreamActivity.launch(context, 0, new EntityDataSource("1.0/group/recommended/stream", null),
                                getString(R.string.discover_groups), getString(R.string.no_groups), "recommended-groups");
                    }
                }
            });
        } else if (emptyView != null) {
            emptyView.setVisibility(isEmptyVisible ? View.VISIBLE : View.GONE);
        }
    }
}
