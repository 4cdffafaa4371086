/*
 * Records what the mouse was over in the contact tree at one mouse event: point, node, row, row
 * bounds and event time, all read once in the constructor. The controller compares two records
 * with isNewTargetFrom and differsFrom to choose between switching the popup at once and
 * scheduling it again. Row and bounds are filled only when a node is under the point; otherwise
 * row stays 0 and rowBounds null.
 */
package qnext.gui.contacts.popup;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.gui.contacts.ContactTree;

public final class TreeHoverTarget
{
private Point location;
private int row;
private Rectangle rowBounds;
private DefaultMutableTreeNode node;
private long when;
private ContactTree tree;

protected TreeHoverTarget(ContactTree tree, MouseEvent event)
	{
	this.tree = tree;
	location = event.getPoint();
	node = nodeAt(event.getPoint());
	// these properties are undefined if no node is hovered
	if (node != null)
		{
		row = rowAt(event.getPoint());
		rowBounds = computeRowBounds(row);
		}
	when = event.getWhen();
	}

protected boolean isNewTargetFrom(TreeHoverTarget target)
	{
	// Nodes are compared by identity; a null target or a side with no node gives false.
	return target != null && node != target.node && hasNode() && target.hasNode();
	}

protected boolean differsFrom(TreeHoverTarget target)
	{
	// A null target counts as different. The same node on a new row also differs, while two hovers
	// that both have no node share row 0 and node null, so they do not differ.
	return target == null || row != target.row || node != target.node; 	
	}

protected boolean hasNode()
	{
	return node != null;
	}

protected Point getLocation()
	{
	return location;
	}

protected int getRow()
	{
	return row;
	}

protected Rectangle getRowBounds()
	{
	return rowBounds;
	}

protected DefaultMutableTreeNode getNode()
	{
	return node;
	}

protected long getWhen()
	{
	return when;
	}

private Rectangle computeRowBounds(int row)
	{
	// A negative row gives null bounds.
	return (row >= 0) ? tree.getRowBounds(row) : null;
	}

private int rowAt(Point location)
	{
	return tree.getRowForLocation(location.x, location.y);
	}

private DefaultMutableTreeNode nodeAt(Point location)
	{
	DefaultMutableTreeNode node;
	TreePath path = tree.getPathForLocation(location.x, location.y);
	// if no node is at location, it is undefined
	if (path != null)
		{
		// Assumes the tree's nodes are DefaultMutableTreeNode; any other type fails the cast.
		node = (DefaultMutableTreeNode) path.getLastPathComponent();
		}
	else
		{
		node = null;
		}
	return node;
	}
}
