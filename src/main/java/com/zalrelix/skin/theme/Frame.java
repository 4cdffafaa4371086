package com.zalrelix.skin.theme;

/**
 * A Frame holds associations linking trigger-decoration-timeline for a named skin frame.
 * <p>
 * Using the decorationKey as a reference, a Decoration object can be obtained from a Theme.  Using the
 * timelineKey, a Timeline object can be obtained from a Theme.
 *
 */

public final class Frame
{
	// data members
	private String triggerKey = "";
	/**
	 * Theme lookups take a null key as not found. triggerKey starts as an empty string, not null.
	 */
	private String decorationKey = null;
	/**
	 * Theme.getFrames matches this name without regard to case, so every frame added to a theme
	 * needs one.
	 */
	private String frameName = null;
	private String timelineKey = null;
	/**
	 * Starts as a regular frame until the parser sets it.
	 */
	private boolean nudge = false;

	protected Frame(){
	}

	protected void setTriggerKey( String name ){
		triggerKey = name;
	}

	protected String getTriggerKey(){
		return triggerKey;
	}

	protected void setFrameName( String frameName ){
		this.frameName = frameName;
	}

	protected String getFrameName(){
		return frameName;
	}

	protected void setTimelineKey( String key ){
		this.timelineKey = key;
	}

	protected String getTimelineKey(){
		return timelineKey;
	}

	protected void setDecorationKey( String decorationKey ){
		this.decorationKey = decorationKey;
	}

	protected String getDecorationKey(){
		return decorationKey;
	}

	protected void setNudge( boolean nudge ){
		this.nudge = nudge;
	}

	protected boolean isNudge(){
		return nudge;
	}
}
