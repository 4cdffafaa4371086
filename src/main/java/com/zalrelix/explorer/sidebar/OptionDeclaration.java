package com.zalrelix.explorer.sidebar;

import javax.swing.ImageIcon;

/**
 * Defines an option for the side bar
 * 
 * 
 */
public class OptionDeclaration {

	/** listener */
	private IOptionListener listener;
	/** option id */
	private int id;
	/** option label */
	private String label;
	/** icon */
	private ImageIcon icon;

	/**
	 * Creates new option
	 * 
	 * @param listener
	 *            option listener
	 * @param id
	 *            option id
	 * @param label
	 *            option label
	 * @param image
	 *            option image
	 */
	public OptionDeclaration(IOptionListener listener, int id, String label, ImageIcon image) {
		// Fields are set only here and have no setters, so a declaration never changes. Unlike
		// Option it carries no link flag.
		this.listener = listener;
		this.id = id;
		this.label = label;
		this.icon = image;
	}

	/**
	 * Gets listener for option
	 * 
	 * @return option listener
	 */
	public IOptionListener getListener() {
		return listener;
	}

	/**
	 * Gets option id
	 * 
	 * @return option id
	 */
	public int getID() {
		return id;
	}

	/**
	 * Gets label for option
	 * 
	 * @return option label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets option icon
	 * 
	 * @return option icon
	 */
	public ImageIcon getIcon() {
		return icon;
	}

}
