package com.zalrelix.skin;

/**
 * Told by UndoListener after an undo or redo.
 */
public interface UndoEventListener
{
	public void undoPerformed();
}
