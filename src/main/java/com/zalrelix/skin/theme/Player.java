package com.zalrelix.skin.theme;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A Player object is used internally by a TimelineInstance to animate a decoration.  During start(), the
 * first frame is rendered.  If the decoration has no delays, the Player finishes immediately.  Otherwise
 * a javax.swing.Timer is used to render the next frame and continue until all frames have been rendered.
 *
 */

public final class Player implements ActionListener
{
	private FrameInstance frameInstance;
	private TimelineInstance timelineInstance;
	private int[] delays = null;
	private int frameIndex = 0;
	private Timer timer = null;
	private int loopCount = 0;

	protected Player( FrameInstance frameInstance, TimelineInstance timelineInstance ){
		this.frameInstance = frameInstance;
		this.timelineInstance = timelineInstance;
	}

	private void reset(){
		timer = null;
		delays = null;
		frameIndex = 0;
	}

	/**
	 * A null timer means stop() has run, so a late event does nothing.
	 */
	public synchronized void actionPerformed( ActionEvent e ){
		if ( timer != null ){
			// increment frame index and render next frame if available:
			if ( ++frameIndex < delays.length ){
				renderFrame();
			}

			scheduleNext();
		}
	}

	private void finish(){
		timelineInstance.onPlayerFinished();
	}

	private void renderFrame(){
		if ( frameInstance.getDecoration().isRenderable() ){
			Graphics graphics = frameInstance.getQuery().getBaseComponent().getGraphics();
			Insets borderInsets = frameInstance.getQuery().getBorderInsets();
			Rectangle borderBounds = frameInstance.getDecoration().renderBounds( frameInstance.getQuery(),
				graphics, borderInsets, timelineInstance );
			// The Graphics came from getGraphics(), so it is released here. The repaint then
			// refreshes only the area painted.
			graphics.dispose();

			frameInstance.getQuery().getBaseComponent().repaint( borderBounds );

		} else {

			// non-renderable decoration such as an effect...
			frameInstance.getDecoration().play( frameInstance.getSkinFrame() );
		}
	}

	private void scheduleNext(){
		int startDelay = 0;

		// Example: delays {100, 200}, loop count 2. Frame 0 waits 100, frame 1 waits 200, then one
		// more pass with a random start delay, then finish.
		if ( frameIndex >= delays.length ){
			// check for loops and start delay:
			loopCount++;
			// The count increases before this test, so a loop count below 1 never matches, and
			// playback repeats until stop().
			if ( frameInstance.getDecoration().getLoopCount() == loopCount ){
				// done:
				finish();
				return;

			} else {
					frameIndex = 0;
				    renderFrame();

					startDelay = TimelineInstance.randomBetween( frameInstance.getDecoration().getStartDelay(), 
					    frameInstance.getDecoration().getPeriod() );
			}
		}

		// schedule next render:
		timer = new Timer( startDelay + delays[ frameIndex ], this );
		timer.setRepeats( false );
		timer.start();
	}

	protected int getFrameIndex(){
		return frameIndex;
	}

	protected synchronized void start(){
		delays = frameInstance.getDecoration().getDelays();
		// The first frame is drawn before the delays are checked, so a decoration with no delays
		// still shows once.
		renderFrame();

		if ( delays == null ){
			finish();
		} else {
			scheduleNext();
		}
	}

	protected synchronized void stop(){
		if ( timer != null ){
			timer.stop();
		}

		reset();
	}

}
