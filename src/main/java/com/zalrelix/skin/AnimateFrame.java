package com.zalrelix.skin;

import java.awt.Rectangle;

/**
 * AnimateFrame supports the apply() method of a Skin by moving a component from one point to another taking 
 * a specified length of time.
 *
 */

public final class AnimateFrame {
	/**
	 * Number of frames generated within the duration. 
	 */
	protected int stepCount;
	
	/**
	 * Current step being performed.
	 */
	protected int currentStep;
	
	/**
	 * Time in milliseconds when animation started.
	 */
	protected long startTime;
	
	/**
	 * Bounds of the skin frame before animation.
	 */
	protected Rectangle bounds;
	
	/**
	 * Bounds of the skin frame after the complete animation.
	 */
	protected Rectangle targetBounds;
	
	/**
	 * Duration of the animation in millseconds.
	 */
	protected int duration;
	
	/**
	 * Contains the component and its listener.
	 */
	protected AnimateComponentListener listener;
	
	/**
	 * Skin frame being animated.
	 */
	protected SkinFrame skinFrame;

	
	/**
	 * Construct an AnimateFrame.
	 * @param	AnimateComponentListener	Contains the listener of the component targeted for animation.
	 * @param	SkinFrame					Contains the skinFrame of the component being animated. 
	 * @param	Rectangle					Contains the bounds of the skinFrame before animation.
	 * @param	Rectangle					Contains the final bounds of the skinFrame after the complete animation.
	 * @param	int							Number of moves during the animation.
	 * @param	int							Duration of the animation in milliseconds.
	 * @return	none.
	 */
	protected AnimateFrame(AnimateComponentListener listener,SkinFrame skinFrame,Rectangle bounds,Rectangle targetBounds,int stepCount,int duration) {
		// Save parameters.
		this.listener = listener;
		this.skinFrame = skinFrame;
		// Both rectangles are kept by reference, not copied, so later changes by the caller move
		// the animation's end points.
		this.bounds = bounds;
		this.targetBounds = targetBounds;
		// stepCount and duration are stored as given; zero or negative values are not rejected
		// here.
		this.stepCount = stepCount;
		this.duration = duration;
		
		// Compute initial start info.
		startTime = System.currentTimeMillis();
		// startTime is read from the wall clock at construction, so the frame should be created
		// just before animating. currentStep starts at zero.
		currentStep = 0;
	} // AnimateFrame()
} // AnimateFrame
