/*
 * Hosts the collage canvas: EditorItem views in a frame, kept in a list whose order is their
 * drawing order, with undo, redo and fit buttons, a toolbar menu and a slide-down picker for item
 * tools. Items enter through createItem, which addItemAt, duplicateItem and applyLayout call, and
 * they leave through removeItem, clearItems or a failed image load. Bulk steps set listener to
 * null and then restore it, so CanvasListener gets one summary callback instead of one per item.
 * Layouts travel as JSON with a z-sorted items array and a viewport, and undo and redo rebuild the
 * canvas from such layouts through applyLayout.
 */
package com.norlarix.app.create.editor;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.canvas.CameraUploadElement;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.app.create.open.PVOpenSetActivity;
import com.norlarix.model.ImageModel;
import com.norlarix.model.ThingLoader;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.GeometryUtils;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.analytics.UserAttributes;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanvasFragment extends ActionBarFragment implements View.OnClickListener, EditorItem.ItemClickListener, EditorItem.ItemChangeListener, HistoryListener {
    /**
     * Names the three canvas buttons: onClick maps button ids to these values, and
     * setControlEnabled maps them back to buttons.
     */
    enum EditControl {
        EDIT_CONTROL_UNDO,
        EDIT_CONTROL_REDO,
        EDIT_CONTROL_FIT,
    }

    /**
     * Visible only while items is empty; updateEmptyMessage keeps it in step.
     */
    private View emptyMessageView;
    private Toolbar toolbar;
    private Button undoButton;
    private Button redoButton;
    private Button fitButton;
    /**
     * Looked up in setBlurOverlay the first time it is needed, then kept here.
     */
    private View tabsBlurView;


    // notifies the listener of a changed item without holding the fragment strongly
    private static class PendingItemRunnable implements Runnable {
        /**
         * Weak, so a message still queued on the handler does not keep a destroyed fragment
         * reachable; once the fragment has been collected, run does nothing.
         */
        WeakReference<CanvasFragment> canvasRef = null;
        /**
         * onItemChanged overwrites this before each post, so run reports whichever item changed
         * last, which may not be the one that queued the message.
         */
        EditorItem item = null;

        PendingItemRunnable(CanvasFragment canvas) {
            canvasRef = new WeakReference<CanvasFragment>(canvas);
        }

        @Override
        public void run() {
            if (canvasRef != null) {
                final CanvasFragment canvas = canvasRef.get();
                if (canvas != null) {
                    // The listener is read when the runnable runs, so a listener silenced or
                    // replaced after the post decides whether anything is reported.
                    CanvasListener listener = canvas.listener;
                    if (listener != null)
                        listener.onItemMoved(canvas, item);
                }
            }
        }
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it;
     * onItemChanged uses it to defer onItemMoved calls.
     */
    private final Handler handler = new Handler();
    /**
     * One shared runnable serves every change notification; its item field holds the most recent
     * changed item.
     */
    private final PendingItemRunnable selectRunnable = new PendingItemRunnable(this);

    /**
     * Many methods save this, set it to null during bulk work and then restore it. That suppresses
     * the per-item onItemAdded and onItemMoved calls made in between.
     */
    private CanvasListener listener = null;
    /**
     * When null, fitting aims at the root view's 0, 0, width, height rectangle.
     */
    private FitBoundsProvider boundsProvider = null;

    private EditorItemController editorController = null;
    private FrameLayout canvasFrame = null;
    private FrameLayout controlPickerContainer = null;

    /**
     * List order is z-order: after bringItemsToFront, index 0 is drawn lowest, and the arrow
     * checks compare neighbours in this list. The list is copy-on-write, so loops over it can
     * remove items without disturbing the walk.
     */
    private List<EditorItem> items = new CopyOnWriteArrayList<EditorItem>();
    /**
     * True while a remove or flip animation runs; onOptionsItemSelected swallows menu selections
     * while it is set.
     */
    private boolean animating = false;
    /**
     * Stops showSubmenu from starting a second slide while the picker container is still moving.
     */
    private boolean submenuAnimating = false;
    /**
     * Raised by createItem and addPendingCount, lowered (never below zero) by ItemChangedEvent,
     * and reset to zero by both clear methods. hideLoading runs when it returns to zero.
     */
    private int pendingItemCount = 0;
    /**
     * Built in onCreate with this fragment as its HistoryListener; canUndo and canRedo treat null
     * as nothing to undo or redo.
     */
    private UndoStack undoManager = null;

    /**
     * False before initViews has built the controller.
     */
    public boolean isEditorControllerVisible() {
        return (editorController != null) && (editorController.isVisible());
    }


    /**
     * Supplies the target rectangle for fitViewport and needsFit, in place of the root view's 0,
     * 0, width, height.
     */
    public interface FitBoundsProvider {
        RectF getFitBounds(CanvasFragment canvas);
    }

    /**
     * Callbacks about the item set. Each call is skipped whenever listener is null, and several
     * methods arrange that on purpose.
     */
    public interface CanvasListener {
        public void onItemsCleared(CanvasFragment host);

        public void onItemAdded(CanvasFragment host, EditorItem item);

        public void onLayoutRestored(CanvasFragment host);

        public void onItemMoved(CanvasFragment host, EditorItem item);

        public void onItemRemoved(CanvasFragment host, EditorItem item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so the undo history belongs to the fragment instance rather than to
        // its views.
        undoManager = new UndoStack(this);
    }

    @Override
    public void onDestroy() {
        // getItems is a read-only view over items. Each item is released here, but none is removed
        // from the list or the frame.
        for (EditorItem item : getItems()) {
            item.release();
        }

        // Assumes initViews has run, since the controller is created there.
        getEditorController().release();

        super.onDestroy();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Everything below depends on the root view; without it no buttons, toolbar or controller
        // are set up, and editorController stays null.
        final View root = getView();
        if (root != null) {
            root.setBackgroundColor(getResources().getColor(R.color.canvas_bg));
            canvasFrame = (FrameLayout) root.findViewById(R.id.canvas_fragment_frame_layout);
            emptyMessageView = root.findViewById(R.id.canvas_empty_message_view);
            controlPickerContainer = (FrameLayout) root.findViewById(R.id.editor_item_control_picker_container);

            getCanvasFrame().setBackgroundColor(getResources().getColor(R.color.canvas_bg));

            undoButton = (Button) root.findViewById(R.id.canvas_control_undo_button);
            undoButton.setOnClickListener(this);

            redoButton = (Button) root.findViewById(R.id.canvas_control_redo_button);
            redoButton.setOnClickListener(this);

            fitButton = (Button) root.findViewById(R.id.canvas_control_fit_button);
            fitButton.setOnClickListener(this);

            toolbar = (Toolbar) root.findViewById(R.id.canvas_control_container);
            toolbar.inflateMenu(R.menu.create_fragment);
            // Only save, open and new return true; any other menu item is reported as not handled.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean isSelected = false;
                    switch (item.getItemId()) {
                        case R.id.action_save_draft:
                            ((PVCreateActivity) getActivity()).saveDraft();
                            isSelected = true;
                            break;
                        case R.id.action_open:
                            // Opens the set picker with tab index 1 preselected. The activity
                            // starts the request, so the result arrives in the activity's
                            // onActivityResult, not in this fragment.
                            final Intent intent = new Intent(getActivity(), PVOpenSetActivity.class);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("DEFAULT_TAB_INDEX", 1);
                            intent.putExtras(bundle);
                            getActivity().startActivityForResult(intent, 1025);
                            isSelected = true;
                            break;
                        case R.id.action_new:
                            ((PVCreateActivity) getActivity()).startBlankCanvas();
                            isSelected = true;
                            break;
                        default:
                            break;
                    }
                    return isSelected;
                }
            });

            // start with the picker container moved up out of sight
            controlPickerContainer.setY(-getResources().getDimension(R.dimen.editor_edit_submenu_height));

            final View touchable = root.findViewById(R.id.canvas_selected_touch_view);
            // The controller takes the touch view that sits over the selected item; setEditMode
            // then matches the action bar to whether the controller already has a current item.
            editorController = new EditorItemController(this, touchable);

            setEditMode(editorController.getCurrentItem() != null);
            updateEmptyMessage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an animation runs, returning true consumes every option selection without passing
        // it on.
        return animating || super.onOptionsItemSelected(item);
    }

    @Override
    public String getPageName() {
        return "canvas view";
    }

    private FrameLayout getCanvasFrame() {
        return canvasFrame;
    }

    /**
     * Switches the activity between edit mode and normal mode for the controller's current item.
     * With edit true and no current item, it returns before changing anything, including the blur
     * overlay. Each tool button is shown and wired to the controller only when the item supports
     * it: flip for movable items, cut-out for ImageElements that MaskControlFragment accepts, and
     * font, text and colour for TextElements. Unsupported buttons are hidden and lose their click
     * listeners.
     */
    public void setEditMode(boolean edit) {
        PVCreateActivity activity = (PVCreateActivity) getActivity();
        if ((editorController != null) && (activity != null)) {
            if (edit) {
                EditorItem currentItem = editorController.getCurrentItem();

                if (currentItem == null) {
                    return;
                }

                editorController.show(true);
                activity.setEditMode(true);

                // whether this is a movable item
                boolean movable = currentItem.isMovable();

                // These lookups search the activity's views, so the buttons must exist in its
                // layout while editing.
                View flipbutton = activity.findViewById(R.id.action_editor_flip);
                if (movable) {
                    flipbutton.setVisibility(View.VISIBLE);
                    flipbutton.setOnClickListener(editorController);
                } else {
                    flipbutton.setOnClickListener(null);
                    flipbutton.setVisibility(View.GONE);
                }

                boolean text = (currentItem instanceof TextElement);
                boolean masked = ((currentItem instanceof ImageElement) && MaskControlFragment.isMaskable((ImageElement) currentItem));

                View cutOut = activity.findViewById(R.id.action_editor_cutout);
                if (masked) {
                    cutOut.setVisibility(View.VISIBLE);
                    cutOut.setOnClickListener(editorController);
                } else {
                    cutOut.setOnClickListener(null);
                    cutOut.setVisibility(View.GONE);
                }

                View gifs = activity.findViewById(R.id.action_editor_font);
                View spell = activity.findViewById(R.id.action_editor_text);
                View color = activity.findViewById(R.id.action_editor_color);
                if (text) {
                    gifs.setVisibility(View.VISIBLE);
                    gifs.setOnClickListener(editorController);

                    spell.setVisibility(View.VISIBLE);
                    spell.setOnClickListener(editorController);

                    color.setVisibility(View.VISIBLE);
                    color.setOnClickListener(editorController);
                } else {
                    gifs.setOnClickListener(null);
                    gifs.setVisibility(View.GONE);

                    spell.setOnClickListener(null);
                    spell.setVisibility(View.GONE);

                    color.setOnClickListener(null);
                    color.setVisibility(View.GONE);
                }

                // Back and forward are enabled according to the item's position in items.
                updateArrowButtons(editorController.getCurrentItem());

                // These four actions are wired for every kind of item.
                activity.findViewById(R.id.action_editor_remove).setOnClickListener(editorController);
                activity.findViewById(R.id.action_editor_back).setOnClickListener(editorController);
                activity.findViewById(R.id.action_editor_clone).setOnClickListener(editorController);
                activity.findViewById(R.id.action_editor_forward).setOnClickListener(editorController);

                // The options menu is on only while editing; invalidateOptionsMenu below rebuilds
                // it in both cases.
                setHasOptionsMenu(true);
            } else {
                editorController.hide(false);
                activity.setEditMode(false);
                setHasOptionsMenu(false);
            }

            // Runs in both branches, so leaving edit mode also clears the blur and shows the
            // toolbar again.
            setBlurOverlay(edit);
            dismissOnboardingTooltip();

            // refresh the action bar items
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Toggles the empty-canvas message by the size of items and always refreshes the activity's
     * done button. Does nothing before initViews or once the fragment is detached.
     */
    private void updateEmptyMessage() {
        PVCreateActivity activity = (PVCreateActivity) getActivity();
        if ((emptyMessageView != null) && (activity != null)) {
            final int vis = (items.size() == 0) ? View.VISIBLE : View.GONE;
            if (emptyMessageView.getVisibility() != vis)
                emptyMessageView.setVisibility(vis);

            activity.updateDoneButton();
        }
    }


    /**
     * Needs an attached activity; with no item, both arrows are disabled.
     */
    private void updateArrowButtons(EditorItem editor) {
        final Activity activity = getActivity();
        if (editor != null) {
            setViewEnabled(activity.findViewById(R.id.action_editor_forward), hasNextItem(editor));
            setViewEnabled(activity.findViewById(R.id.action_editor_back), hasPreviousItem(editor));
        } else {
            setViewEnabled(activity.findViewById(R.id.action_editor_forward), false);
            setViewEnabled(activity.findViewById(R.id.action_editor_back), false);
        }
    }

    // blur the tabs and let them intercept taps while some EditorItem is active
    private void setBlurOverlay(boolean regional) {
        final Activity activity = getActivity();
        if (activity instanceof PVCreateActivity) {
            PVCreateActivity createActivity = (PVCreateActivity) activity;

            CreateSliderFragment pageFrag = createActivity.getSliderFragment();
            if (pageFrag != null) {
                if (tabsBlurView == null) {
                    tabsBlurView = activity.findViewById(R.id.canvas_tabs_blur_view);
                }

                if (tabsBlurView != null) {
                    // An alpha of 0.8 dims the tabs while editing. Clickable plus the touch
                    // listener below make the overlay absorb every touch, and a down touch clears
                    // the selection.
                    tabsBlurView.setAlpha(regional ? 0.8f : 0.0f);

                    tabsBlurView.setClickable(regional);
                    if (regional) {
                        this.tabsBlurView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                final int action = event.getAction();
                                if (MotionEvent.ACTION_DOWN == action) {
                                    clearSelection();
                                }
                                return true; // always consume the touch
                            }
                        });
                    } else {
                        tabsBlurView.setOnTouchListener(null);
                    }
                }

                if (toolbar != null) {
                    toolbar.setVisibility(regional ? View.INVISIBLE : View.VISIBLE);
                }

                // Called in both directions, so entering and leaving edit mode each collapse the
                // slider panel.
                pageFrag.collapsePanel(true);
            }
        }
    }

    /**
     * Accepts a null view, since findViewById may find nothing.
     */
    private void setViewEnabled(View view, boolean flag) {
        if (view != null) {
            view.setEnabled(flag);
        }
    }

    /**
     * True when the item is in the list and is not last. With three items, indices 0 and 1 give
     * true, while index 2 and an absent item (-1) give false.
     */
    private boolean hasNextItem(EditorItem item) {
        final List<EditorItem> list = items;
        final int idx = list.indexOf(item);
        return idx >= 0 && idx < list.size() - 1;
    }

    /**
     * True when the item is in the list and is not first. With three items, indices 1 and 2 give
     * true, while 0 and -1 give false.
     */
    private boolean hasPreviousItem(EditorItem item) {
        final List<EditorItem> list = items;
        final int idx = list.indexOf(item);
        return idx >= 1 && idx < list.size();
    }

    /**
     * Does nothing before initViews has created the controller.
     */
    public void clearSelection() {
        if (editorController != null) {
            editorController.clearCurrentItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.canvas_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks undo, redo and fit availability each time the fragment resumes.
        refreshControlStates();
    }

    /**
     * Defers the update through a new Handler to a later turn of the current thread's message
     * loop, so it sees the state left by the work now running, such as a layout just applied by
     * applyUndoRedo.
     */
    public void refreshControlStates() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateControlStates();
            }
        });
    }

    private void updateControlStates() {
        setControlEnabled(EditControl.EDIT_CONTROL_UNDO, canUndo());
        setControlEnabled(EditControl.EDIT_CONTROL_REDO, canRedo());
        setControlEnabled(EditControl.EDIT_CONTROL_FIT, canFit());
    }

    /**
     * Changes a button only when its state differs; a button not yet found (null before initViews)
     * is skipped.
     */
    private void setControlEnabled(EditControl control, boolean enabled) {
        final Button button;
        switch (control) {
            case EDIT_CONTROL_UNDO:
                button = undoButton;
                break;
            case EDIT_CONTROL_REDO:
                button = redoButton;
                break;
            case EDIT_CONTROL_FIT:
                button = fitButton;
                break;
            default:
                button = null;
                break;
        }

        if ((button != null) && (button.isEnabled() != enabled)) {
            button.setEnabled(enabled);
        }
    }

    private boolean canUndo() {
        return (undoManager != null) && undoManager.canUndo();
    }

    private boolean canRedo() {
        return (undoManager != null) && undoManager.canRedo();
    }

    /**
     * An empty canvas never needs fitting; otherwise needsFit decides.
     */
    private boolean canFit() {
        return (items == null) || (items.size() == 0) ? false : needsFit();
    }

    /**
     * Asks computeFitScale where the items would go. Returns true only if the centre of their
     * bounds is more than 0.01 px off the target centre on either axis, or the scale differs from
     * 1 by more than 0.01. A scale under 0.01 in size counts as not needed. Example: items centred
     * at (300, 400) with a target centred at (540, 800) give true; items already centred with
     * scale 1.005 give false.
     */
    public boolean needsFit() {
        boolean needed = false;
        final View view = getView();
        if (view != null) {
            final PointF pos = new PointF();
            final PointF item = new PointF();
            // Before layout this is 0 by 0, so without a provider the scale is 0 and the answer is
            // false.
            RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
            if (boundsProvider != null) {
                bounds = boundsProvider.getFitBounds(this);
            }

            float scale = computeFitScale(items, bounds, pos, item);
            if (!(Math.abs(scale) < 0.01f))
                needed = ((Math.abs(pos.x - item.x) > 0.01f)
                        || (Math.abs(pos.y - item.y) > 0.01f)
                        || (Math.abs(scale - 1.0f) > 0.01f));
        }
        return needed;
    }

    /**
     * Returns the factor that makes the items' combined bounds just fit inside bounds, and writes
     * the two centres into the out parameters. Example: bounds of 1000 by 800 and item bounds of
     * 500 by 200 give min(2, 4) = 2. If the item bounds have zero width or height, the factor
     * stays 1. framePos receives the centre of bounds and itemPos the centre of the item bounds;
     * either may be null.
     */
    private static float computeFitScale(List<EditorItem> items, RectF bounds, PointF framePos, PointF itemPos) {
        float scale = 1.0f;

        // EditorItem.boundsOf merges every item into one rectangle, and that rectangle's centre is
        // what fitting moves.
        final RectF rect = EditorItem.boundsOf(items);

        if (itemPos != null) {
            itemPos.set(rect.centerX(), rect.centerY());
        }

        // scale the items
        if ((rect.width() > 0) && (rect.height() > 0)) {
            scale = Math.min(bounds.width() / rect.width(), bounds.height() / rect.height());
        }

        // center
        if (framePos != null) {
            PointF vpp = new PointF(bounds.centerX(), bounds.centerY());
            framePos.set(vpp);
        }

        return scale;
    }

    /**
     * Passing null restores the default target of the whole root view.
     */
    public void setBoundsProvider(FitBoundsProvider provider) {
        boundsProvider = provider;
    }

    /**
     * Adds an item at the centre of the canvas frame, sized within a box whose sides are the
     * frame's sides divided by 1.61803398875. A 1080 by 1620 frame gives a box of about 667 by
     * 1001. The centre uses integer halving, so a 1081-wide frame centres at 540. Needs initViews
     * to have found the frame.
     */
    public EditorItem addItem(JsonObject config, boolean loading) {
        final EditorItem item = addItemAt(config,
                new PointF(getCanvasFrame().getWidth() / 2, getCanvasFrame().getHeight() / 2),
                new PointF((float) (getCanvasFrame().getWidth() / 1.61803398875), (float) (getCanvasFrame().getHeight() / 1.61803398875)),
                loading
        );

        // Camera uploads show no progress when they are added; other kinds of item show it until
        // they have loaded.
        if (!(item instanceof CameraUploadElement)) {
            showLoading(true);
        }

        return item;
    }

    /**
     * Creates the item with listener silenced, so createItem's own onItemAdded call is skipped. It
     * then positions and resizes the item and sends onItemAdded once with the final geometry. A
     * null position or size leaves that aspect as createItem made it. If createItem returns null,
     * the listener is restored and null is returned. With loading true, the new item also becomes
     * the controller's current item.
     */
    public EditorItem addItemAt(JsonObject config, PointF position, PointF size, boolean loading) {
        EditorItem item = null;
        CanvasListener oldListener = listener;
        listener = null;
        item = createItem(config);

        if (item == null)
            listener = oldListener;
        else {
            if (position != null) {
                item.dragTo(position.x, position.y);
            }

            if (size != null) {
                // Starts from the item's own size; GeometryUtils.fitInside gets the target box and
                // GeometryUtils.coverArea gets 4 and 4 before fitToSize applies the result.
                PointF v = new PointF((float) item.getWidth(), (float) item.getHeight());
                GeometryUtils.fitInside(v, size.x, size.y);
                GeometryUtils.coverArea(v, 4, 4);
                item.fitToSize(v.x, v.y);
            }

            listener = oldListener;
            if (listener != null) {
                listener.onItemAdded(this, item);
            }

            if ((editorController != null) && loading) {
                editorController.setCurrentItem(item);
            }
        }

        return item;
    }

    /**
     * Creates an item from its config and adds it to the canvas.
     */
    private EditorItem createItem(JsonObject config) {
        EditorItem item = null;

        // Returns null without touching anything when the fragment has no view.
        View view = getView();
        if (view != null) {
            item = EditorItem.createItem(config, view.getContext());
            // The item is appended last, so it is at the top of the z-order, and its view is added
            // above the others below.
            items.add(item);

            // The item counts as pending until an ItemChangedEvent lowers the count.
            pendingItemCount++;
            item.setChangeListener(this);
            item.setClickListener(this);
            // Callers that want a single, later notification set listener to null before calling.
            if (listener != null)
                listener.onItemAdded(this, item);

            getCanvasFrame().addView(item.getView());

            // Hides the empty message now that the list has an item.
            updateEmptyMessage();

            // request the uploaded image again
            if (item instanceof CameraUploadElement) {
                final CameraUploadElement cam = (CameraUploadElement) item;
                ThingLoader.requestThing(cam.getModel());
            }
        }

        return item;
    }


    /**
     * Built from each item's buildConfig; getAltLayoutSnapshot differs only in using exportConfig.
     */
    public JsonObject getLayoutSnapshot() {
        return buildSnapshot(false);
    }

    /**
     * Produces {"items": [...], "viewport": {"x", "y", "w", "h"}}, with items in list order and
     * any item whose config is null skipped. x and y are the frame's centre in its parent's
     * coordinates: a frame at left 0, top 100, sized 1080 by 1600 gives x 540, y 900, w 1080, h
     * 1600. applyLayout turns these values back into edges.
     */
    private JsonObject buildSnapshot(boolean idle) {
        JsonArray entries = new JsonArray();
        for (EditorItem item : items) {
            JsonObject config = idle ? item.exportConfig() : item.buildConfig();
            if (config != null) {
                entries.add(config);
            }
        }

        final FrameLayout frame = getCanvasFrame();
        JsonObject frameBounds = new JsonObject();

        frameBounds.put("x", frame.getLeft() + (frame.getWidth() / 2));
        frameBounds.put("y", frame.getTop() + (frame.getHeight() / 2));
        frameBounds.put("w", frame.getWidth());
        frameBounds.put("h", frame.getHeight());

        JsonObject layout = new JsonObject();
        layout.put("items", entries);
        layout.put("viewport", frameBounds);
        return layout;
    }

    public JsonObject getAltLayoutSnapshot() {
        return buildSnapshot(true);
    }

    /**
     * Calls applyLayout without deferDelete, so items already on the canvas stay and the layout's
     * items are added alongside them.
     */
    public boolean restoreLayout(JsonObject layout, boolean activateLast) {
        return applyLayout(layout, activateLast, false);
    }

    /**
     * Rebuilds items from layout. Returns false if layout or its "items" array is null, and true
     * otherwise, even when some entries were skipped. With deferDelete, the current items are
     * detached at once, but their views stay in the frame for 60 ms until the posted removal runs.
     * Items are created in ascending "z" order with listener silenced; then the frame is placed
     * from "viewport" and onLayoutRestored is sent once.
     */
    public boolean applyLayout(JsonObject layout, boolean activateLast, boolean deferDelete) {
        boolean loaded = false;

        if (layout == null) {

        } else {
            // get the list of items making up this collage
            final JsonArray elements = layout.getArray("items");
            if (elements == null) {

            } else {
                List<EditorItem> oldList = null;
                if (deferDelete) {
                    // Copied before clearAllItems empties items, because clearAllItems detaches
                    // the items but leaves their views in the frame.
                    oldList = new ArrayList<EditorItem>(items);
                    clearAllItems();
                }

                // Sorts the array in place by "z" (a missing value counts as 0), ascending, so
                // higher z is created later and drawn above. Nulls go last, and entries that are
                // not objects sort before objects; the loop below skips them. Example: z 3 against
                // z 1 gives 2, which puts the z 3 entry after the other.
                Collections.sort(elements, new Comparator() {
                    public int compare(Object item1, Object item2) {
                        int sig = 0;
                        if (item1 == item2) {
                            sig = 0;
                        } else if (item1 == null) {
                            sig = 1;
                        } else if (item2 == null) {
                            sig = -1;
                        } else {
                            final boolean flag1 = (item1 instanceof JsonObject);
                            final boolean flag2 = (item2 instanceof JsonObject);
                            if (flag1 || flag2) {
                                sig = flag1 && !flag2 ? 1 : (!flag1 && flag2) ? -1
                                        : ((JsonObject) item1).getInt("z", 0) - ((JsonObject) item2).getInt("z", 0);
                            }
                        }

                        return sig;

                    }
                });
                // create the new items without notifying the listener
                CanvasListener oldListener = listener;
                listener = null;

                // create the collage elements
                for (Object one : elements) {
                    // An entry that is not an object is logged and skipped instead of failing the
                    // whole layout.
                    if (!(one instanceof JsonObject)) {
                        Logger.error("%s is not a JsonObject", one);
                        continue;
                    }

                    // create the new item
                    createItem((JsonObject) one);

                }

                // align the collage viewport
                Rect viewport = null;
                // Any missing or bad "viewport" field falls back to fitViewport. The Rect is built
                // from the stored centre x, y and size w, h, and its edges go to layout().
                try {
                    final JsonObject rect = layout.getObject("viewport");
                    // Example: x 540, y 800, w 1080, h 1600 give the rectangle 0, 0, 1080, 1600.
                    final int left = rect.getInt("x") - rect.getInt("w") / 2;
                    final int top = rect.getInt("y") - rect.getInt("h") / 2;
                    viewport = new Rect(left, top, left + rect.getInt("w"), top + rect.getInt("h"));
                } catch (Exception err) {
                }

                if (viewport == null) {
                    fitViewport();
                } else {
                    getCanvasFrame().layout(viewport.left, viewport.top, viewport.right, viewport.bottom);
                }

                // Restored before onLayoutRestored, so that single callback goes out while the
                // per-item calls above stayed silent.
                listener = oldListener;

                if (listener != null) {
                    listener.onLayoutRestored(this);
                }

                // Loading shows only when the caller asks for it through activateLast and items
                // are still pending; applyUndoRedo passes false.
                if ((pendingItemCount != 0) && activateLast) {
                    showLoading(true);
                }

                if (deferDelete && (oldList.size() > 0)) {
                    final List<EditorItem> toDelete = oldList;
                    // Runs 60 ms later on the calling thread's looper. It removes each old view
                    // from the frame and refreshes the empty message, since detaching alone left
                    // the views in place.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (EditorItem item : toDelete) {
                                getCanvasFrame().removeView(item.getView());
                            }

                            toDelete.clear();
                            updateEmptyMessage();
                        }
                    }, 60);
                }

                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Detaches every item (listeners unhooked, item released, controller told) without removing
     * the views from the frame. It then empties the list, sends onItemsCleared if a listener is
     * set, hides loading and resets the pending count. applyLayout relies on its own delayed
     * runnable to remove the views.
     */
    private void clearAllItems() {
        for (EditorItem item : items) {
            detachItem(item);
        }

        if (editorController != null) {
            editorController.clearCurrentItem();
        }

        items.clear();
        getCanvasFrame().invalidate();

        if (listener != null) {
            listener.onItemsCleared(this);
        }

        hideLoading();
        pendingItemCount = 0;
    }

    /**
     * Removes the item from items if present and releases it; an item not in the list is still
     * unhooked and released. When found, the list's own element, equal under equals, is the one
     * returned.
     */
    private EditorItem detachItem(EditorItem item) {
        final int idx = items.indexOf(item);
        if (idx >= 0) {
            item = items.get(idx);
            items.remove(idx);
        }

        item.setChangeListener(null);
        item.setClickListener(null);
        item.release();
        if (editorController != null)
            editorController.onItemCleared(item);

        return item;
    }

    /**
     * Moves every item's centre by dx, dy; fitViewport silences the listener around this and
     * around scaleItems.
     */
    private void translateItems(float dx, float dy) {
        for (EditorItem elt : items) {
            elt.dragTo(dx + elt.getCenterX(), dy + elt.getCenterY());
        }
    }

    /**
     * Applies one factor about one shared origin to every item, so the group keeps its
     * arrangement.
     */
    private void scaleItems(float factor, PointF origin) {
        for (EditorItem elt : items) {
            elt.scaleAtPoint(factor, origin);
        }
    }

    /**
     * Coalesces change reports. The shared runnable is posted with the item as its token, and
     * hasMessages skips the post while one for that item is still queued, so a burst of changes
     * yields one onItemMoved per queued turn. Time 0 is already due, so the post runs on the next
     * turn. While listener is null nothing is queued, but the item is still recorded.
     */
    @Override
    public void onItemChanged(EditorItem item) {
        selectRunnable.item = item;
        if (listener != null) {
            if (!handler.hasMessages(0, item))
                handler.postAtTime(selectRunnable, item, 0);
        }
    }

    /**
     * When a text item starts changing, the canvas state is captured before the change is applied,
     * so the saved state holds the text as it was. Other item kinds do not capture here. Needs an
     * attached PVCreateActivity.
     */
    @Override
    public void onItemChangeStarted(EditorItem item) {
        if (item instanceof TextElement) {
            PVCreateActivity activity = (PVCreateActivity) getActivity();
            activity.captureCanvasState();
        }
    }

    @Override
    public void onItemTapped(EditorItem item) {
        // Needs initViews to have created the controller.
        editorController.setCurrentItem(item);
    }

    @Override
    public void onItemFlung(EditorItem item) {
        // A fling always removes the item with the animation.
        removeItem(item, true);
    }

    /**
     * Without animation, the item is removed at once. With animation, its view shrinks to 1%,
     * fades to 10% alpha, spins 540 degrees and slides toward the frame's top right over 500 ms,
     * and the item is removed when the set ends or is cancelled. If animation is requested and the
     * item has no view, nothing is removed.
     */
    public void removeItem(final EditorItem item, boolean animation) {
        if (item != null) {
            if (!animation) {
                removeAndNotify(item);
            } else {
                // use animation for thing view
                final View view = item.getView();
                if (view != null) {
                    animating = true;
                    ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 0.01f);
                    ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 0.01f);
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", 3 * 180);
                    ObjectAnimator divx = ObjectAnimator.ofFloat(view, "alpha", 0.1f);
                    FrameLayout canvas = getCanvasFrame();
                    // The targets are translation offsets: a frame at 0, 0 sized 1080 by 1600
                    // moves the view 540 right and 800 up.
                    float dx = canvas.getX() + canvas.getWidth() / 2;
                    float dy = canvas.getY() - canvas.getHeight() / 2;
                    ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "translationX", dx);
                    ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", dy);
                    shrinkX.setDuration(500);
                    shrinkY.setDuration(500);
                    rotation.setDuration(500);
                    divx.setDuration(500);
                    moveX.setDuration(500);
                    moveY.setDuration(500);

                    AnimatorSet set = new AnimatorSet();
                    set.play(shrinkX).with(shrinkY).with(rotation).with(divx).with(moveX).with(moveY);
                    set.start();
                    // End and cancel both remove the item and clear animating, so the item is
                    // removed even if the animation is interrupted.
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            removeAndNotify(item);
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            removeAndNotify(item);
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            animating = true;
                        }
                    });

                    set.start();
                }
            }
        }
    }

    /**
     * Full removal, view included, followed by onItemRemoved with the list's instance of the item.
     */
    private EditorItem removeAndNotify(EditorItem item) {
        item = detachAndRemoveView(item);
        if (listener != null) {
            listener.onItemRemoved(this, item);
        }
        return item;
    }

    /**
     * Same steps as detachItem, plus removing the view from the frame and refreshing the empty
     * message. An item not in items is still released and its view removed.
     */
    private EditorItem detachAndRemoveView(EditorItem item) {
        int idx = items.indexOf(item);
        if (idx >= 0) {
            item = items.get(idx);
            items.remove(idx);
        }

        item.setChangeListener(null);
        item.setClickListener(null);
        item.release();
        if (editorController != null)
            editorController.onItemCleared(item);

        getCanvasFrame().removeView(item.getView());
        updateEmptyMessage();
        return item;
    }

    /**
     * Removes every item and its view at once, then sends one onItemsCleared; the per-item
     * removals send no onItemRemoved. The loop walks a snapshot of the copy-on-write list, so
     * removals inside it do not skip items.
     */
    public void clearItems() {
        for (EditorItem item : items) {
            detachAndRemoveView(item);
        }

        if (editorController != null) {
            editorController.clearCurrentItem();
        }

        items.clear();
        getCanvasFrame().invalidate();
        if (listener != null) {
            listener.onItemsCleared(this);
        }

        hideLoading();
        pendingItemCount = 0;
    }

    /**
     * Plays flipping_left when the item is already flipped and flipping_right otherwise. The
     * item's flip state is toggled with flipHorizontal only when the animation ends or is
     * cancelled. Both resources must load as an ObjectAnimator for the cast to hold.
     */
    public void flipItem(final EditorItem item) {
        if (item != null) {
            final View view = item.getView();
            if (view != null) {
                animating = true;
                ObjectAnimator anim = item.isFlipped() ? (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.flipping_left) : (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.flipping_right);
                anim.setTarget(view);
                anim.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        item.flipHorizontal();
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        item.flipHorizontal();
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        animating = true;
                    }
                });
                anim.start();
            }
        }
    }

    /**
     * Clones the item through buildConfig and places the copy 10 px right of and below the
     * original. If a quarter of its view would then pass the frame's right or bottom edge, the
     * copy goes near the top left, at a quarter of its size plus 5. Example: a 1080-wide frame, a
     * 400-wide view and centre x 1000 give 1010 + 100 > 1080, so x becomes 105. The copy becomes
     * the current item.
     */
    public void duplicateItem(EditorItem item) {
        if (item != null) {
            PointF pos = new PointF((float) item.getCenterX() + 10f, (float) item.getCenterY() + 10f);
            View view = getCanvasFrame();

            View thingView = item.getView();
            if (view != null && thingView != null) {
                if (pos.x + thingView.getWidth() / 4f > view.getWidth() || pos.y + thingView.getHeight() / 4f > view.getHeight()) {
                    pos = new PointF(thingView.getWidth() / 4f + 5f, (float) thingView.getHeight() / 4f + 5f);
                }
            }

            JsonObject config = item.buildConfig();
            if (config != null) {
                // createItem runs with the listener still set, so onItemAdded fires here; only the
                // move below is silenced.
                EditorItem newItem = createItem(config);

                CanvasListener oldListener = listener;
                listener = null;
                newItem.dragTo(pos.x, pos.y);
                listener = oldListener;
                if (editorController != null) {
                    editorController.setCurrentItem(newItem);
                }
            }
        }
    }

    /**
     * Swaps the item with its next neighbour and restacks the views; returns false when the item
     * is last or absent. Example: [A, B, C] with A moved forward becomes [B, A, C], and restacking
     * leaves C on top and B at the bottom.
     */
    public boolean moveItemForward(EditorItem item) {
        boolean success = false;
        final List<EditorItem> list = items;
        if (hasNextItem(item)) {
            final int idx = list.indexOf(item);
            if ((idx >= 0) && (idx < list.size())) {
                Collections.swap(list, idx, idx + 1);
                bringItemsToFront();

                updateArrowButtons(item);

                if (listener != null)
                    listener.onItemMoved(this, item);
                success = true;
            }
        }
        return success;
    }

    /**
     * Calls bringToFront on each view in list order, so the last item ends up topmost and the
     * stacking of the views matches items.
     */
    private void bringItemsToFront() {
        // now raise the items to the top of the Z-order in the proper order
        for (EditorItem elt : items) {
            if ((elt != null) && (elt.getView() != null))
                elt.getView().bringToFront();
        }

        getCanvasFrame().invalidate();
    }

    /**
     * Mirrors moveItemForward: swaps the item with the previous one, and returns false when the
     * item is first or absent.
     */
    public boolean moveItemBackward(EditorItem item) {
        boolean success = false;
        final List<EditorItem> list = items;
        if (hasPreviousItem(item)) {
            final int idx = list.indexOf(item);
            if ((idx >= 0) && (idx < list.size())) {
                Collections.swap(list, idx, idx - 1);
                bringItemsToFront();

                updateArrowButtons(item);

                if (listener != null)
                    listener.onItemMoved(this, item);
                success = true;
            }
        }
        return success;
    }

    /**
     * Moves the items so the centre of their combined bounds lands on the centre of the fit
     * bounds, then scales them about that centre by computeFitScale's factor. Example: items
     * centred at (300, 400) with bounds centred at (540, 800) first shift by (240, 400). Per-item
     * notifications are silenced, and onLayoutRestored is sent once at the end. Nothing happens
     * without a root view.
     */
    public void fitViewport() {
        final View view = getView();
        if (view != null) {
            CanvasListener oldListener = listener;
            listener = null;

            final PointF bc = new PointF();
            final PointF ic = new PointF();

            RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
            if (boundsProvider != null) {
                bounds = boundsProvider.getFitBounds(this);
            }

            float scaling = computeFitScale(items, bounds, bc, ic);
            // The move must come first, because the scale origin bc is where the items' centre
            // sits after the move.
            translateItems(bc.x - ic.x, bc.y - ic.y);
            scaleItems(scaling, bc);

            listener = oldListener;
            if (listener != null)
                listener.onLayoutRestored(this);
        }
    }

    /**
     * Acts only while the controller reports a tool open. Both branches return the picker
     * container to the hidden offset of minus the submenu height and pop the child back stack.
     * With show true, the container slides over 300 ms and the stack is popped when the slide ends
     * or is cancelled; with show false, it snaps there and pops immediately. Either way, the
     * parent slider then receives collapsePanel(false).
     */
    public void setSubmenuVisible(boolean show) {
        if (editorController.isToolOpen()) {
            if (show) {
                ObjectAnimator move = ObjectAnimator.ofFloat(controlPickerContainer, "translationY", -getResources().getDimension(R.dimen.editor_edit_submenu_height));
                move.setDuration(300);
                move.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        submenuAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        submenuAnimating = false;
                        getChildFragmentManager().popBackStack();

                        notifyHostEditorHidden();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        submenuAnimating = false;
                        getChildFragmentManager().popBackStack();
                        notifyHostEditorHidden();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        submenuAnimating = true;
                    }
                });
                move.start();
            } else {
                submenuAnimating = false;
                // Same hidden offset that initViews sets, applied without animation.
                controlPickerContainer.setTranslationY(-getResources().getDimension(R.dimen.editor_edit_submenu_height));
                getChildFragmentManager().popBackStackImmediate();

                notifyHostEditorHidden();
            }
        }
    }

    /**
     * Posts collapsePanel(false) to a later turn of the message loop, and only when the parent
     * fragment is a CreateSliderFragment.
     */
    private void notifyHostEditorHidden() {
        final Fragment parent = getParentFragment();
        if (parent instanceof CreateSliderFragment) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ((CreateSliderFragment) parent).collapsePanel(false);
                }
            });
        }
    }

    /**
     * Adds the picker fragment into the container on the child back stack and slides the container
     * from its hidden offset to translation 0 over 300 ms. The call is ignored while a tool is
     * open, while a slide is running, or when the fragment is null. setSubmenuVisible undoes this
     * by popping that back stack entry.
     */
    public void showSubmenu(PickerFragment fragment) {
        if (!editorController.isToolOpen()) {
            if (!submenuAnimating && (fragment != null)) {
                getChildFragmentManager().beginTransaction().add(R.id.editor_item_control_picker_container, fragment).addToBackStack((String) null).commit();

                final ObjectAnimator move = ObjectAnimator.ofFloat(controlPickerContainer, "translationY", 0);
                move.setDuration(300);
                move.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        submenuAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        submenuAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        submenuAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        submenuAnimating = true;
                    }
                });
                move.start();
            }
        }
    }

    public List<EditorItem> getItems() {
        // A read-only view of the live list, not a copy, so it reflects later additions and
        // removals.
        return Collections.unmodifiableList(items);
    }

    /**
     * Returns null when there are no items, the drawing cache is null, the crop is empty or memory
     * runs out; otherwise returns the frame's drawing cache, cropped and scaled to the preview
     * size. The onboarding tooltip and plus view are removed first, so neither appears in the
     * capture.
     */
    public Bitmap renderBitmap() {
        if (items.size() == 0) {
            return null;
        }
        dismissOnboardingTooltip();
        removeOnboardingPlus();

        final RectF rect = EditorItem.boundsOf(items);
        final View canvas = getCanvasFrame();

        // re-measure and lay out the canvas before capturing its drawing cache
        canvas.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Lays the frame out at 0, 0 with its measured size before the cache is built.
        canvas.layout(0, 0, canvas.getMeasuredWidth(), canvas.getMeasuredHeight());
        canvas.setDrawingCacheEnabled(true);
        canvas.buildDrawingCache();

        // prepare the matrix for the scaling
        Matrix matrix = new Matrix();

        // constrain to the view bounds
        Bitmap bitmap = null;

        if (canvas.getDrawingCache() != null) {
            final int WHITE_SPACE = 1; // Pixels of white space to add around the selected region
            // min(1, max(1, x)) is 1 for any x, so left (and top below) is always 1. right and
            // bottom are the item bounds, kept at least one pixel inside the frame.
            int left = (int) Math.min(WHITE_SPACE, Math.max(WHITE_SPACE, rect.left));
            int right = (int) Math.min(getCanvasFrame().getWidth() - WHITE_SPACE, rect.right);
            int top = (int) Math.min(WHITE_SPACE, Math.max(WHITE_SPACE, rect.top));
            int bottom = (int) Math.min(getCanvasFrame().getHeight() - WHITE_SPACE, rect.bottom);

            int ww = canvas.getDrawingCache().getWidth();
            int hh = canvas.getDrawingCache().getHeight();

            // Example: a cache 1080 wide and item bounds right at 600 give right 600 and width
            // min(599, 1080) = 599, then max(599, 1080 - 1) = 1079, so the crop spans from x 1 to
            // the cache edge. Height works the same way.
            int width = Math.min(right - left, canvas.getDrawingCache().getWidth());
            int height = Math.min(bottom - top, canvas.getDrawingCache().getHeight());
            // avoid getting a negative size bitmap.
            width = Math.max(width, ww - left);
            height = Math.max(height, hh - top);

            // scale the bitmap to the preview size
            float scale = (float) DeviceInfo.dpToPx(PVApplication.getInstance(), com.norlarix.utils.ViewUtils.getDimension(R.dimen.publish_preview_img_dimension)) / width;
            matrix.setScale(scale, scale);

            if ((width > 0) && (height > 0)) {
                // Records the numbers behind the crop as user metrics before the bitmap is
                // created.
                UserAttributes.setUserMetric("itemBounds.left", rect.left);
                UserAttributes.setUserMetric("itemBounds.right", rect.right);
                UserAttributes.setUserMetric("canvasView.getWidth()", canvas.getWidth());
                UserAttributes.setUserMetric("width", width);
                UserAttributes.setUserMetric("canvasView.getDrawingCache().getWidth()", ww);

                // they are sometimes out of memory
                try {
                    // With a matrix, createBitmap returns the cropped region scaled by that
                    // factor, filtered because the last argument is true.
                    bitmap = Bitmap.createBitmap(canvas.getDrawingCache(), left, top, width, height, matrix, true);
                } catch (OutOfMemoryError oom) {
                    Logger.error("create bitmap : " + oom);
                    bitmap = null;
                }

                canvas.setDrawingCacheEnabled(false);
            }
        }

        return bitmap;
    }

    /************************
     * EVENT CALL BACKS
     ************************/

    public void onEventMainThread(Events.ItemChangedEvent eve) {
        // Each ItemChangedEvent marks one pending item as done, never going below zero. greenrobot
        // EventBus delivers onEventMainThread handlers on the main thread.
        pendingItemCount = Math.max(0, pendingItemCount - 1);

        // all pending items have loaded
        if ((pendingItemCount == 0) && (getActivity() instanceof PVCreateActivity)) {
            final PVCreateActivity activity = (PVCreateActivity) getActivity();

            hideLoading();
            if (activity.isInspirationLoaded()) {
                // When loading finishes with the inspiration loaded and exactly one item on the
                // canvas, a CanvasChangedEvent is broadcast; with zero or several items, it is
                // not.
                if (getItems().size() == 1) {
                    de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasChangedEvent());
                }
            }
        }
    }


    /**
     * Applies the updated thing to every CameraUploadElement showing the event's ImageModel.
     */
    public void onEventMainThread(Events.ItemUpdatedEvent event) {
        // Items are matched by ImageModel.equals and other item kinds are ignored; the done button
        // is refreshed whether or not anything matched.
        final ImageModel cloud = event.imageModel;
        for (EditorItem item : items) {
            if (item instanceof CameraUploadElement) {
                CameraUploadElement upload = (CameraUploadElement) item;

                if (cloud.equals(upload.getModel())) {
                    upload.setThing(event.thing);
                }
            }
        }

        if (getActivity() instanceof PVCreateActivity) {
            final PVCreateActivity activity = (PVCreateActivity) getActivity();
            activity.updateDoneButton();
        }
    }

    /**
     * Removes the CameraUploadElements whose image failed to load and refreshes the done button.
     */
    public void onEventMainThread(Events.ImageLoadResultEvent event) {
        final ImageModel cloud = event.imageModel;

        // succ turns false if any matching item failed, which triggers a single error message
        // after the loop even when several items share the model. Removals inside the loop do not
        // disturb it, because the copy-on-write list is walked as a snapshot.
        boolean succ = true;
        for (EditorItem item : items) {
            if (item instanceof CameraUploadElement) {
                CameraUploadElement upload = (CameraUploadElement) item;

                if (cloud.equals(upload.getModel())) {
                    // A successful load leaves the item untouched here.
                    if (!event.success) {
                        // remove the CameraUploadElement if it cannot load the ImageModel.
                        removeAndNotify(upload);

                        succ = false;
                    }
                }
            }
        }

        if (getActivity() instanceof PVCreateActivity) {
            final PVCreateActivity activity = (PVCreateActivity) getActivity();
            activity.updateDoneButton();

            if (!succ) {
                // Shown at most once per event, and only when the activity is a PVCreateActivity.
                ViewUtils.showMessage(getString(R.string.error_uploading_image), 0, getActivity().findViewById(R.id.base_frame), null, null);
            }
        }
    }


    /**
     * Raises the pending count by count; ItemChangedEvent later counts it down one at a time.
     */
    public void addPendingCount(int count) {
        pendingItemCount += count;
    }

    @Override
    public void onClick(View v) {
        // Maps the three button ids to their EditControl and ignores any other id.
        switch (v.getId()) {
            case R.id.canvas_control_undo_button:
                handleEditControl(EditControl.EDIT_CONTROL_UNDO);
                break;
            case R.id.canvas_control_redo_button:
                handleEditControl(EditControl.EDIT_CONTROL_REDO);
                break;
            case R.id.canvas_control_fit_button:
                handleEditControl(EditControl.EDIT_CONTROL_FIT);
                break;
            default:
                break;
        }
    }

    /**
     * If an item is selected, the press only clears the selection; the next press performs the
     * action. Undo hands the activity's saved state to undoManager.undo, then captures a fresh
     * state. Redo captures first, passes that just-saved state to redo, then captures again. Fit
     * calls fitViewport. Without a PVCreateActivity, nothing happens.
     */
    public void handleEditControl(EditControl control) {
        Logger.debug("edit control is selected " + control);

        if ((editorController != null) && (editorController.getCurrentItem() != null)) {
            // clear the selection first so the item controls go back to normal
            editorController.clearCurrentItem();
        } else if (getActivity() instanceof PVCreateActivity) {
            final PVCreateActivity activity = (PVCreateActivity) getActivity();

            if (control == EditControl.EDIT_CONTROL_UNDO) {
                JsonObject state = activity.getSavedCanvasState();
                if (state != null) {
                    undoManager.undo(state);
                    activity.captureCanvasState();
                }
            }

            if (control == EditControl.EDIT_CONTROL_REDO) {
                activity.captureCanvasState();

                JsonObject state = activity.getSavedCanvasState();
                if (state != null) {
                    undoManager.redo(state);

                    activity.captureCanvasState();
                }
            }

            if (control == EditControl.EDIT_CONTROL_FIT) {
                fitViewport();
            }
        }
    }

    @Override
    public void onUndo(JsonObject historyData) {
        Logger.debug("undoAction");
        // Undo and redo rebuild the canvas from the stored layout in the same way.
        applyUndoRedo(historyData);
    }

    @Override
    public void onRedo(JsonObject historyData) {
        Logger.debug("redoAction");
        applyUndoRedo(historyData);
    }

    /**
     * Silences the listener and rebuilds the canvas with applyLayout in deferred-delete mode, so
     * old views linger for 60 ms while the new ones are created. activateLast is false, so no
     * loading indicator is shown. A null history entry only restores the listener and refreshes
     * the buttons.
     */
    private void applyUndoRedo(JsonObject historyData) {
        CanvasListener old = listener;
        setListener(null);
        if (historyData != null) {
            applyLayout(historyData, false, true);
        }

        setListener(old);

        // refresh the button states after added/changed
        refreshControlStates();
    }

    public void setListener(CanvasListener listener) {
        this.listener = listener;
    }

    public void clearUndoHistory() {
        // Needs onCreate to have built the undo stack.
        undoManager.clear();
    }

    public void recordState(JsonObject state) {
        // A null state is ignored and never reaches the undo stack.
        if (state != null) {
            undoManager.saveState(state);
        }
    }

    public String getSelectedColor() {
        // Delegates to the controller; needs initViews to have run.
        return editorController.getSelectedColor();
    }

    public int getSelectedFontId() {
        return editorController.getSelectedFontId();
    }

    public EditorItemController getEditorController() {
        return editorController;
    }

    /**
     * True when every camera upload has its thing; items of other kinds, and an empty canvas,
     * count as loaded.
     */
    public boolean allImagesLoaded() {
        for (EditorItem item : items) {
            if (item instanceof CameraUploadElement) {
                if (!((CameraUploadElement) item).hasThing()) {

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds a tappable plus view in the bottom-right quarter of the canvas frame and anchors the
     * onboarding tooltip to its image. Sizes come from the frame: 1080 by 1600 gives a 540 by 800
     * wrapper and a 405-pixel square icon. Before the frame is laid out its size is 0, so every
     * size is 0. Tapping the plus dismisses the tooltip and expands the slider panel.
     */
    public void showOnboardingTooltip() {
        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            FrameLayout canvas = getCanvasFrame();

            // set tip view
            final int halfHeight = canvas.getHeight() / 2;
            final int halfWidth = canvas.getWidth() / 2;

            // the plus icon should occupy 3/4 of the tip view.
            final int multSize = (int) (halfWidth * 0.75f);

            // inflate
            final View plusWrapper = activity.getLayoutInflater().inflate(R.layout.editor_tooltip_plus, null);
            plusWrapper.setLayoutParams(new FrameLayout.LayoutParams(halfWidth, halfHeight, Gravity.BOTTOM | Gravity.RIGHT));
            ImageView img = (ImageView) plusWrapper.findViewById(R.id.plus_img);
            img.setLayoutParams(new LinearLayout.LayoutParams(multSize, multSize));

            canvas.addView(plusWrapper);

            plusWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss the onboarding tooltip
                    dismissOnboardingTooltip();

                    if (activity instanceof PVCreateActivity) {
                        PVCreateActivity createActivity = (PVCreateActivity) activity;

                        final CreateSliderFragment pageFrag = createActivity.getSliderFragment();
                        if (pageFrag != null) {
                            // open panel
                            pageFrag.expandPanel();
                        }
                    }
                }
            });

            // dismissOnboardingTooltip removes the tooltip by this same track id.
            activity.addTooltip("ON_BOARDING_EDITOR_TOOLTIP_TRACK_ID", activity.getString(R.string.tooltip_onboarding_editor_complete_look), img, activity.getResources().getInteger(R.integer.tooltip_delay), com.appenguin.onboarding.ToolTip.AnimationType.FROM_MASTER_VIEW, com.appenguin.onboarding.ToolTip.Gravity.CENTER, com.appenguin.onboarding.ToolTip.Position.BOTTOM);
        }
    }

    /**
     * setEditMode and renderBitmap both call this, so the tooltip goes away when editing mode
     * changes or a bitmap is made.
     */
    private void dismissOnboardingTooltip() {
        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            activity.removeTooltip("ON_BOARDING_EDITOR_TOOLTIP_TRACK_ID");
        }
    }

    /**
     * Looks up the plus view in the activity by its id and removes it from the canvas frame if it
     * is found.
     */
    public void removeOnboardingPlus() {
        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            View plusWrapper = activity.findViewById(R.id.plus_container);
            if (plusWrapper != null) {
                getCanvasFrame().removeView(plusWrapper);
            }
        }
    }

    /**
     * Menu.getItem takes a position, so id is used as an index into the toolbar menu, not as a
     * resource id.
     */
    public void setMenuItemEnabled(final int id, boolean enabled) {
        if (this.toolbar != null) {
            final Menu menu = toolbar.getMenu();
            menu.getItem(id).setEnabled(enabled);
        }
    }

    /**
     * Empties the toolbar menu; initViews is where the menu is inflated.
     */
    public void clearMenu() {
        if (this.toolbar != null) {
            final Menu menu = toolbar.getMenu();
            menu.clear();
        }
    }
}
