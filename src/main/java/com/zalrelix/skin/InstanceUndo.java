package com.zalrelix.skin;

/**
 * An instance that keeps an undo history.
 */
public interface InstanceUndo
{
	public UndoListener getUndoListener();
}
