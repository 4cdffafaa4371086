/*
 * Display record for a peer node carrying label, hash, tooltip, order, icon and client, plus a
 * mutable state value. It owns a tree node whose user object is the entry itself, so a tree shows
 * the label through toString.
 */
package qnext.client.user;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PeerNodeEntry 
{
	/**
	 * The initializer runs before the constructor body, so the node wraps this entry while its
	 * label is still empty. The label is read through toString when it is displayed.
	 */
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
	private String label = "";
	private String hash = "";
	private int order = 0;
	private PeerNodeClient client = null;
	private int state = 0;
	private ImageIcon icon = null;
	private String tooltip = null;
		
	public PeerNodeEntry(PeerNodeClient client, String label, String hash, String tooltip, int order, ImageIcon icon)
	{
		this.client = client;
		this.label = label;
		this.hash = hash;
		this.tooltip = tooltip;
		this.order = order;
		this.icon = icon;		
	}
	public String toString()
	{
		return label;
	}
	public int getState()
	{
		return state;
	}
	public void setState(int state)
	{
		this.state = state;
	}
	public ImageIcon getIcon()
	{
		return this.icon;
	}
	public String getTooltip()
	{
		return tooltip;
	}
	public DefaultMutableTreeNode getTreeNode() 
	{
		return treeNode;
	}
	public String getLabel() 
	{
		return label;
	}
	public String getHash() 
	{
		return hash;
	}
	public int getOrder()
	{
		return order;
	}
	public PeerNodeClient getClient() 
	{
		return client;
	}	
}
