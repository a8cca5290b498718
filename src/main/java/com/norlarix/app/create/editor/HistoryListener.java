package com.norlarix.app.create.editor;

import com.norlarix.utils.json.JsonObject;

/**
 * Receives snapshots from UndoStack.
 */
public interface HistoryListener
{
    /**
     * Called with the state to restore on undo.
     */
    void onUndo(JsonObject state);
    /**
     * Called with the state to restore on redo.
     */
    void onRedo(JsonObject state);
}
