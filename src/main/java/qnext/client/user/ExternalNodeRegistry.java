package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The zone entries that one peer client shows under its node, one per zone number.
 */
public class ExternalNodeRegistry
{
	private final PeerNodeClient owner;
	private final List<PeerNodeEntry> nodes = Collections.synchronizedList(new ArrayList<PeerNodeEntry>());

	public ExternalNodeRegistry(PeerNodeClient owner)
	{
		this.owner = owner;
	}
	/**
	 * A number that already has an entry keeps it; false then.
	 */
	public boolean addNode(String name, String description, String title, int number, ImageIcon icon)
	{
		synchronized (nodes)
		{
			if (getExternalNode(number) != null)
				return false;
			nodes.add(new PeerNodeEntry(owner, name, title, description, number, icon));
			return true;
		}
	}
	public boolean removeNode(int number)
	{
		synchronized (nodes)
		{
			PeerNodeEntry entry = getExternalNode(number);
			return (entry != null) && nodes.remove(entry);
		}
	}
	public PeerNodeEntry[] getNodes()
	{
		synchronized (nodes)
		{
			return nodes.toArray(new PeerNodeEntry[nodes.size()]);
		}
	}
	public PeerNodeEntry getExternalNode(int number)
	{
		synchronized (nodes)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				if (nodes.get(i).getOrder() == number)
					return nodes.get(i);
			}
			return null;
		}
	}
}
