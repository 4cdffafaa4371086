package com.zalrelix.explorer.sidebar;

import javax.swing.ImageIcon;

/**
 * Option
 * 
 */
public class Option {

	/** listener */
	private IOptionListener listener;
	/** unique id */
	private int optionId;
	/** label for the option */
	private String label;
	/** icon */
	private ImageIcon icon;
	/** whether option has an icon */
	private boolean hasIcon;
	/** label as link (true) or plain text (false) */
	private boolean link;

	/**
	 * Creates a option
	 * 
	 * @param listener
	 *            listener
	 * @param optionId
	 * @param label
	 * @param link
	 */
	protected Option(IOptionListener listener, int optionId, String label, boolean link) {
		// Options without an image keep a null icon and hasIcon false. The link flag then decides
		// whether OptionLabel shows standard link icons or plain text.
		this.listener = listener;
		this.optionId = optionId;
		this.label = label;
		this.link = link;
	}

	/**
	 * Creates a option with image
	 * 
	 * @param listener
	 *            listener
	 * @param optionId
	 * @param label
	 * @param image
	 * @param link
	 */
	protected Option(IOptionListener listener, int optionId, String label, ImageIcon image, boolean link) {
		this(listener, optionId, label, link);
		this.icon = image;
		// hasIcon is true even when image is null. OptionLabel then shows no icon at all, not the
		// standard link icons.
		hasIcon = true;
	}

	/**
	 * Returns the listener for the option
	 * 
	 * @return the listener
	 */
	protected IOptionListener getListener() {
		return listener;
	}

	/**
	 * Returns id for option
	 * 
	 * @return option id
	 */
	protected int getID() {
		return optionId;
	}

	/**
	 * Set text label for option
	 * 
	 * @param name
	 *            label text
	 */
	protected void setLabel(String name) {
		// Only stores the text. OptionLabel.setText calls refresh afterwards so the display
		// follows.
		this.label = name;
	}

	/**
	 * Gets text label for option
	 * 
	 * @return text label
	 */
	protected String getLabel() {
		return label;
	}

	/**
	 * Test if an option is a link or plain text.
	 * 
	 * @return true if option is a link
	 */
	protected boolean isLink() {
		return link;
	}

	/**
	 * Gets icon for option
	 * 
	 * @return icon
	 */
	protected ImageIcon getIcon() {
		return icon;
	}

	/**
	 * Tests if option has an icon
	 * 
	 * @return true if option has an icon
	 */
	protected boolean hasIcon() {
		return hasIcon;
	}

}
