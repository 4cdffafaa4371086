package com.zalrelix.skin;

/**
 * Told by SkinRepaintManager when a Swing operation is trapped off the event dispatch thread.
 */
public interface IllegalThreadListener
{
	public void operationTrapped(int operation);
}
