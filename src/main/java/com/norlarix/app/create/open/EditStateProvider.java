/*
 * Lets the grid adapter ask its host whether edit mode is on.
 */
package com.norlarix.app.create.open;

public interface EditStateProvider {

    public boolean isEditing();

}
