/*
 * Turns touches on the editor container into edits of one selected canvas item, and runs the item
 * toolbar. onTouch feeds each event to rotate, move, scale and tap detectors whose callbacks
 * forward to currentItem. A tap clears the selection, and a qualifying fling removes the item
 * through the owning CanvasFragment. setCurrentItem and clearCurrentItem mark the owner's items as
 * selected or dimmed, post EditorItemChangedEvent and switch the owner's edit mode. Toolbar clicks
 * either call owner operations or open one picker at a time in the owner's submenu; picks return
 * through onSelected, and text edits arrive as EventBus events.
 */
package com.norlarix.app.create.editor;

import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.gesture.TouchDetector;
import com.norlarix.app.baseUI.gesture.ViewMoveDetector;
import com.norlarix.app.baseUI.gesture.ViewRotateDetector;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.model.ImageMask;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class EditorItemController implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, com.almeros.android.multitouch.MoveGestureDetector.OnMoveGestureListener, com.almeros.android.multitouch.RotateGestureDetector.OnRotateGestureListener, ToolbarClickListener, PickerCallback
{
    // gesture detectors
    private ScaleGestureDetector scaleDetector = null;
    /**
     * All four detectors are null before bindListeners and after release; onTouch skips any null
     * detector, and bindListeners binds only while scaleDetector is null.
     */
    private ViewMoveDetector dragDetector = null;
    private ViewRotateDetector rotateDetector = null;
    private TouchDetector tapDetector = null;

    private CanvasFragment owner;
    /**
     * The single selected item; every gesture callback and toolbar action acts on it, and nothing
     * happens to an item while it is null.
     */
    private EditorItem currentItem = null;
    /**
     * The picker created by the last color, font or cutout click; cutout keeps it only if it is
     * already a MaskControlFragment, and closeTool clears it.
     */
    private PickerFragment activeTool = null;
    /**
     * Defaults returned by getSelectedFontId and getSelectedColor until a picker reports a value
     * through onSelected.
     */
    private int selectedFontId = 466;
    private String selectedColor = "#000000";
    private View container;

    /**
     * True between openTool and closeTool; openTool checks it so the owner's submenu is shown only
     * once per open tool.
     */
    private boolean toolOpen;

    /**
     * visible property of the editor controls
     */
    private boolean visible;

    /**
     * the action id of the last clicked button; used to determine an action exclusion group;
     */
    private int lastActionId;


    public EditorItemController(CanvasFragment owner, View container)
    {
        // bind according controls
        this.owner = owner;
        this.visible = false;
        this.toolOpen = false;
        this.container = container;
        // Registers for EventBus delivery of TextAppliedEvent; release must be called to
        // unregister, otherwise the bus keeps a reference to this controller.
        EventBus.getDefault().register(this);
        bindListeners(container);
    }

    private void bindListeners(View v)
    {
        // After the first call scaleDetector is non-null, so the touch listener and detectors are
        // bound only once per controller.
        if(scaleDetector == null)
        {
            v.setOnTouchListener(this);
            scaleDetector = new ScaleGestureDetector(v.getContext(),this);
            dragDetector = new ViewMoveDetector(v, this);
            rotateDetector = new ViewRotateDetector(v, this);
            tapDetector = new TouchDetector(v);
            tapDetector.setListener(new TouchDetector.GestureListener()
            {

                @Override
                public boolean onTapDetected(TouchDetector detector, MotionEvent e)
                {
                    onTapItem();
                    return true;
                }

                @Override
                public boolean onFlingDetected(TouchDetector detector, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    // Only motions that ViewUtils2.isFlingGesture accepts remove the item; the
                    // event is reported as handled either way.
                    if (ViewUtils2.isFlingGesture(e1, e2, velocityX, velocityY))
                    {
                        onFlingItem();
                    }
                    return true;
                }

            });
        }
    }

    /**
     * Drops the detectors, owner and container and unregisters from the event bus. After this,
     * onTouch ignores events, and setCurrentItem, clearCurrentItem and onClick do nothing because
     * owner is null.
     */
    public void release()
    {
        tapDetector = null;
        dragDetector = null;
        rotateDetector = null;
        scaleDetector = null;
        owner = null;
        container = null;
        EventBus.getDefault().unregister(this);
    }

    /***
     * if current item is set, clears current item from canvas
     */
    protected void onTapItem()
    {
        Logger.debugCaller("opTapOnItem is called");
        clearCurrentItem();
    }

    /***
     * removes current item from canvas
     */
    protected void onFlingItem()
    {
        Logger.debugCaller("onFlingOnItem is called");
        owner.removeItem(currentItem, true);
    }

    private void updateSelection(EditorItem newItem)
    {
        // Must run before currentItem is reassigned, because the null branch deselects the old
        // current item before undimming every item. A non-null item is selected and undimmed while
        // every other item is deselected and dimmed, so only the new item stands out.
        if(newItem == null)
        {
            if(currentItem != null)
            {
                currentItem.setSelected(false);
            }
            for(EditorItem item : owner.getItems())
            {
                if(item != null)
                {
                    item.setDimmed(false);
                }
            }
        }
        else
        {
            for(EditorItem item : owner.getItems())
            {
                if(item != null)
                {
                    if(item == newItem)
                    {
                        item.setSelected(true);
                        item.setDimmed(false);
                    }
                    else
                    {
                        item.setSelected(false);
                        item.setDimmed(true);
                    }
                }
            }
        }
    }
    @Override
    public boolean onRotate(com.almeros.android.multitouch.RotateGestureDetector gesture)
    {
        // With no current item every gesture callback returns false or does nothing; otherwise the
        // gesture is forwarded to the item.
        return  currentItem != null? currentItem.onRotate(gesture, false) : false;
    }

    @Override
    public boolean onRotateBegin(com.almeros.android.multitouch.RotateGestureDetector gesture)
    {
        if(currentItem == null)
        {
            return  false;
        }
        return currentItem.onRotateBegin(gesture);
    }

    @Override
    public void onRotateEnd(com.almeros.android.multitouch.RotateGestureDetector gesture)
    {
        if(currentItem != null)
        {
            currentItem.onRotateEnd(gesture);
        }
    }

    @Override
    public boolean onMove(com.almeros.android.multitouch.MoveGestureDetector gesture)
    {
        return currentItem != null? currentItem.onDragMove(gesture, false) : false;
    }

    @Override
    public boolean onMoveBegin(com.almeros.android.multitouch.MoveGestureDetector gesture)
    {
        return currentItem != null? currentItem.onDragStart(gesture, false) : false;
    }

    @Override
    public void onMoveEnd(com.almeros.android.multitouch.MoveGestureDetector gesture)
    {
        if(currentItem != null)
        {
            currentItem.onDragEnd(gesture, false);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return currentItem != null? currentItem.handleScale(detector, false):false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning false from onScaleBegin tells ScaleGestureDetector not to continue this scale
        // gesture, so a pinch started with nothing selected is ignored until the next one.
        return currentItem != null? currentItem.onScaleBegin(detector): false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if(currentItem != null)
        {
            currentItem.onScaleEnd(detector);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Each event goes to every detector in turn (rotate, drag, scale, tap) so that gestures
        // can be recognized side by side. Returning true consumes the event, which keeps the rest
        // of the touch stream coming to this listener.
        if(rotateDetector != null)
        {
            rotateDetector.onTouchEvent(event);
        }
        if (dragDetector != null)
        {
            dragDetector.onTouchEvent(event);
        }
        if (scaleDetector != null)
        {
            scaleDetector.onTouchEvent(event);
        }
        if(tapDetector != null)
        {
            tapDetector.onTouchEvent(event);
        }
        return true;
    }

    public void setCurrentItem(EditorItem currentItem)
    {
        if(owner != null)
        {
            // Selection visuals are updated before the field changes. Listeners then get the new
            // item, which may be null, and the owner enters edit mode only for a non-null item.
            updateSelection(currentItem);
            this.currentItem = currentItem;
            EventBus.getDefault().post(new Events.EditorItemChangedEvent(currentItem));
            owner.setEditMode(this.currentItem != null);
        }
    }

    public EditorItem getCurrentItem()
    {
        return currentItem;
    }

    public void onItemCleared(EditorItem item)
    {
        // The argument is ignored; whatever item is current gets cleared.
        clearCurrentItem();
    }
    
    public void clearCurrentItem()
    {
        if(owner != null)
        {
            updateSelection(null);
            currentItem = null;
            EventBus.getDefault().post(new Events.EditorItemChangedEvent(currentItem));
            owner.setEditMode(this.currentItem != null);
        }
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void show(boolean closeOpenTool)
    {
        container.setVisibility(View.VISIBLE);
        visible = true;
    }

    public void hide(boolean closeOpenTool)
    {
        container.setVisibility(View.INVISIBLE);
        // The flag goes straight to owner.setSubmenuVisible inside closeTool, and only when a tool
        // is open.
        closeTool(closeOpenTool);
        visible = false;
    }

    public boolean isToolOpen()
    {
        return toolOpen;
    }

    private void closeTool(boolean closeSubmenu)
    {
        // Does nothing unless a tool is open and the controller has not been released. It resets
        // the tool, the remembered button id and the open flag together, so the next toolbar click
        // starts fresh.
        if(toolOpen && owner != null)
        {
            owner.setSubmenuVisible(closeSubmenu);
            activeTool = null;
            lastActionId = 0;
            toolOpen = false;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored when nothing is selected or after release.
        if(currentItem == null || owner == null)
        {
            return;
        }
        switch(v.getId())
        {
            case R.id.action_editor_flip:
                if(!currentItem.isMovable())
                {
                    ViewUtils.showMessage(R.string.flip_not_supported_for_this_item, owner.getActivity());
                }
                else
                {
                    // An open mask tool is told the flip state the item is about to take, which is
                    // the inverse of its current one, so the tool's previews mirror along with the
                    // item.
                    if (activeTool != null && activeTool instanceof  MaskControlFragment)
                    {
                        ((MaskControlFragment) activeTool).setFlipped(currentItem.isFlipped() ? false : true);
                    }
                    owner.flipItem(currentItem);
                }
                break;

            case R.id.action_editor_remove:
                // Removing and cloning close any open tool and its submenu first.
                closeTool(true);
                owner.removeItem(currentItem, true);
                break;

            case R.id.action_editor_forward:
            {
                owner.moveItemForward(currentItem);
            }
            break;

            case R.id.action_editor_back:
            {
                owner.moveItemBackward(currentItem);
            }
            break;

            case R.id.action_editor_clone:
                closeTool(true);
                owner.duplicateItem(currentItem);
                break;

            case R.id.action_editor_text:
                // If a different toolbar button was used last, that button is deselected and its
                // tool closed; the text dialog itself is shown only for a text item.
                if(lastActionId != 0 && lastActionId != R.id.action_editor_text)
                {
                    owner.getActivity().findViewById(lastActionId).setSelected(false);
                    closeTool(true);
                }
                if(currentItem instanceof TextElement)
                {
                    TextElement textItem = (TextElement) currentItem;
                    FragmentManager fm = owner.getChildFragmentManager();
                    // The dialog receives the item's text from getText and its style index from
                    // getAlignment().ordinal(). applyTextChange later compares the result against
                    // these same two values.
                    TextEditorDialog textEditor = TextEditorDialog.newInstance(ViewUtils.getString(R.string.edit_text), textItem.getText(), textItem.getAlignment().ordinal(),v);
                    textEditor.show(fm, "PVEditorTextInputFragment");
                }
                break;

            case R.id.action_editor_color:
            case R.id.action_editor_font:
                // if the tool's button is clicked again, the tool is closed
            {
                // Clicking an already selected color or font button closes its tool and returns
                // before the final assignment, leaving lastActionId at 0. Switching from another
                // tool deselects that tool's button and calls closeTool(false), so openTool below
                // sees toolOpen as false. Example: with the font tool open and color clicked, the
                // font button is deselected and the tool closed, a new color picker opens for a
                // text item, and lastActionId becomes the color id.
                if (v.isSelected())
                {
                    closeTool(true);
                    v.setSelected(false);
                    lastActionId = 0;
                    return;
                }
                else if (lastActionId != 0)
                {
                    //close the previously open tool
                    owner.getActivity().findViewById(lastActionId).setSelected(false);
                    closeTool(false);
                }
                if (v.getId() == R.id.action_editor_color)
                {
                    activeTool = new ColorPickerFragment();
                }
                else if (v.getId() == R.id.action_editor_font)
                {
                    activeTool = new FontPickerFragment();
                }
                activeTool.setCallback(this);
                v.setSelected(true);
                // The button is marked selected for any item, but the picker is opened only for a
                // text element.
                if (currentItem instanceof TextElement && activeTool instanceof PickerFragment.ElementSelectionListener)
                {
                    ((PickerFragment.ElementSelectionListener) activeTool).onElementSelected(((TextElement) currentItem));
                    (activeTool).callback = this;
                    openTool(activeTool);
                }
            }
            break;
            case R.id.action_editor_cutout:
            {
                // Unlike color and font, the cutout toggle is decided by lastActionId rather than
                // by the button's selected state.
                if (lastActionId == R.id.action_editor_cutout)
                {
                    closeTool(true);
                    v.setSelected(false);
                    lastActionId = 0;
                    return;
                }
                else if (lastActionId != 0)
                {
                    //close the previously open tool
                    owner.getActivity().findViewById(lastActionId).setSelected(false);
                    closeTool(false);
                }
                // Reuses an existing mask tool instance. If activeTool is still a color or font
                // picker, it is replaced with a new mask tool.
                if (!(activeTool instanceof MaskControlFragment))
                {
                    activeTool = new MaskControlFragment();
                    activeTool.setCallback(this);
                }
                v.setSelected(true);
                // The mask tool is opened only for an image element; setItem runs before openTool
                // so the fragment already has its item when it builds its views.
                if (currentItem instanceof ImageElement && activeTool instanceof MaskControlFragment)
                {
                    ((MaskControlFragment) activeTool).setItem(((ImageElement) currentItem));
                    (activeTool).callback = this;
                    openTool(activeTool);
                }
            }
            break;
            default:
                // Any other button id closes the open tool and its submenu.
                closeTool(true);
                break;
        }
        // Records every handled click, including flip, forward and back, so that a later text,
        // color, font or cutout click deselects that button.
        lastActionId = v.getId();
    }


    private void openTool(PickerFragment tool)
    {
        // While a tool is already open, a second call does nothing.
        if(!toolOpen)
        {
            owner.showSubmenu(tool);
            toolOpen = true;
        }
    }

    @Override
    public void onSelected(PickerFragment pickerFragment, Object item)
    {
        // String values are treated as color picks and Integer values as font picks. For an image,
        // a mask with a non-empty spec is applied; otherwise the mask's enabled flag is inverted
        // into the unmasked state.
        if(currentItem == null || item == null)
        {
            return;
        }
        if(currentItem instanceof TextElement)
        {
            TextElement textElement = (TextElement) currentItem;
            if(item instanceof String)
            {
                // selectedColor and selectedFontId remember the last pick across items; the font
                // id is read back from the element, so it holds the value the element stored.
                textElement.setColor(item.toString());
                selectedColor = item.toString();
            }
            else if(item instanceof Integer)
            {
                textElement.setFontId(((Integer) item).intValue());
                selectedFontId = textElement.getFontId();
            }
        }
        else if (currentItem instanceof ImageElement && item instanceof ImageMask)
        {
            ImageElement imageElement = (ImageElement) currentItem;
            ImageMask mask = (ImageMask) item;
            if (mask.getSpec() != null && mask.getSpec().size() > 0)
            {
                imageElement.setMaskSpec(mask.getSpec());
            }
            else
            {
                imageElement.resizeTo(!mask.isMaskEnabled());
            }
        }
    }

    public String getSelectedColor()
    {
        return selectedColor;
    }

    public int getSelectedFontId()
    {
        return selectedFontId;
    }

    /**
     * Applies the result only for the text action, and only when the text or style index differs
     * from the item's. Example: an item with text "Hi" and alignment ordinal 0, given a result of
     * "Hi" with style index 1, is updated, the owner's pending count rises by 1 and its loading
     * indicator is shown.
     */
    public void applyTextChange(Events.TextAppliedEvent result)
    {
        switch(result.actionId)
        {
            case R.id.action_editor_text:
                if(currentItem instanceof TextElement && owner != null)
                {
                    TextElement textItem = (TextElement) currentItem;
                    if(!(textItem.getText().equals(result.text) && textItem.getAlignment().ordinal() == result.styleIndex ))
                    {
                        textItem.setTextAndAlignment(result.text, result.styleIndex);
                        owner.addPendingCount(1);
                        owner.showLoading(true);
                    }
                }
                break;
        }
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name; cancelled
     * edits are dropped.
     */
    public void onEventMainThread(Events.TextAppliedEvent event)
    {
        if(!event.cancelled)
        {
            applyTextChange(event);
        }
    }
}
