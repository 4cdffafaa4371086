/*
 * Shows one group's items as child DeskItemView panels and tracks which one is selected through a
 * single-selection ListSelectionModel. The model's indexes are the group's item indexes.
 * rebuildItems adds one child per group item in group order, so component index and item index
 * match, and valueChanged and getSelectedView rely on that. Rollover is tracked apart from
 * selection, one view at a time. A mouse press on the panel's own background clears both the
 * parent collection's selection and this group's selection, through DeskItemGroupViewAdapter.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.Skin;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeskItemGroupView 
extends JPanel implements ListSelectionListener
{

	private int itemWidth = 94;
	private Skin skin;
	private DeskItemCollectionView parent;
	private DeskItemGroup group;
	
	private DeskItemView rolloverItem = null;

	/**
	 * Holds group item indexes, not view references; they equal component indexes only while the
	 * children come from rebuildItems.
	 */
	private ListSelectionModel selectionModel =
			new DefaultListSelectionModel();
	
	protected DeskItemGroupView(Skin skin, DeskItemCollectionView parent,
			DeskItemGroup group) {
		
		this.skin = skin;
		this.parent = parent;
		this.group = group;
		
		selectionModel.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		selectionModel.
			addListSelectionListener(this);

		setLayout(new DeskItemGroupLayout(itemWidth));
		
		setOpaque(false);


		// The adapter registers itself as this panel's mouse listener in its constructor, so no
		// field keeps it.
		new DeskItemGroupViewAdapter(this);
		
	}

	protected void prepareEditing(DeskItemView deskItem) {
		parent.setSelectedItem(deskItem);
	}

	protected Skin getSkin() {
		return skin;
	}
	
	protected void clearSelection() {
		selectionModel.clearSelection();
	}

	protected void clearParentSelection() {
		parent.clearSelection(this);
	}

	/**
	 * The event range covers every index whose state may have changed, and each child in it
	 * re-reads its look from the model. Example: selection moving from 2 to 5 gives first 2 and
	 * last 5, so children 2 to 5 are refreshed. It expects a child to exist at every index in the
	 * range.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int firstIndex = e.getFirstIndex();
		int lastIndex  = e.getLastIndex();
		
		for (int i = firstIndex; i <= lastIndex; i++) {
			DeskItemView child = (DeskItemView)getComponent(i);
			child.refreshAppearance();
			child.repaint();
		}
	}
	
	public DeskItemGroup getGroup() {
		return group;
	}

	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Returns -1 for a null view; otherwise the result is whatever the group reports for the
	 * view's item.
	 */
	protected int indexOfView(DeskItemView deskItem) {
		if ( deskItem != null) {
			DeskItem item = deskItem.getItem();
			return group.indexOf(item);
		}
		return -1;
	}

	protected boolean isViewSelected(DeskItemView deskItem) {
		int index = indexOfView(deskItem);
		if (index >= 0) {
			return selectionModel.isSelectedIndex(index);
		}
		return false;
	}

	/**
	 * Scans the children in order and returns the first selected one, or null. Under single
	 * selection there is at most one.
	 */
	protected DeskItemView  getSelectedView() {
		for (int i = 0; i < getComponentCount(); i++) {
			DeskItemView deskItem = (DeskItemView)getComponent(i);
			if (isViewSelected(deskItem))
				return deskItem;
		}
		return null;
	}

	public DeskItemView getDeskItemView(DeskItem item) {
		for (int i = 0; i < getComponentCount(); i++) {
			DeskItemView child = (DeskItemView)getComponent(i);
			// Matches by identity, not equals.
			if (child.getItem() == item) {
				return child;
			}
		}
		return null;
	}

	public void setSelected(DeskItemView deskItem, boolean selected) {
		// Nothing is changed, and no event fires, when the state already matches. Under
		// SINGLE_SELECTION, adding an interval replaces the previous selection.
		if (isViewSelected(deskItem) != selected) {
			int index = indexOfView(deskItem);
			if (index >= 0) {
				if (selected)
					selectionModel.addSelectionInterval(index, index);
				else	
					selectionModel.removeSelectionInterval(index, index);
			}
		}
	}

	public DeskItemView getRolloverItem() {
		return rolloverItem;
	}

	/**
	 * Turns the old view off before turning the new one on. Passing null clears the rollover.
	 */
	protected void setRolloverItem(DeskItemView value) {
		if (value != rolloverItem) {
			if (rolloverItem != null)
				rolloverItem.setRollover(false);
			
			rolloverItem = value;
			
			if (rolloverItem != null)
				rolloverItem.setRollover(true);
		}
	}
	
	/**
	 * removeAll lets this run again without duplicating children. Children are added in the order
	 * of group.toArray, which keeps component indexes aligned with selection indexes.
	 */
	protected void rebuildItems() {
		removeAll();
		DeskItem[] items = group.toArray();
		for (int i = 0; i < items.length; i++) {			
			DeskItemView deskItemView = new DeskItemView(skin, this, items[i], itemWidth);
			add(deskItemView);
			deskItemView.buildComponents();
		}
	}
	
}
