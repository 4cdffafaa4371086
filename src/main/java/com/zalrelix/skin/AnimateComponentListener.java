package com.zalrelix.skin;

/**
 * Each call lets the implementation decide who places the component: returning true stops the skin
 * from setting the bounds itself.
 */
public interface AnimateComponentListener {

	/**
	 * Called when the current animation position is generated.
	 * @param	AnimateComponentEvent 	Contains the component generating the event.
	 * @return	Return true to indicate that the skin should NOT automatically set the location of the components
	 * 			bounds.  Returning false indicates that the skin should perform this automatically.
	 */
	public boolean animationPerformed(AnimateComponentEvent animateComponentEvent);
}
