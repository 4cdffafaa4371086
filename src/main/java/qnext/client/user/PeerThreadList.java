/*
 * Keeps a synchronized list of Account entries, seeded with one account built at construction, and
 * tracks the current entry by index and uid. select moves the current position and starts the
 * chosen account. findEntryById locks the list while it scans.
 */
package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServerCore;

public class PeerThreadList
{	
	private final List<Account> entries = Collections.synchronizedList(new ArrayList<Account>());
	/**
	 * Starts at 0, which points at the seeded account.
	 */
	private int currentIndex = 0;
	private int selection = 0;
	/**
	 * Stays 0 until the first successful select.
	 */
	private int currentId = 0;
	private QnextServerCore server = null;
	
	public PeerThreadList(QnextServerCore server)
	{				
		this.server = server;		
		Account entry = new Account(this);
		entries.add(entry);		
	}
	public QnextServerCore getServer()
	{
		return server;
	}
	public boolean hasMultiple()
	{
		return getCount() > 1;
	}
	public boolean hasPrevious()
	{
		return currentIndex > 0;
	}
	public int getSelection() 
	{
		return selection;
	}
	public void setSelection(int selection) 
	{
		this.selection = selection;
	}		
	/**
	 * Returns the index the entry was appended at, for example 1 after the first add, because the
	 * seeded account sits at 0.
	 */
	public int addEntry(Account entry)
	{
		entries.add(entry);
		return entries.size() - 1;
	}
	/**
	 * Leaves currentIndex and currentId as they were.
	 */
	public boolean removeEntry(Account entry) 
	{
		return entries.remove(entry);
	}
	public int getCount()
	{
		return entries.size();
	}
	/**
	 * Scans in list order and returns the first account with the uid, or null when none matches.
	 */
	public Account findEntryById(int uid)
	{
		synchronized(entries)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (getEntry(i).getUid() == uid)
					return getEntry(i);
			}	
			return null;
		}
	}
	public Account getEntry(int index)
	{
		return entries.get(index);
	}
	/**
	 * Throws IndexOutOfBoundsException when removals leave the list no longer than currentIndex.
	 */
	public Account getCurrentEntry()
	{
		return entries.get(currentIndex);
	}
	public int getCurrentId()
	{
		return currentId;
	}
	public int indexOf(Account entry)
	{
		return entries.indexOf(entry);
	}
	/**
	 * An out-of-range index returns false and changes nothing. Index and id are updated before
	 * start is called.
	 */
	public boolean select(int index)
	{
		if (index >= 0 && index < entries.size())
		{
			currentIndex = index;
			currentId = entries.get(currentIndex).getUid();
			getCurrentEntry().start();
			return true;
		}
		else
		{
			return false;
		}
	}
}
