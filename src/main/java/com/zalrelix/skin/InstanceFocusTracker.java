package com.zalrelix.skin;

/**
 * An instance that remembers whether its focus came from the mouse.
 */
public interface InstanceFocusTracker
{
	public void setMouseEvent(boolean mouseEvent);
	public boolean getMouseEvent();
}
