/*
 * Receives the value a picker produced, together with the picker that sent it.
 */
package com.norlarix.app.create.editor;

public interface PickerCallback {

    void onSelected(PickerFragment _sender, Object _value);

}
