/*
 * Hosts the canvas fragment and an item panel inside a sliding-up panel, and keeps them in step
 * with the panel's state. initViews installs both child fragments and registers this class as the
 * panel's slide listener. From then on, the panel callbacks update the item panel's collapsed
 * flag, clear the canvas selection, remove the add-item tooltip and refresh the create activity's
 * done button. Back handling and the reported page name both follow the panel state. expandPanel
 * and collapsePanel do nothing, and the state queries return false, until initViews has set the
 * panel.
 */
package com.norlarix.app.create.editor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.app.baseUI.widgets.slidingUpPanel.SlidingUpPanelLayout;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.additem.ItemPanelFragment;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

public class CreateSliderFragment extends ActionBarFragment implements SlidingUpPanelLayout.PanelSlideListener {

    private CanvasFragment canvasFragment;
    /**
     * Both stay null until initViews runs; onResume and the panel callbacks use them without null
     * checks, so they depend on initViews having run first.
     */
    private ItemPanelFragment itemPanel;
    private SlidingUpPanelLayout slidingPanel;

    /**
     * The canvas fragment is created once per instance, so getCanvasFragment and expandPanel can use
     * it before initViews runs.
     */
    public CreateSliderFragment() {
        super();
        this.canvasFragment = new CanvasFragment();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        // Both transactions use replace, so running initViews again swaps in the new instances
        // rather than stacking fragments in the same containers.
        fm.beginTransaction().replace(R.id.slider_canvas_fragment, canvasFragment, "PVCanvasFragment").commit();
        Bundle itemPickerArgs = new Bundle();
        itemPickerArgs.putInt("DEFAULT_TAB_INDEX", 0);
        this.itemPanel = new ItemPanelFragment();
        fm.beginTransaction().replace(R.id.slider_picking_items_fragment, itemPanel, "PVAddItemPanelFragment").commit();
        this.slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.parallax_scroll);
        this.slidingPanel.setPanelSlideListener(this);
        final int panelHeight = ViewUtils.getDimension(R.dimen.canvas_sliding_panel_height);
        this.slidingPanel.setPanelHeight(panelHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only COLLAPSED counts as collapsed; expanded, anchored, hidden and mid-drag states all
        // tell the item panel it is open, which matches the panel callbacks below.
        if (this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            this.itemPanel.setPanelCollapsed(true);
        } else {
            this.itemPanel.setPanelCollapsed(false);
        }

    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Any upward movement, even a small fraction, dismisses the add-item tooltip; the check
        // runs for every slide callback with a positive offset.
        if (slideOffset > 0.0F) {
            Activity activity = this.getActivity();
            if (activity instanceof PVActionBarActivity) {
                ((PVActionBarActivity) activity).removeTooltip("TOOLTIP_ADD_ITEM");
            }
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        this.onTriggered();
        this.itemPanel.setPanelCollapsed(true);
        Activity activity = this.getActivity();
        if (activity instanceof PVCreateActivity) {
            // The done button update is posted to this thread's looper, so it runs after the
            // current collapse callback returns rather than inside it.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    ((PVCreateActivity) activity).updateDoneButton();
                }
            });
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        // The canvas selection is cleared first, so no canvas item stays selected while the user
        // picks items in the expanded panel.
        this.canvasFragment.clearSelection();
        this.itemPanel.setPanelCollapsed(false);
        this.onTriggered();
    }

    @Override
    public void onPanelAnchored(View panel) {
        // Anchored and hidden states are both reported to the item panel as not collapsed.
        this.itemPanel.setPanelCollapsed(false);
    }

    @Override
    public void onPanelHidden(View panel) {
        this.itemPanel.setPanelCollapsed(false);
    }

    public CanvasFragment getCanvasFragment() {
        return this.canvasFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.canvas_slider_container_fragment;
    }

    /**
     * Does nothing before initViews. The canvas selection is cleared before the state change, as
     * onPanelExpanded also does.
     */
    public void expandPanel() {
        if (this.slidingPanel != null) {
            if (this.canvasFragment != null) {
                this.canvasFragment.clearSelection();
            }

            this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }

    }

    public void collapsePanel(boolean animated) {
        if (this.slidingPanel != null) {
            this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

    }

    /**
     * Both queries return false while the panel has not been created yet.
     */
    public boolean isPanelCollapsed() {
        return this.slidingPanel != null && this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    public boolean isPanelExpanded() {
        return this.slidingPanel != null && this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    public boolean isShowingLikedItems() {
        return this.itemPanel != null && this.itemPanel.isShowingLikedItems();
    }

    @Override
    public boolean handleBack() {
        // Back is consumed here only when the panel is fully expanded, by collapsing it; in any
        // other state, anchored included, the parent class decides.
        boolean isHandled = true;
        if (this.isPanelExpanded()) {
            this.collapsePanel(true);
        } else {
            isHandled = super.handleBack();
        }

        return isHandled;
    }

    @Override
    public String getPageName() {
        // An expanded panel reports the item panel's current page name and a collapsed panel
        // reports the canvas page name. Any other state, or no panel yet, gives an empty string.
        // For example, an anchored panel yields "" even though both child fragments exist.
        return this.slidingPanel == null?"":(this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && this.itemPanel != null?this.itemPanel.getCurrentPageName():(this.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && this.canvasFragment != null?this.canvasFragment.getPageName():""));
    }

    /**
     * When the event's reference still resolves to a view, the sliding panel is given that view as
     * its scroll view; if get returns null, the previous scroll view stays.
     */
    public void onEventMainThread(Events.ScrollViewEvent evt) {
        ViewGroup scrollView = evt.scrollViewRef.get();
        if (scrollView != null) {
            this.slidingPanel.setScrollView(scrollView);
        }

    }

    /**
     * A slider refresh event runs the same onTriggered step that panel collapse and expansion use.
     */
    public void onEventMainThread(Events.SliderRefreshEvent evt) {
        this.onTriggered();
    }
}
