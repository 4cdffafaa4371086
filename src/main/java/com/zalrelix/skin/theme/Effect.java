/*
 * A non-renderable decoration that, when played, either plays a sound by path or shakes the skin
 * frame's window, chosen by its type string. Its single zero delay makes a Player treat it as one
 * step. The Player plays it, waits zero milliseconds, counts one pass and, with the default loop
 * count of 1, finishes.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.SkinFrame;

import java.awt.Point;

/**
 * An Effect associates a visual or audio effect with a trigger.  For example, the Effect.SHAKE_TYPE option
 * shakes the entire frame while the Effect.AUDIO_TYPE option plays a sound.
 * 
 */

public class Effect extends Decoration
{
	// constants:
	private static final int SHAKE_CYCLES = 7;
	/**
	 * Milliseconds slept after each move. With 7 cycles of 4 offsets the shake blocks the calling
	 * thread for at least 7 × 4 × 16 = 448 ms.
	 */
	private static final int SHAKE_DELAY = 16;
	/**
	 * Each offset is applied to the starting location, not added to the last move, so the window
	 * moves 5 pixels up, right, down and left of its origin in turn.
	 */
	private static final int[][] SHAKE_OFFSETS = { { 0, -5 }, { 5, 0 }, { 0, 5 }, { -5, 0 } };

	protected static final String AUDIO_TYPE = "audio";
	protected static final String SHAKE_TYPE = "shake";
	
	// data members:
	private int[] delays = { 0 };
	private String type = null;
	private String soundPath = null;
	private String parameter = null;

	protected Effect( Theme theme ){
		super( theme );
	}

	protected void setType( String type ){
		this.type = type;
	}
	
	protected void setSoundPath( String soundPath ){
	    this.soundPath = soundPath;
	}

	protected void setParameter( String parameter ){
		this.parameter = parameter;
	}

	@Override
	protected int[] getDelays(){
		return delays;
	}

	@Override
	protected boolean isRenderable(){
		return false;
	}
	
    // shakeWindow; shakes skin frame to provide a visual effect.
    //
    private void shakeWindow( SkinFrame frame ){
        // A maximized window is not shaken.
        if ( frame.getWindowState() == SkinFrame.WINDOW_MAXIMIZE ){
            return;
        }
        
        Point p = frame.getWindow().getLocation();
        for ( int i = 0; i < SHAKE_CYCLES; i++ ){
            for ( int j = 0; j < SHAKE_OFFSETS.length; j++ ){
                int x = p.x + SHAKE_OFFSETS[j][0];
                int y = p.y + SHAKE_OFFSETS[j][1];
                frame.getWindow().setLocation( x, y );
                try {
                    Thread.currentThread().sleep( SHAKE_DELAY );
                } catch ( Exception e ){
                }
            }
        }
        // Puts the window back at the location it had before the shake.
        frame.getWindow().setLocation( p );
    }

	@Override
	public void play( SkinFrame skinFrame ){
		// The type must be set before play. Any type other than the two constants does nothing.
		if ( type.equals( AUDIO_TYPE ) ){
		    SoundEffects.play( soundPath );
		} else if ( type.equals( SHAKE_TYPE ) ){
		    shakeWindow( skinFrame );
		} 
	}

}
