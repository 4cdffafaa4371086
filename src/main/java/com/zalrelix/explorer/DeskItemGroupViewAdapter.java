/*
 * Clears selection when the group panel's background is pressed, first in the parent collection
 * and then in the group; it registers itself in its constructor.
 */
package com.zalrelix.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DeskItemGroupViewAdapter extends MouseAdapter {
	
	private DeskItemGroupView groupView;

	protected DeskItemGroupViewAdapter(DeskItemGroupView groupView) {
		
		this.groupView = groupView;
		groupView.addMouseListener(this);
	
	}

	public void mousePressed(MouseEvent e) {
		
	  groupView.clearParentSelection();
	  groupView.clearSelection();

	}
}
