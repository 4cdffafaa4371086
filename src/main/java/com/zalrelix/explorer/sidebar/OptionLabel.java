package com.zalrelix.explorer.sidebar;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Used to declare an option in the options panel
 * 
 */
public class OptionLabel extends JPanel {

	/** gap between text elements */
	private static final int GAP = 6;
	/** selected (true) or deselected (false) */
	private boolean selected = false;
	/** selected icon */
	private ImageIcon selectedIcon;
	/** deselected icon */
	private ImageIcon inactiveIcon;
	/** label image */
	private InstanceImage iconImage;
	/** option label */
	private InstanceLabel textLabel;
	/** option */
	private Option option;

	/**
	 * Creates a description label.
	 * 
	 * @param skin
	 *            Defines the skin that the option belongs to
	 * @param option
	 *            Options descriptor
	 */
	protected OptionLabel(Skin skin, Option option) {
		// Save option
		this.option = option;
		// Set characteristics for component/panel
		setOpaque(false);
		// No vertical gap, and GAP pixels between icon and text. updateWidth subtracts the same
		// GAP so the text fits beside the icon.
		setLayout(new FlowLayout(FlowLayout.LEFT, GAP, 0));
		// Create icon image
		this.iconImage = skin.utility.createTemplateImage();
		// Get flat label template
		textLabel = skin.utility.createTemplateLabel("Sidebar.Template.Option");
		// Set skin id
		textLabel.getFrameComponent().setSSID("Sidebar.Option");
		// Add icon (optional) and text label
		if (option.hasIcon()) {
			// Set icon
			selectedIcon = option.getIcon();
			// One custom icon serves both states, so selecting such an option changes only the
			// text markup.
			inactiveIcon = option.getIcon();
			if (selectedIcon != null) {
				this.add(iconImage);
			}
		} else {
			// Non-link options get no icon here and no OptionAdapter below, so they never report a
			// selection.
			if (option.isLink()) {
				// Set standard icon
				selectedIcon = Skin.findImage("Image.Explorer.SideBar.Active");
				inactiveIcon = Skin.findImage("Image.Explorer.SideBar.Inactive");
				this.add(iconImage);
			}
		}
		this.add(textLabel);
		// Configure hyperlink label
		// Don't underline
		this.textLabel.setUnderlineNormalHyperlink(false);
		// Set colors
		this.textLabel.setHyperlinkColors(new Color[] {
				textLabel.getForeground(),
				textLabel.getForeground(),
				textLabel.getForeground() });
		// Initialize label text
		refresh();
		// Add option adapter if this is a link
		if (option.isLink())
			new OptionAdapter(this, textLabel);
	}

	/**
	 * Return option object
	 * 
	 * @return the option object
	 */
	protected Option getOption() {
		return option;
	}

	/**
	 * Gets option id
	 * 
	 * @return option id
	 */
	public int getID() {
		return option.getID();
	}

	/**
	 * Sets icon
	 * 
	 * @param icon
	 */
	public void setIcon(ImageIcon icon) {
		if (iconImage != null)
			iconImage.setIcon(icon);
	}

	/**
	 * Gets option text
	 * 
	 * @return option text
	 */
	public String getText() {
		return option.getLabel();
	}

	/**
	 * Sets option text using markup codes
	 * 
	 * @param name
	 *            new option text
	 */
	public void setText(String name) {
		option.setLabel(name);
		refresh();
	}

	/**
	 * Generates link text for an unselected option
	 * 
	 * @return plain option
	 */
	private String formatPlain() {
		// The [a] markup renders as a hyperlink. Its colours are all set to the foreground in the
		// constructor, so no colour change shows.
		return "[a]" + option.getLabel() + "[/a]";
	}

	/**
	 * Generates text for selected option
	 * 
	 * @return selected option
	 */
	private String formatSelected() {
		// Return selected label
		return "[b]" + formatPlain() + "[/b]";
	}

	/**
	 * Update label width to bound the text
	 */
	private void updateWidth() {
		// Reset the width
		if (this.getParent() != null) {
			// Available text width, e.g. parent 200 wide with insets 5 and 5 and a 16 pixel icon:
			// 200-5-5-(16+12)=162. Without an icon only GAP is subtracted.
			int w = getParent().getWidth() - getParent().getInsets().left
					- getParent().getInsets().right
					- (inactiveIcon != null ? inactiveIcon.getIconWidth() + (2 * GAP) : GAP);
			// Before the parent is laid out its width is 0, so w is not positive and the old
			// preferred size is kept.
			if (w > 0) {
				Dimension d = textLabel.calculateMinimumWidth(w);
				// Height comes from wrapping the text at w, and the width is forced to w so the
				// label fills the row.
				d.width = w;
				textLabel.setPreferredSize(d);
			}
		}
	}

	/**
	 * Refresh label
	 */
	private void refresh() {
		// Set text
		if (option.isLink()) {
			// Set hyperlink text
			textLabel.setText((selected ? formatSelected() : formatPlain()));
			// Set icon for option
			iconImage.setIcon((selected ? selectedIcon : inactiveIcon));
		} else {
			// Set plain text
			textLabel.setText(option.getLabel());
		}
		// Reset the width
		updateWidth();
		// Refresh label for window
		if (SkinWindow.getSkinFrame(textLabel) != null) {
			// Until the label is inside a skin frame, refresh only sets text and icon. validate
			// calls refresh, so every layout pass recomputes the width.
			if (textLabel.getParent() != null) {
				SkinWindow.getSkinFrame(textLabel).getSkinContentPane().resizeComponents(textLabel.getParent(), false);
			}
		}
	}

	/**
	 * Test whether the option label is selected
	 * 
	 * @return boolean indicating state of label
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Validates component after refreshing the label.
	 */
	@Override
	public void validate() {
		// Refresh label
		refresh();
		// Re-validate
		super.validate();
	}

	/**
	 * Highlights label as the selected label. Only one label should be selected
	 * at a time. This is the responsibility of the manager.
	 * 
	 * @param state
	 *            true for selected or false otherwise
	 */
	public void setSelected(boolean state) {
		// Check state against current saved state
		if (state != this.selected) {
			// Update to the new state
			this.selected = state;
			// Refresh component
			refresh();
		}
	}

}
