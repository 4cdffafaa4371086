/*
 * Renderable decoration that paints a fixed background image. It uses the theme's StaticLibrary
 * entry when a settings name is set and found, and its own settings otherwise. It reports no
 * delays, so a Player renders it once and finishes.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImage;
import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceQuery;

import java.awt.Graphics;
import java.awt.Insets;

/**
 * A StaticImage decoration displays a static background image, optionally taken by name from the theme's
 * static library.
 *
 */

public class StaticImage extends Decoration
{
	private BackgroundImageSettings imageSettings = new BackgroundImageSettings();
	private String settingsName = null;
    
	protected StaticImage( Theme theme ){
		super( theme );
	}
	
	protected String getSettingsName(){
		return settingsName;
	}
	
	protected void setSettingsName( String settingsName ){
		this.settingsName = settingsName;
	}
	
	@Override
	protected boolean isRenderable(){
		return true;
	} 
	
    protected BackgroundImageSettings getImageSettings(){
       return imageSettings;
    }
    
	@Override
	public void renderComponent( InstanceQuery query, Graphics graphics, Insets insets, TimelineInstance timeline ){
	    // The library is looked up on every paint, and a missing entry falls back to this
	    // decoration's own settings.
	    BackgroundImageSettings settings = imageSettings;
	    if ( settingsName != null ){
		   BackgroundImageSettings libraryImage = getTheme().getStaticLibrary().get( settingsName );
		   if ( libraryImage != null ){
		       settings = libraryImage;
		   }
	    }
	    // isComponent is always true here, unlike Animation.renderBounds.
	    BackgroundImage.paintComponent( settings, query.getBaseComponent(), graphics, insets, isFill(), true );
	}

}
