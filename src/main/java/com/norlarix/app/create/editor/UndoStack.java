/*
 * Keeps JSON snapshots on an undo stack and a redo stack. Callers pass the current state to undo
 * and redo, which push it onto the opposite stack before the listener restores the popped state.
 * saveState records a new state and drops all redo history.
 */
package com.norlarix.app.create.editor;

import com.norlarix.utils.json.JsonObject;

import java.util.Stack;

public class UndoStack
{

    private HistoryListener listener;
    private Stack<JsonObject> undoStack;
    private Stack<JsonObject> redoStack;

    public UndoStack(HistoryListener listener)
    {
        this.listener = listener;
        undoStack = new Stack<JsonObject>();
        redoStack = new Stack<JsonObject>();
    }

    public boolean canUndo()
    {
        return undoStack.size() > 0;
    }

    public boolean canRedo()
    {
        return redoStack.size() > 0;
    }

    public void undo(JsonObject currentState)
    {
        // Empty stacks make undo and redo no-ops.
        if(canUndo())
        {
            JsonObject state = undoStack.pop();
            if(listener != null)
            {
                redoStack.push(currentState);
                listener.onUndo(state);
            }
        }
    }

    public void redo(JsonObject currentState)
    {
        if(canRedo())
        {
            JsonObject state = redoStack.pop();
            if(listener != null)
            {
                undoStack.push(currentState);
                listener.onRedo(state);
            }
        }
    }

    public void saveState(JsonObject currentState)
    {
        undoStack.push(currentState);
        // A new edit makes any redo history invalid, so it is discarded.
        redoStack.clear();
    }

    public void clear()
    {
        undoStack.clear();
        redoStack.clear();
    }

}
