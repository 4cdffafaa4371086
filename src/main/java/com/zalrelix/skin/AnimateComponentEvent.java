package com.zalrelix.skin;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * AnimateComponentEvent defines the event structure generated to an
 * AnimateComponentListener when an animate frame is inbetwen two endpoints.
 *
 */

public final class AnimateComponentEvent 
{
	/**
	 * The current component bounds.
	 */
	private Rectangle bounds = null;
	
	/**
	 * Component that is moving.
	 */
	private JComponent component = null;
	
	/**
	 * Skin frame indicating where JComponent is being animate within.
	 */
	private SkinFrame skinFrame = null;			// Skin containing component
	
	/**
	 * Animate frame containing this event.
	 */
	private AnimateFrame animateFrame = null;

	/**
	 * Constructor new bounds and the skin to which the window belongs.
	 */
	public AnimateComponentEvent(SkinFrame skinFrame, JComponent component, Rectangle bounds) {	
		// Save associated information.
		this.skinFrame = skinFrame;
		// This constructor leaves animateFrame null, while the other constructor leaves skinFrame,
		// component and bounds null. Listeners must check which kind of event they received.
		this.component = component;
		// The rectangle is kept by reference, so a listener that changes it also changes the
		// caller's rectangle.
		this.bounds = bounds;
	}
	
	/**
	 * Constructor new bounds and the skin to which the window belongs.
	 */
	public AnimateComponentEvent(AnimateFrame animateFrame) {	
		// Save associated information.
		this.animateFrame = animateFrame;
	}

	/**
	 * @return	Returns the animateFrame associated with this event.
	 */
	public AnimateFrame getAnimateFrame() { return animateFrame; }

	/**
	 * @return	Returns the new bounds.
	 */
	public Rectangle getBounds() { return bounds; }
	
	/**
	 * @return	Returns the skin frame.
	 */
	public SkinFrame getSkinFrame() { return skinFrame; }

	/**
	 * @return	The component associated with this event.
	 */
	public JComponent getComponent() { return component; }
} // AnimateComponentEvent
