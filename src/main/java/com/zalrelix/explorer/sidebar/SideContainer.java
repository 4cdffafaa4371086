package com.zalrelix.explorer.sidebar;

import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Container for the content of the explorer side bar
 * 
 */
public class SideContainer extends JPanel {

	/** insets for component */
	private Insets insets;

	/**
	 * Creates a side container for the explorer side bar
	 * 
	 * @param skin
	 *            skin to use for layout
	 */
	public SideContainer(Skin skin) {
		// Create layout
		setLayout(new BorderLayout());
		// Set opaque
		setOpaque(false);
		// Set margins for the content panel
		int left = skin.findConstantInteger("Style.Sidebar.Left.Margin", 5);
		// Each margin comes from a skin constant, defaulting to 5 pixels.
		int top = skin.findConstantInteger("Style.Sidebar.Top.Margin", 5);
		int right = skin.findConstantInteger("Style.Sidebar.Right.Margin", 5);
		int bottom = skin.findConstantInteger("Style.Sidebar.Bottom.Margin", 5);
		// The Insets constructor takes top, left, bottom, right, which is not the order the values
		// are read in.
		insets = new Insets(top, left, bottom, right);
	}

	/**
	 * Gets insets for component
	 * 
	 * @return side container insets
	 * @see java.awt.Container#getInsets()
	 */
	@Override
	public Insets getInsets() {
		// BorderLayout uses these insets, so the content sits inside the skin margins.
		return insets;
	}

}
