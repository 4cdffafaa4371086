/*
 * Holds one email account's credentials, sync flags, protocol, visible and hidden entry lists and
 * named groups. It is filled either from an account source or through setters for storage. compare
 * checks all of it field by field, with the three lists matched position by position, and
 * findGroup looks a group up by name.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.user.AccountSource;
import qnext.client.user.PeerNode;
import qnext.protocol.DataRecord;

public class EmailAccount 
{
	//--------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------
	
	public EmailAccount()
	{
		
	}
	
	public EmailAccount(AccountSource acctSrc)
	{
		username = acctSrc.getUsername();
		password = acctSrc.getPassword();
		
		syncOnStart = acctSrc.isAutoSync();
		moveNewToVisible = acctSrc.isNewVisible();
		protocol = acctSrc.getProtocol();
		
		// Each record's value2 and value6 become an entry's name and email, kept in the source's
		// order.
		DataRecord records[] = acctSrc.getVisibleEntries();
		
		for(int i = 0; i < records.length; i++)
		{
			visible.add(new EmailEntry(records[i].getValue2(), records[i].getValue6()));
		}
		
		records = acctSrc.getHiddenEntries();
		
		for(int i = 0; i < records.length; i++)
		{
			hidden.add(new EmailEntry(records[i].getValue2(), records[i].getValue6()));
		}
		
		// Each child node becomes a group that holds only its email-client members.
		PeerNode[] groupSrc = acctSrc.getChildren();
		
		for(int i = 0; i < groupSrc.length; i++)
		{
			groups.add(new EmailGroup(groupSrc[i]));
		}
	}
	
	//--------------------------------------------------
    //
    // Utilities
    //
    //--------------------------------------------------
	
	public EmailGroup findGroup(String name)
	{
		// Returns the first group whose name matches ignoring case, or null when none does or the
		// list is empty.
		for(int i = 0; i < groups.size(); i++)
		{
			if(groups.get(i).getName().equalsIgnoreCase(name))
			{
				return groups.get(i);
			}
		}
		
		return null;
	}
	
	//--------------------------------------------------
    //
    // Structures
    //
    //--------------------------------------------------
	
	// Login credentials
	
	private String username, password;
	
	// Settings
	
	private boolean syncOnStart, moveNewToVisible;
	
	/**
	 * The protocol is copied from the source as a plain int, and compare requires it to be
	 * identical.
	 */
	private int protocol;
	
	// Entry lists
	
	private ArrayList<EmailEntry> visible = new ArrayList<EmailEntry>(), 
	    hidden = new ArrayList<EmailEntry>();

    // Group data collected from the account source
	
    private ArrayList<EmailGroup> groups = new ArrayList<EmailGroup>();
    
    //--------------------------------------------------
    //
    // Comparison
    //
    //--------------------------------------------------
	
	public boolean compare(EmailAccount other)
	{
		// This account's username and password must be non-null; the other account's may be null,
		// which simply fails the match. The checks short-circuit in the order written, so groups
		// are checked before the entry lists.
		return username.equals(other.username) &&
		   	   password.equals(other.password) &&
		       syncOnStart == other.syncOnStart &&
		       moveNewToVisible == other.moveNewToVisible &&
		       protocol == other.protocol &&
		       compareGroups(groups, other.groups) &&
		       compareList(visible, other.visible) &&
		       compareList(hidden, other.hidden);
	}
	
	/**
	 * Null lists or different sizes give false, and two empty lists give true. Otherwise groups
	 * must match pairwise by index, so the same groups in another order do not match.
	 */
	public boolean compareGroups(ArrayList<EmailGroup> src, ArrayList<EmailGroup> target)
	{
		if(src == null || target == null || src.size() != target.size())
			return false;
		
		for(int i = 0; i < src.size(); i++)
		{
			if(!src.get(i).compare(target.get(i)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Applies the same rule as compareGroups to entries; a source entry with a null name or email
	 * never matches.
	 */
	public boolean compareList(ArrayList<EmailEntry> src, ArrayList<EmailEntry> target)
	{
		if(src == null || target == null || src.size() != target.size())
			return false;
		
		for(int i = 0; i < src.size(); i++)
		{
			if(!src.get(i).compare(target.get(i)))
				return false;
		}
		
		return true;
	}
	
    //--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSyncOnStart() {
		return syncOnStart;
	}

	public void setSyncOnStart(boolean syncOnStart) {
		this.syncOnStart = syncOnStart;
	}

	public boolean isMoveNewToVisible() {
		return moveNewToVisible;
	}

	public void setMoveNewToVisible(boolean moveNewToVisible) {
		this.moveNewToVisible = moveNewToVisible;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public ArrayList<EmailEntry> getVisible() {
		return visible;
	}

	/**
	 * Setters store the given list itself. A null list here makes compare return false at that
	 * list rather than throw.
	 */
	public void setVisible(ArrayList<EmailEntry> visible) {
		this.visible = visible;
	}

	public ArrayList<EmailEntry> getHidden() {
		return hidden;
	}

	public void setHidden(ArrayList<EmailEntry> hidden) {
		this.hidden = hidden;
	}

	public ArrayList<EmailGroup> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<EmailGroup> groups) {
		this.groups = groups;
	}
}
