/*
 * Base for the horizontal strip pickers shown inside an action-bar fragment. onCreateView inflates
 * the shared picker layout, and initViews sets a horizontal LinearLayoutManager and installs the
 * adapter returned by the subclass's createAdapter. Subclasses report the chosen index through
 * getSelectedPosition. scrollToSelected passes that index to the adapter through SelectablePicker,
 * refreshes the adapter, and can also scroll to it. Chosen values go to the PickerCallback set
 * through setCallback.
 */
package com.norlarix.app.create.editor;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.PVRecyclerView;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.utils.imagecache.ImageLoader;

public abstract class PickerFragment extends ActionBarFragment {

    /**
     * The adapter receives the index to highlight, or -1 to clear it. An adapter that does not
     * implement this is still refreshed but gets no index.
     */
    public interface SelectablePicker {
        void setSelectedPosition(int _position);
    }

    /**
     * Hands the text element being edited to a picker so that it can seed its current value before
     * initViews runs.
     */
    public interface ElementSelectionListener {
        void onElementSelected(TextElement _selected);
    }

    protected HeaderFooterRecyclerAdapter adapter;
    protected PVRecyclerView recyclerView;
    /**
     * Subclasses call this without a null check when a pick is reported, so it must be set before
     * the user can choose.
     */
    protected PickerCallback callback;

    public void setCallback(PickerCallback _callback) {
        this.callback = _callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View _rootView, Bundle _savedInstanceState) {
        _rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.editor_item_control_picker_background));
        recyclerView = (PVRecyclerView) _rootView.findViewById(R.id.gallery_picker);

        // The strip scrolls horizontally and is not reversed.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter exists only from here on, so clearSelection, setSelection and
        // notifyAdapterChanged do nothing before initViews.
        this.adapter = createAdapter();
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {

        View result = null;

        try {
            // If inflation throws InflateException, the image cache is cleared and inflation is
            // tried once more, and a second failure propagates.
            result = _inflater.inflate(getLayoutId(), _container, false);
        } catch (InflateException e) {
            ImageLoader.clearCache();
            result = _inflater.inflate(getLayoutId(), _container, false);
        }

        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.editor_item_control_picker;
    }

    protected abstract HeaderFooterRecyclerAdapter createAdapter();

    /** Returns the position of the selected item, or -1 when there is none. */
    protected abstract int getSelectedPosition();

    protected void scrollToSelected(boolean _forced) {
        int position = getSelectedPosition();
        // A negative position means no match, so the highlight is removed.
        if (position < 0) clearSelection();
        else {
            setSelection(position);
            // A forced call jumps to the position without animation, while an unforced call only
            // moves the highlight.
            if (_forced) scrollToPosition(position, false);
        }
    }

    public void notifyAdapterChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void clearSelection(){
        if (this.adapter != null) {
            if (this.adapter instanceof SelectablePicker) ((SelectablePicker)this.adapter).setSelectedPosition(-1);
            // The whole data set is rebound because the old and new positions both change view
            // type.
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void setSelection(int _position) {
        if (this.adapter != null) {
            if (this.adapter instanceof SelectablePicker) ((SelectablePicker)this.adapter).setSelectedPosition(_position);
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void scrollToPosition(int _position, boolean _smooth) {
        // recyclerView is assigned in initViews, which must have run first.
        if (_smooth) this.recyclerView.smoothScrollToPosition(_position);
        else this.recyclerView.scrollToPosition(_position);
    }
}
