/*
 * Renders an animated GIF decoration. loadGif builds a decoder from raw bytes. Each paint then
 * takes the decoder frame at the index the timeline's Player currently holds, sets it as the
 * background image of the shared settings and paints it. getDelays passes the decoder's per-frame
 * delays to the Player so it can schedule frames, and returns null until loadGif has run.
 * renderBounds and renderComponent differ only in the isComponent flag they pass on, and only
 * renderBounds returns the painted rectangle.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImage;
import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.utility.GIFDecoder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

/**
 * An Animation decoration implements an animated background image and renders in the frame's border.
 *
 */

public class Animation extends Decoration
{
	/**
	 * One settings object is reused for every frame: each paint replaces only its background
	 * image, so anything else set through getImageSettings carries over from frame to frame.
	 */
	private BackgroundImageSettings imageSettings = new BackgroundImageSettings();
	private GIFDecoder gifDecoder = null;
	
	protected Animation( Theme theme ){
		super( theme );
	}
	
	@Override
	protected boolean isRenderable(){
		return true;
	}

    protected void loadGif( byte[] imageData ){
        gifDecoder = new GIFDecoder( imageData, -1, - 1 );
    }
    
    protected BackgroundImageSettings getImageSettings(){
        return imageSettings;
    }
    
    @Override
    protected int[] getDelays(){
        return ( gifDecoder == null ) ? null : gifDecoder.getDelays();
    }
  
    /**
     * Paints nothing and returns null when no GIF is loaded, no timeline is given or the timeline
     * has no player yet.
     */
    private Rectangle paintFrame( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline, boolean isComponent ){
        if ( ( gifDecoder != null ) && ( timeline != null ) ){
            Player player = timeline.getPlayer();
            if ( player != null ){
                Image image = gifDecoder.getFrame( player.getFrameIndex() );
                imageSettings.setBackgroundImage( new ImageIcon( image ) );
                return BackgroundImage.paintComponent( imageSettings, query.getBaseComponent(), graphics, insets, isFill(), isComponent );
            }
        }
        return null;
    }
    
    @Override
    public Rectangle renderBounds( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline ){
        return paintFrame( query, graphics, insets, timeline, false );
    }
    
    @Override
    public void renderComponent( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline ){
        paintFrame( query, graphics, insets, timeline, true );
    }
    
}
