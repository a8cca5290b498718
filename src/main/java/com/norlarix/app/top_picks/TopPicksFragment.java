/*
 * Shows the top-picks stream from a "mobile.topic" data source with the topic "Everything". It can
 * add a header above the stream that features a set the user has just published. newInstance puts
 * the source and an optional set key into the arguments, and onCreate resolves that key through
 * the model cache into publishedSet. initViews shows and binds the header only when that set was
 * found and no refresh has happened yet. The refresh flag survives recreation through saved state,
 * so once a pull-to-refresh hides the header it stays hidden.
 */
package com.norlarix.app.top_picks;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.app.feeds.PullToRefreshStreamFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.json.JsonObject;

public class TopPicksFragment extends PullToRefreshStreamFragment {

    private RelativeLayout toastLayout;
    private Runnable pendingHide;
    private SetModel publishedSet;
    /**
     * Created only when a published set is found, so the callback-removal step in hideToast can
     * run only in that case.
     */
    private Handler handler;
    private FrameLayout onboardingTips;
    /**
     * Becomes true on the first pull-to-refresh; it is saved under "HAS_STREAM_REFRESHED" and
     * decides whether initViews shows the header.
     */
    private boolean hasStreamRefreshed = false;

    /**
     * Both null and an empty setKey leave the key out of the arguments, so onCreate then finds no
     * published set.
     */
    public static TopPicksFragment newInstance(String setKey) {
        TopPicksFragment cf = new TopPicksFragment();
        Bundle args = new Bundle();

        JsonObject params = new JsonObject();
        params.putString("topic", "Everything");
        EntityDataSource<Entity, DataSourceItem> forYouDS = new EntityDataSource<Entity, DataSourceItem>(
                "mobile.topic", params);
        DataSourceRegistry.getInstance().saveSource(args, forYouDS);
        if (!TextUtils.isEmpty(setKey)) {
            args.putString("NEWLY_PUBLISHED_SET_KEY", setKey);
        }
        cf.setArguments(args);

        return cf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("NEWLY_PUBLISHED_SET_KEY")) {
            String publishedSetKey = args.getString("NEWLY_PUBLISHED_SET_KEY", null);
            if (!TextUtils.isEmpty(publishedSetKey)) {
                Entity entity = ModelCache.getInstance().getByKey(publishedSetKey);
                // The key is looked up only in the in-memory model cache. If the entry is absent
                // or is not a SetModel, publishedSet stays null and the header is never shown.
                if (entity instanceof SetModel) {
                    publishedSet = (SetModel) entity;
                    handler = new Handler();
                }
            }
        }
        // Restoring the flag keeps the header hidden after recreation once the stream has been
        // refreshed.
        if (savedInstanceState != null) {
            hasStreamRefreshed = savedInstanceState.getBoolean("HAS_STREAM_REFRESHED", false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideToast();
    }

    /**
     * Stops the toast's animation, cancels a queued hide runnable, hides the toast and makes the
     * onboarding tips visible again. Every view is null-checked because these fields are filled
     * only after bindHeader has run.
     */
    private void hideToast() {
        if (toastLayout != null) {
            toastLayout.clearAnimation();
        }
        if (handler != null && pendingHide != null) {
            handler.removeCallbacks(pendingHide);
            pendingHide = null;
        }
        if (toastLayout != null) {
            toastLayout.setVisibility(View.GONE);
        }
        if (onboardingTips != null) {
            onboardingTips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        // The published-set header is only shown until the stream has been refreshed once
        if (!hasStreamRefreshed && publishedSet != null) {
            showHeader();
            bindHeader();
        } else {
            hideHeader();
        }
    }

    /**
     * Looks up the header's views, then wires the creator row to open the creator's profile and
     * the set card to open the set. It then fills in the image, the title and the "created by"
     * line. It dereferences publishedSet without a check, so it depends on the non-null check in
     * initViews.
     */
    private void bindHeader() {
        View view = getHeaderView();
        onboardingTips = (FrameLayout) view.findViewById(R.id.onboarding_tips);
        final PVSquareImgView setImage = (PVSquareImgView) view.findViewById(R.id.set_image);
        final TextView titleView = (TextView) view.findViewById(R.id.title_view_title);
        final TextView subTitleView = (TextView) view.findViewById(R.id.title_view_sub_title);
        final PVSquareImgView iconView = (PVSquareImgView) view.findViewById(R.id.title_view_icon);
        toastLayout = (RelativeLayout) view.findViewById(R.id.toast_layout_root);
        view.findViewById(R.id.title_view_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publishedSet != null && publishedSet.getCreator() != null) {
                    PVSubActionActivity.startUserProfile(TopPicksFragment.this.getActivity(), publishedSet.getCreator(),
                            "stream-set-creator");
                }
            }
        });
        view.findViewById(R.id.published_set_on_header_view_card_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (publishedSet != null) {
                            openEntity(publishedSet);
                        }
                    }
                });
        // A set that is not featured is loaded first and the views are filled in the listener. A
        // featured set is bound right away from what the model already holds. The listener ignores
        // its entity argument and reads publishedSet instead.
        if (!publishedSet.isFeatured()) {
            publishedSet.load(new Response.Listener<Entity>() {

                @Override
                public void onResponse(Entity entity) {
                    ImageLoader.bindEntity(setImage, publishedSet);
                    ImageLoader.bindEntity(iconView, publishedSet.getCreator());
                    titleView.setText(publishedSet.getLabel());
                    // created_by is used as a format string whose single argument is the creator's
                    // label; getCreator must be non-null here.
                    String creator = String.format(ViewUtils.getString(R.string.created_by), publishedSet.getCreator()
                            .getLabel());
                    subTitleView.setText(creator);
                }
            });
        } else {
            ImageLoader.bindEntity(setImage, publishedSet);
            ImageLoader.bindEntity(iconView, publishedSet.getCreator());
            titleView.setText(publishedSet.getLabel());
            String creator = String.format(ViewUtils.getString(R.string.created_by), publishedSet.getCreator()
                    .getLabel());
            subTitleView.setText(creator);
        }
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_top_picks);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.published_on_board_set_on_header_view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("HAS_STREAM_REFRESHED", hasStreamRefreshed);
    }

    /**
     * The flag is set before the header is hidden, so later view rebuilds and saved state also
     * keep the header hidden.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        hasStreamRefreshed = true;
        hideToast();
        hideHeader();
    }

}
