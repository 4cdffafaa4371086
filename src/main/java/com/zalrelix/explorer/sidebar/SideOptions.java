package com.zalrelix.explorer.sidebar;

import com.zalrelix.skin.FrameImage;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.image.ImageGlue;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * SideOptions holds a set of options for the side bar.
 * 
 */
public class SideOptions {

	/** width of sidebar */
	private static final int WIDTH = 200;
	/** outline image */
	private InstanceImage image;
	/** side options container */
	private SideContainer container;

	/**
	 * Creates a side bar for the explorer
	 * 
	 * @param skin
	 *            skin
	 * @param imageName
	 *            image name
	 */
	public SideOptions(Skin skin, String imageName) {
		// Create image for options panel
		image = skin.utility.createTemplateImage();
		// Set image as background
		image.setIcon(Skin.findImage(imageName));
		// BorderLayout lets the container added at CENTER fill the background image. The preferred
		// width is fixed at WIDTH, 200.
		image.setLayout(new BorderLayout());
		// Set skin id
		image.getFrameComponent().setSSID("Explorer.Sidebar");
		// Set preferred size
		image.setPreferredSize(new Dimension(WIDTH, 1));
		// Configure glue
		ImageGlue glue = ((FrameImage) image.getFrameComponent()).getGlue();
		// The glue is configured before the container is added. The cast assumes the template
		// image's frame component is a FrameImage.
		glue.setVertical(true);
		// Set anchor, start, and end from skin constants
		glue.setAnchor(skin.findConstantInteger("SIDEBAR.GLUE.ANCHOR", glue.getAnchor()));
		glue.setStart(skin.findConstantInteger("SIDEBAR.GLUE.START", glue.getStart()));
		glue.setEnd(skin.findConstantInteger("SIDEBAR.GLUE.END", glue.getEnd()));
		// Create side bar container
		container = new SideContainer(skin);
		// Add container to sidebar
		image.add(container, BorderLayout.CENTER);
	}

	/**
	 * Returns the container for the side bar
	 * 
	 * @return the container for the side bar
	 */
	public SideContainer getContainer() {
		return container;
	}

	/**
	 * Sets image for component
	 * 
	 * @param icon
	 *            image icon
	 */
	public void setImage(ImageIcon icon) {
		// Replaces the background set in the constructor. The glue settings stay as configured.
		image.setIcon(icon);
	}

	/**
	 * Gets component for add to view. Use the image as the container of the
	 * sidebar
	 * 
	 * @return image component for sidebar
	 */
	public JComponent getComponent() {
		// The caller adds this image to the view. Options go into getContainer, which lives inside
		// it.
		return image;
	}

}
