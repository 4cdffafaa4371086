package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

/**
 * ComponentAttributes captures the attributes of a component based on the state of the
 * mouse relative to the component and its enabled status.
 *
 */

public class ComponentAttributes {
	
	/**
	 * Font used to display component text (if applicable).
	 */
	private Font font = SkinConstants.font;
	
	/**
	 * Indicates that a component should fill its display space.
	 */
	private boolean opaque = false;
	
	/**
	 * Text color used when content is selected.
	 */
	private Color alternate = null;
	
	/**
	 * Foreground color the component displays on.
	 */
	private Color foreground = Color.black;

	/**
	 * Background color the component displays on when the background image cannot be
	 * displayed for some reason.
	 */
	private Color background = Color.white;
	
	/**
	 * Foreground (text) color the component displays when it is disabled.
	 */
	private Color disabledColor = Color.gray;
	
	/**
	 * Border name the component displays.
	 */
	private String border = null;
	
	/**
	 * Margins Defines the insets for the component.
	 */
	private Insets margins = new Insets(0,0,0,0);
	
	/**
	 * Region to the clip the component.
	 */
	private SkinRegion region = null;
	
	/**
	 * Minimum size of the component.
	 */
	private Dimension minimumSize = null;
	
	/**
	 * Maximum size of the component.
	 */
	private Dimension maximumSize = null;
	
	/**
	 * Dumps the contents of the ComponentAttributes.
	 */
	public void output() {
		// Display the font's name, style, and size.
		System.out.println("\tFont: '" + font.getName() + "' " + "Style: " + font.getStyle() + " Size: " + font.getSize());
		
		// Display the component's border.
		System.out.println("\tBorder: " + border);
		
		// Display the component's margins.
		System.out.println("\tMargins: " + margins);
		
		// Display the component's colors.
		System.out.println("\tForeground: " + foreground.getRed() + "." + foreground.getGreen() + "." + foreground.getBlue());
		// Colors print as red.green.blue, so white is 255.255.255. Each color must be non-null, or
		// output throws NullPointerException.
		System.out.println("\tBackground: " + background.getRed() + "." + background.getGreen() + "." + background.getBlue());
		// The alternate color, region and size limits are not part of the dump.
		System.out.println("\tDisabled: " + disabledColor.getRed() + "." + disabledColor.getGreen() + "." + disabledColor.getBlue());
		
		// Display the component's opaque mode.
		System.out.println("\tOpaque: " + opaque);
		// A blank line separates consecutive dumps.
		System.out.println("");
	} // output
	
	/**
	 * Returns the region where the component will be clipped.
	 * @return	The region where the component will be clipped.
	 */
	public SkinRegion getRegion() { return region; }
	
	/**
	 * Establishes a new region where the component will be clipped.
	 * @param	region	The region where the component will be clipped.
	 * @return	none.
	 */
	protected void setRegion(SkinRegion region) { 
		// Null, the default, means no region has been set.
		this.region = region; 
	}
	
	/**
	 * Returns the component's font.
	 * @return	The component's font.
	 */
	public Font getFont() { return font; }
	
	/**
	 * Sets a new component font.
	 * @param	font	The new component font.
	 * @return	none.
	 */
	protected void setFont(Font font) { this.font = font; }
	
  	/**
	 * Modifies the minimum size the component is allowed to assume.
	 * @param	minimumSize	The minimum allowable dimensions for the component.
	 * @return none.
	 */
	public void setMinimumSize(Dimension minimumSize) { this.minimumSize = minimumSize;	}

	/**
	 * Returns the minimum size the component is allowed to assume.
	 * @return	The minimum allowable dimensions for the component.
	 */
	public Dimension getMinimumSize() { return minimumSize; }

  	/**
	 * Modifies the maximum size the component is allowed to assume.
	 * @param	maximumSize	The maximum allowable dimensions for the component.
	 * @return none.
	 */
	public void setMaximumSize(Dimension maximumSize) { this.maximumSize = maximumSize;	}

	/**
	 * Returns the maximum size the component is allowed to assume.
	 * @return	The maximum allowable dimensions for the component.
	 */
	public Dimension getMaximumSize() { return maximumSize; }

	/**
	 * Returns the opaque mode of the component.
	 * @return	true if the component must fill its background and false if the background
	 * image can show through.
	 */
	public boolean getOpaque() { return opaque; }
	
	/**
	 * Sets a new opaque mode for the component.
	 * @param	opaque	The new opaque mode for the component.
	 */
	protected void setOpaque(boolean opaque) { this.opaque = opaque; }
	
	/**
	 * Returns the foreground color of the component when the component is enabled.
	 * @return	Returns the foreground color.
	 */
	public Color getForeground() { return foreground; }
	
	/**
	 * Sets the foreground color of the component when the component is enabled.
	 * @param	color	The foreground color for the component.
	 */
	protected void setForeground(Color color) { this.foreground = color; }
	
	/**
	 * Returns the alternate color of the component when the component is enabled.
	 * @return	Returns the alternate color.
	 */
	public Color getAlternate() { return alternate; }
	
	/**
	 * Sets the alternate color of the component when the component is enabled.
	 * @param	color	The alternate color for the component.
	 */
	protected void setAlternate(Color color) { this.alternate = color; }
	
	/**
	 * Returns the background color of the component.
	 * @return	Returns the background color.
	 */
	public Color getBackground() { return background; }
	
	/**
	 * Sets the background color of the component.
	 * @param	color	The background color for the component.
	 */
	protected void setBackground(Color color) { this.background = color; }
	
	/**
	 * Returns the disabled color of the component.
	 * @return	The disabled color.
	 */
	public Color getDisabledColor() { return disabledColor; }
	
	/**
	 * Sets the disabled color of the component.
	 * @param	disabledColor	The disabled color for the component.
	 */
	protected void setDisabledColor(Color disabledColor) { this.disabledColor = disabledColor; }
		
	/**
	 * Returns the border for the component.
	 * @return	Border name.
	 */
	public String getBorder() { return border; }
		
	/**
	 * Sets a new component border.
	 * @param	border	New border for the component.
	 * @return	none
	 */
	protected void setBorder(String border) { this.border = border; }
	
	/**
	 * Returns the margins for the component border.
	 * @return	The component border margins.
	 */
	public Insets getMargins() { return margins; }
} // ComponentAttributes
