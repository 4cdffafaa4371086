/*
 * Holds a theme's display metadata: name, author, description text, version and two images.
 * Setters are protected, so only code in this package fills it, while the getters are public.
 * toString returns the name, which Theme also uses for its own toString and ordering.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * A Description object holds information about a Theme such as its name, author and description.  In addition,
 * a Theme contains an icon and preview image.
 *
 */

public final class Description
{
	private String name = "";
	private String author = "";
	private String description = "";
	private ImageIcon preview = null;
	private ImageIcon icon = null;
	/**
	 * Reported as the version whenever none is set.
	 */
	private String version = "1.0.0.0";
	  
	protected Description(){
	}

	@Override
	public String toString(){
		return getName();
	}

	protected void setName( String name ){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	protected void setAuthor( String author ){
		this.author = author;
	}

	public String getAuthor(){
		return author;
	}

	protected void setDescription( String description ){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}

	/**
	 * A null array leaves the current preview unchanged rather than clearing it. Non-null bytes
	 * are turned into an icon by Skin.findImage, and setIcon below follows the same rule.
	 */
	protected void setPreview( byte[] imageData ){
		if ( imageData != null ){
			preview = Skin.findImage( imageData );
		}
	}

	public ImageIcon getPreview(){
		return preview;
	}

	protected void setIcon( byte[] imageData ){
		if ( imageData != null ){
			icon = Skin.findImage( imageData );
		}
	}

	public ImageIcon getIcon(){
		return icon;
	}

    public String getVersion(){
        return version;
    }

    protected void setVersion( String version ){
        this.version = version;
    }
}
