/*
 * Marks the click listener type for editor toolbar buttons; it adds nothing to
 * View.OnClickListener.
 */
package com.norlarix.app.create.editor;

import android.view.View;

public interface ToolbarClickListener extends View.OnClickListener
{
}
