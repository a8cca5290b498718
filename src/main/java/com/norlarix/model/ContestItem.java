package com.norlarix.model;

import com.norlarix.utils.json.JsonObject;

/**
 * Inherits from Thing, adds attributes related to selected state
 */
public class ContestItem extends Thing {

    /**
     * true if item is selected
     */
    private boolean selected;

    public ContestItem(JsonObject json) {
        super(json);
        // Items start unselected; Contest marks required items as selected.
        selected = false;
    }

    /**
     * Marks the item as selected or not.
     *
     * @param isSelected true if item is selected, otherwise false.
     */
    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }
}
