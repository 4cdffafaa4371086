package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.client.server.PeerThread;

/**
 * A zone that a peer offers, as announced over one of its threads: name, description, title,
 * zone number and icon. ExternalZoneList keeps these per peer.
 */
public class NodeItem
{
	private final PeerThread thread;
	private final String name;
	private final String description;
	private final String title;
	private final int number;
	private final ImageIcon icon;

	public NodeItem(PeerThread thread, String name, String description, String title, int number, ImageIcon icon)
	{
		this.thread = thread;
		this.name = name;
		this.description = description;
		this.title = title;
		this.number = number;
		this.icon = icon;
	}
	public PeerThread getThread()
	{
		return thread;
	}
	public String getName()
	{
		return name;
	}
	public String getDescription()
	{
		return description;
	}
	public String getTitle()
	{
		return title;
	}
	public int getNumber()
	{
		return number;
	}
	public ImageIcon getIcon()
	{
		return icon;
	}
}
