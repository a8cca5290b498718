package com.norlarix.app.baseUI.callback;

/**
 * Argument-free notification of an event.
 */
public interface Callback {
    /**
     * This method can be used to represent an event triggered.
     */
    void onTriggered();
}
