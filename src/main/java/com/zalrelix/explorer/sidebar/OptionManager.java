package com.zalrelix.explorer.sidebar;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel holding the side bar options
 *
 */
public class OptionManager extends JPanel {

	/** skin */
	private Skin skin;
	/**
	 * getInsets returns this shared zero instance, so labels use the panel edge to edge.
	 */
	private Insets insets = new Insets(0, 0, 0, 0);
	/** options */
	private final List<Option> options;

	/**
	 * Creates a new OptionManager panel
	 * 
	 * @param skin
	 *            skin
	 */
	public OptionManager(Skin skin) {
		// List for options
		this.options = Collections.synchronizedList(new ArrayList<Option>());
		// Save skin
		this.skin = skin;
		// Set opaque;
		this.setOpaque(false);
		// Create layout
		int gap = skin.findConstantInteger("Style.Sidebar.Option.Gap", 6);
		// Skin constant gap with a default of 6, handed to the layout.
		setLayout(new OptionLayout(gap));
	}

	/**
	 * Gets insets for component (no insets)
	 * 
	 * @return insets
	 */
	@Override
	public Insets getInsets() {
		return this.insets;
	}

	/**
	 * Clear all options
	 */
	public void clear() {
		// Removes both the shown labels and the declarations, so options must be added again and
		// build called before anything shows.
		removeAll();
		options.clear();
	}

	/**
	 * Select an option with given id. All others are deselected
	 * 
	 * @param id
	 *            option id
	 */
	public void select(int id) {
		// Loop through components looking for labels
		int count = this.getComponentCount();
		// Every label is compared, so all labels sharing the id become selected. Plain labels
		// added by add(String) have id 0 and match select(0) too.
		for (int n = 0; n < count; n++) {
			Component child = this.getComponent(n);
			// Ignore non-labels
			if (child instanceof OptionLabel) {
				// Get label
				OptionLabel label = (OptionLabel) child;
				// Set state
				label.setSelected(label.getID() == id);
			}
		}
	}

	/**
	 * Adds a generic label
	 * 
	 * @param label
	 *            add label (direct add without validation)
	 */
	public void add(String label) {
		// Plain heading: id 0, no listener, not a link. It is shown as text only and never reports
		// a selection.
		options.add(new Option(null, 0, label, false));
	}

	/**
	 * Adds an option to the sidebar
	 * 
	 * @param listener
	 *            option listener
	 * @param id
	 *            option identifier
	 * @param label
	 *            label for option identifier
	 * @param image
	 *            option image
	 */
	public void add(IOptionListener listener, int id, String label, ImageIcon image) {
		// With a null image the option still counts as having an icon, so it shows neither a
		// custom nor a standard icon.
		options.add(new Option(listener, id, label, image, true));
	}

	/**
	 * Adds an option
	 * 
	 * @param listener
	 *            option listener for events
	 * @param id
	 *            option identifier
	 * @param label
	 *            label for option
	 */
	public void add(IOptionListener listener, int id, String label) {
		options.add(new Option(listener, id, label, true));
	}

	/**
	 * Builds component for given set of options.
	 */
	public void build() {
		// Remove all components
		removeAll();
		// Loop through options and add labels
		synchronized (options) {
			// The list's own lock is held while iterating; a synchronized list does not lock
			// iteration by itself.
			for (int n = 0; n < options.size(); n++) {
				Option option = options.get(n);
				OptionLabel label = new OptionLabel(skin, option);
				add(label);
				// The label is validated after it has a parent, so updateWidth can measure the
				// available width.
				label.validate();
			}
		}
		revalidate();
		repaint();
	}

}
