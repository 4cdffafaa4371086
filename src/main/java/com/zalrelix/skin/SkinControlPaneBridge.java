package com.zalrelix.skin;

/**
 * The application side of a control pane shown in a SkinControlPanel.
 */
public interface SkinControlPaneBridge extends ApplicationCallback
{
	public boolean initialize(SkinControlPanel panel, FrameTemplate template);
	public void activate();
	public void deactivate();
	public void show();
	public void hide();
	public InstanceQuery getInitialFocus();
}
