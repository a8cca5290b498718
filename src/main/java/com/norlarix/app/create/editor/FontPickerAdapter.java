/*
 * Shows a preview image for each font id in the static FontPickerFragment.fontIds array and
 * outlines the chosen one. The count and the ids are read from that array each time they are
 * needed, so when the fragment replaces the array and calls notifyDataSetChanged, the strip shows
 * the new list. Selection works as it does in the colour adapter: setSelectedPosition stores an
 * index, getSectionViewType gives that index its own view type, and createSectionHolder adds the
 * border only to holders of that type.
 */
package com.norlarix.app.create.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.utils.ViewUtils;

public class FontPickerAdapter extends HeaderFooterRecyclerAdapter implements PickerFragment.SelectablePicker{

    private Context context;

    private int selectedIndex;

    /**
     * Separate view types stop a bordered holder from being reused for an unselected font, because
     * the border is set only when the holder is created.
     */
    private final int normalViewType = nextViewType();
    private final int selectedViewType = nextViewType();

    public FontPickerAdapter(Context _context, OnItemAttachListener _itemListener){
        this.context = _context;
        // -1 matches no position, so no cell is outlined until the fragment sets a selection.
        selectedIndex = -1;
        setOnItemAttachListener(_itemListener);
    }

    @Override
    public void setSelectedPosition(int _position) {
        this.selectedIndex = _position;
    }

    @Override
    public int getExtraCount() {
        // This is 0 until a font list has been parsed, and it is not cached, so a replaced array
        // shows up after the next refresh.
        return FontPickerFragment.fontIds.length;
    }

    /**
     * The return type is boxed so that an index at or past the array length can give null;
     * negative indexes are not checked.
     */
    public Integer getFontId(int _index){
        return (FontPickerFragment.fontIds.length > _index) ? Integer.valueOf(FontPickerFragment.fontIds[_index]) : null;
    }

    @Override
    protected ItemViewHolder createSectionHolder(ViewGroup _parent, int _viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.editor_item_control_picker_cell, _parent, false);
        FontViewHolder result = new FontViewHolder(v, this);

        if (_viewType == selectedViewType) {
            result.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.editor_item_control_picker_selected_border));
        }

        return result;
    }

    @Override
    protected void bindItemHolder(ItemViewHolder _holder, int _position) {
        Integer fontId = getFontId(_position);
        // The preview drawable is looked up by a name built from the id; for example, id 12 gives
        // "font_12_42x42".
        if (fontId != null) {
            ((FontViewHolder)_holder).image.setImageDrawable(ViewUtils.loadDrawable(String.format("font_%d_42x42", FontPickerFragment.fontIds[_position])));
        }
    }

    @Override
    protected int getSectionViewType(int _position) {
        // With selectedIndex 2, only position 2 gets selectedViewType, and -1 leaves every cell
        // normal.
        if (_position == selectedIndex) return selectedViewType;
        else return normalViewType;
    }

    private static class FontViewHolder extends ItemViewHolder{

        ImageView image;

        public FontViewHolder(View _itemView, HeaderFooterRecyclerAdapter _adapter) {
            super(_itemView, _adapter);
            this.image = (ImageView)_itemView.findViewById(R.id.grid_item_img);
            this.image.setVisibility(View.VISIBLE);
            // The white background sits behind the preview image, while the cell itself gets the
            // border drawable only when it is the selected type.
            this.image.setBackgroundColor(ViewUtils.getColor(R.color.white));
        }
    }
}
