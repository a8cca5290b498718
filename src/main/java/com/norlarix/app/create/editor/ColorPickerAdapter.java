/*
 * Shows one colour swatch per colour string from the shared filter colour list, in a horizontal
 * picker strip, and outlines one swatch as the current choice. The picker fragment sets the chosen
 * index through setSelectedPosition and then refreshes the adapter. That index is matched in
 * getSectionViewType, which gives the chosen cell its own view type, so createSectionHolder adds
 * the border only to holders of that type.
 */
package com.norlarix.app.create.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.utils.ViewUtils;

import java.util.List;

public class ColorPickerAdapter extends HeaderFooterRecyclerAdapter implements PickerFragment.SelectablePicker{

    private List<String> colors;
    private Context context;
    /**
     * Using separate view types means a bordered holder is never recycled for a plain cell,
     * because the border is applied once, at creation, and bindItemHolder never resets it.
     */
    private final int normalViewType = nextViewType();
    private final int selectedViewType = nextViewType();
    private int selectedPosition;

    public ColorPickerAdapter(Context _context, OnItemAttachListener _itemListener){
        this.context = _context;
        this.colors = com.norlarix.app.baseUI.fragment.ColorPickerFragment.getFilterColors();
        // -1 never equals a real position, so until a selection is set every cell uses
        // normalViewType.
        selectedPosition = -1;
        setOnItemAttachListener(_itemListener);
    }

    @Override
    public void setSelectedPosition(int _position) {
        this.selectedPosition = _position;
    }

    /**
     * Only the upper bound is checked, and a position at or past the list size gives null instead
     * of an exception.
     */
    public String getColor(int _position){
        return (colors.size() > _position) ? colors.get(_position) : null;
    }

    @Override
    public int getExtraCount() {
        return colors.size();
    }

    @Override
    protected ItemViewHolder createSectionHolder(ViewGroup _parent, int _viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.editor_item_control_picker_cell, _parent, false);
        ColorViewHolder result = new ColorViewHolder(v, this);

        if (_viewType == selectedViewType) {
            result.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.editor_item_control_picker_selected_border));
        }

        return result;
    }

    @Override
    protected void bindItemHolder(ItemViewHolder _holder, int _position) {
        String color = getColor(_position);
        // Each colour string must be in a form that Color.parseColor accepts, such as "#RRGGBB",
        // or it throws IllegalArgumentException.
        if (color != null) {
            ((ColorViewHolder)_holder).image.setBackgroundColor(Color.parseColor(color));
        }
    }

    @Override
    protected int getSectionViewType(int _position) {
        // For example, with selectedPosition 3, position 3 gets selectedViewType and positions 0
        // to 2 get normalViewType.
        if (_position == selectedPosition) return selectedViewType;
        else return normalViewType;
    }

    public static class ColorViewHolder extends ItemViewHolder {

        ImageView image;
        public ColorViewHolder(View _itemView, HeaderFooterRecyclerAdapter _adapter) {
            super(_itemView, _adapter);
            this.image = (ImageView)_itemView.findViewById(R.id.grid_item_img);
            this.image.setVisibility(View.VISIBLE);
            // This gray cell background is what shows on unselected cells, and the selected type
            // replaces it with the border drawable right after construction.
            _itemView.setBackgroundColor(ViewUtils.getColor(R.color.gray));
        }
    }
}
