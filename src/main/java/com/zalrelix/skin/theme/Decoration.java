/*
 * Base type for theme decorations, holding the settings every kind shares: lookup key, fill flag,
 * loop count, start delay and period. Its render and play methods do nothing, isRenderable is
 * false and getDelays is null, so a subclass that overrides none of them acts as a non-renderable
 * decoration with nothing to time.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A Decoration forms the basis for renderable components of a Theme.  Subclasses implement specific decoration
 * types such as static images, sounds, etc.
 *
 */

public class Decoration
{
	/**
	 * Theme.addDecoration files the decoration under this key, so the key must be set before the
	 * decoration is added.
	 */
	private String key = "";
	private boolean fill = false;

    private Theme theme;
	/**
	 * The Player finishes when its count of completed passes equals this value, so the default of
	 * 1 plays the frames once.
	 */
	private int loopCount = 1;
	/**
	 * startDelay and period go to TimelineInstance.randomBetween in the Player, which picks the
	 * extra wait added before each repeated pass.
	 */
	private long startDelay = 0;
	private long period = 0;

	protected Decoration( Theme theme ){
		this.theme = theme;
	}

    protected Theme getTheme(){
        return theme;
    }
    
	public void renderComponent( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline ){
	}
	
	public Rectangle renderBounds( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline ){
	    return null;
	}

	public void play( SkinFrame skinFrame ){
	}

	protected void setLoopCount( int loopCount ){
		this.loopCount = loopCount;
	}

	protected int getLoopCount(){
		return loopCount;
	}

	protected void setStartDelay( long startDelay ){
		this.startDelay = startDelay;
	}

	protected long getStartDelay(){
		return startDelay;
	}

	protected void setPeriod( long period ){
		this.period = period;
	}

	protected long getPeriod(){
		return period;
	}

	protected boolean isRenderable(){
		return false;
	} 

    /**
     * A null result makes the Player finish straight after rendering the first frame.
     */
    protected int[] getDelays(){
        return null;
    }
    
	protected void setKey( String key ){
		this.key = key;
	}

	protected String getKey(){
		return key;
	}

	protected void setFill( boolean fill ){
		this.fill = fill;
	}

	protected boolean isFill(){
		return fill;
	}

}
