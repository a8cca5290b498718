/*
 * Previews one Thing taken from the hosting PVCreateActivity and lets the user confirm adding it.
 * onActivityCreated copies the host's item before calling super. initViews then binds the preview,
 * details card and add-item button, either at once for a loaded item or after a refresh whose
 * Volley response arrives in onResponse. Every add control sets addClicked and goes back, and
 * isAddClicked exposes that flag. Like events delivered on the main thread refresh the like button
 * when they concern the shown item.
 */
package com.norlarix.app.create.additem;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.baseUI.widgets.PVBigImgView;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.PVPriceOverlay;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.Thing;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;

import java.net.URL;

public class AddItemInterstitialFragment extends SubPageFragment implements View.OnClickListener, Response.Listener<Entity> {

    private Thing item;
    private PVBigImgView previewImage;
    private PVPriceOverlay priceOverlay;
    private PVBigImgView detailsPreviewImage;
    private TextView actionBarSubtitle;
    private Button addButton;
    private TextView cardTitleView;
    private TextView priceView;
    private TextView linkView;
    private CardView titleCard;
    private PVImageTextButton likeButton;
    /**
     * Reset to false in initViews; set to true by any of the four add controls in onClick.
     */
    private boolean addClicked;

    public boolean isAddClicked() {
        return addClicked;
    }

    /**
     * Only a PVCreateActivity host supplies an item. With any other host, or a null item, the
     * field keeps its current value, and onResume leaves the page if that value is null.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        Thing item3 = null;
        if (getActivity() instanceof PVCreateActivity) {
            item3 = ((PVCreateActivity) getActivity()).getItem();
        }
        if (item3 != null) {
            setItem(item3);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * subPageTitle is only overwritten for a non-null item, so a null item leaves the previous
     * title in place.
     */
    private void setItem(Thing item3) {
        item = item3;
        if (item != null) {
            subPageTitle = item.getLabel();
        }
    }

    public void onResume() {
        super.onResume();

        // With no item there is nothing to preview, so the page closes as soon as it resumes.
        if (item == null) {
            goBack();
        }
    }

    @Override
    public String getPageName() {
        return "editor item view";
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
        super.initViews(parentView, savedInstanceState);

        // All view setup is skipped for a null item; the fields stay null, which is why
        // updateLikeButton and updateSubtitle check before using them.
        if (item != null) {
            actionBar.setSubtitle(null);

            addClicked = false;

            // The preview image gets this fragment as its click listener, so tapping it counts as
            // adding the item.
            detailsPreviewImage = (PVBigImgView) parentView.findViewById(R.id.entity_preview_img);
            detailsPreviewImage.setOnClickListener(this);
            previewImage = (PVBigImgView) parentView.findViewById(R.id.entity_preview_img);
            priceOverlay = (PVPriceOverlay) parentView.findViewById(R.id.entity_overlay_text);
            bindPreview(item);

            titleCard = (CardView) parentView.findViewById(R.id.entity_details_title_card);
            titleCard.setOnClickListener(this);

            cardTitleView = (TextView) parentView.findViewById(R.id.entity_details_card_title);
            priceView = (TextView) parentView.findViewById(R.id.thing_details_card_price);
            linkView = (TextView) parentView.findViewById(R.id.thing_details_card_link);

            // The shared details layout's create, buy, share and like buttons are hidden and only
            // the add-item button is shown; updateLikeButton reveals the like button later.
            View createButton = parentView.findViewById(R.id.entity_create_btn);
            createButton.setVisibility(View.GONE);

            View buyButton = parentView.findViewById(R.id.entity_buy_btn);
            buyButton.setVisibility(View.GONE);

            View shareButton = parentView.findViewById(R.id.entity_share_btn);
            shareButton.setVisibility(View.GONE);

            likeButton = (PVImageTextButton) parentView.findViewById(R.id.entity_like_btn);
            likeButton.setVisibility(View.GONE);

            View addItemButton = parentView.findViewById(R.id.entity_add_item_btn);
            addItemButton.setVisibility(View.VISIBLE);
            addItemButton.setOnClickListener(this);

            // Details are bound first from whatever the item already holds. A loaded item goes
            // straight to onResponse; otherwise refresh calls onResponse back when the data
            // arrives.
            bindDetails();

            if (item.isLoaded()) {
                onResponse(item);
            } else {
                item.refresh(this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_item_interstitial;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The custom action-bar view from getActionBarLayoutId holds the subtitle and add button.
        // updateSubtitle is called here because actionBarSubtitle is null until this point, so
        // earlier calls from bindDetails changed nothing.
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();

        View customView = actionBar.getCustomView();

        actionBarSubtitle = (TextView) customView.findViewById(R.id.sub_page_actionbar_sub_title);

        addButton = (Button) customView.findViewById(R.id.item_add_button);
        addButton.setEnabled(true);
        addButton.setOnClickListener(this);

        updateSubtitle();

        // The tooltip key TOOLTIP_ADD_ITEM_BUTTON is the one onClick removes, so the hint goes
        // away once the user adds the item.
        activity.addTooltip("TOOLTIP_ADD_ITEM_BUTTON", activity.getString(R.string.tooltip_add_item_button), addButton,
                activity.getResources().getInteger(R.integer.tooltip_delay),
                com.appenguin.onboarding.ToolTip.AnimationType.FROM_MASTER_VIEW,
                com.appenguin.onboarding.ToolTip.Gravity.CENTER,
                com.appenguin.onboarding.ToolTip.Position.TOP);
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.add_item_interstitial_action_bar;
    }

    @Override
    public void onClick(View v) {
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        // The preview image, the title card, the action-bar add button and the in-page add button
        // all mean "add": each records the choice, clears the tooltip and closes the page.
        switch (v.getId()) {
            case R.id.entity_preview_img:
            case R.id.entity_details_title_card:
            case R.id.item_add_button:
            case R.id.entity_add_item_btn:
                addClicked = true;
                activity.removeTooltip("TOOLTIP_ADD_ITEM_BUTTON");
                goBack();
                break;

            // Toggles the like on the shown item with "editor" as the source argument.
            case R.id.entity_like_btn:
                item.toggleLike(activity, "editor");
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The price overlay is shown only for a Thing whose local-or-display price is non-empty, and
     * hidden for anything else.
     */
    private void bindPreview(Entity entity) {
        ImageLoader.bindEntity(previewImage, entity);
        if (entity instanceof Thing && !TextUtils.isEmpty(((Thing) entity).getLocalOrDisplayPrice())) {
            priceOverlay.setVisibility(View.VISIBLE);
            priceOverlay.setText(((Thing) entity).getLocalOrDisplayPrice());
        } else {
            priceOverlay.setVisibility(View.GONE);
        }
    }

    private void bindDetails() {
        cardTitleView.setText(item.getLabel());

        // The like button gets a click listener except when the host is a PVCreateActivity showing
        // liked items; in that mode updateLikeButton always renders it as liked.
        if (!(getActivity() instanceof PVCreateActivity) ||
                !((PVCreateActivity) getActivity()).isShowingLikedItems()) {
            likeButton.setOnClickListener(this);
        }

        // When both prices exist the local one comes first. A non-empty local price with an empty
        // display price shows no price at all, because the outer check is on the display price.
        if (!TextUtils.isEmpty(item.getDisplayPrice())) {
            priceView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.getLocalDisplayPrice())) {
                // Example: local display price "EUR 18" and display price "$20" give "EUR 18 ($20)".
                priceView.setText(String.format("%s (%s)", item.getLocalDisplayPrice(), item.getDisplayPrice()));
            } else {
                priceView.setText(item.getDisplayPrice());
            }
        } else {
            priceView.setVisibility(View.GONE);
        }

        // Only the URL's host is shown, uppercased; with no URL or no host the link text is left
        // as it was.
        URL link = item.getDisplayUrl();
        if (link != null && link.getHost() != null) {
            linkView.setText(item.getDisplayUrl().getHost().toUpperCase());
        }

        // Repeats the title and subtitle update so that data loaded by refresh replaces what the
        // first bind showed.
        if (item instanceof Thing) {
            subPageTitle = item.getLabel();

            updateSubtitle();
        }
    }

    private void updateSubtitle() {
        // Does nothing until the item has a display URL with a non-empty host and the action-bar
        // subtitle view exists; until then the subtitle keeps its layout state.
        if (item != null && item.getDisplayUrl() != null) {
            String host = item.getDisplayUrl().getHost();
            if (!TextUtils.isEmpty(host) && actionBarSubtitle != null) {
                actionBarSubtitle.setText(host);
                actionBarSubtitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a SliderRefreshEvent on every back step handled here, including the one triggered by
     * an add click.
     */
    @Override
    public boolean handleBack() {
        // Posts a refresh event every time the back step is handled here, before the result is returned.
        de.greenrobot.event.EventBus.getDefault().post(new Events.SliderRefreshEvent());
        return super.handleBack();
    }

    private void updateLikeButton() {
        if (likeButton != null) {
            likeButton.setVisibility(View.VISIBLE);
            // The expression groups as (host is PVCreateActivity and showing liked items) ? true :
            // item.getLiked(), so in liked-items mode the button always shows as liked. The count
            // text and heart icon follow from that value.
            boolean liked = getActivity() instanceof PVCreateActivity &&
                    ((PVCreateActivity) getActivity()).isShowingLikedItems() ? true : item.getLiked();
            ViewUtils.setLikeTextStyle(likeButton.getButtonTextView(), liked, false);
            likeButton.setText(String.valueOf(item.getLikeCount()));
            likeButton.setImageResource(liked ? R.drawable.ic_like_filled_red_48px
                    : R.drawable.ic_like_empty_black_48px);
        }
    }

    /**
     * EventBus calls this on the main thread. Only LIKE events whose entity equals the shown item
     * update the button, and event.entity must be non-null for the equals call.
     */
    public void onEventMainThread(Events.ActionEvent event) {
        if (event.entity.equals(item)) {
            switch (event.type) {
                case LIKE:
                    updateLikeButton();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reached either directly from initViews or as the Volley callback after refresh; responses
     * that are not a Thing are ignored.
     */
    public void onResponse(Entity response) {
        if (response instanceof Thing) {
            updateLikeButton();
            bindDetails();
        }
    }
}
