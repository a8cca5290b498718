/*
 * Lets the user choose a colour for a text element from a strip of swatches. The element must
 * arrive through onElementSelected before the views are built, because its colour seeds
 * selectedColor, and getSelectedPosition turns that colour into the index to highlight. When the
 * adapter's listener reports onFooterAttached for a position, the colour at that position becomes
 * the selection, the highlight moves without scrolling, and the colour string is passed to the
 * callback.
 */
package com.norlarix.app.create.editor;

import android.os.Bundle;
import android.view.View;

import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.create.canvas.TextElement;

public class ColorPickerFragment extends PickerFragment
                                 implements PickerFragment.ElementSelectionListener{

    protected ColorPickerAdapter colorAdapter;
    public TextElement element;
    private String selectedColor;

    @Override
    public void onElementSelected(TextElement _element) {
        // Handing over the same element again does nothing, so a colour already picked in the
        // strip is not reset to the element's stored colour.
        if (element != _element) {
            element = _element;
            selectedColor = element.getColor();
        }
    }

    @Override
    protected void initViews(View _rootView, Bundle _savedInstanceState) {
        // With no element there is nothing to edit, so the fragment removes itself instead of
        // building the strip.
        if (element == null) getFragmentManager().beginTransaction().remove(this).commit();
        else {
            super.initViews(_rootView, _savedInstanceState);
            scrollToSelected(true);
        }
    }

    @Override
    protected int getSelectedPosition() {
        // This is an exact string match, so "#FFFFFF" and "#ffffff" count as different colours,
        // and when nothing matches the result stays -1, which clears the highlight.
        int position = -1;
        for (int i = 0; i < colorAdapter.getExtraCount(); i++) {
            String color = colorAdapter.getColor(i);
            if (color != null && color.equals(selectedColor)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        colorAdapter = new ColorPickerAdapter(getActivity(), new HeaderFooterRecyclerAdapter.OnItemAttachListener() {
            @Override
            public void onHeaderAttached(View v, int _position) {}

            @Override
            public void onItemAttached(View v, int _position) {}

            @Override
            public void onFooterAttached(View v, int _position) {
                // If the position is past the end of the list, getColor gives null, so the
                // highlight is cleared and null reaches the callback, which must already be set
                // through setCallback.
                selectedColor = colorAdapter.getColor(_position);
                scrollToSelected(false);
                callback.onSelected(ColorPickerFragment.this, selectedColor);
            }
        });

        return colorAdapter;
    }
}
