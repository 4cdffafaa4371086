/*
 * Holds a named, indexed item's label, enabled flag and flags value, plus a counter that acquire
 * raises and release lowers. copy builds a new instance carrying every value except the counter,
 * which starts at zero.
 */
package qnext.client.user;

public class ItemState
{				
	private String name = "";
	private String label = "";
	private boolean enabled = true;
	private int index = 0;
	/**
	 * Not bounded in either direction; more releases than acquires make it negative.
	 */
	private int count = 0;
	private int flags = 0;
	protected ItemState(String name, int index)
	{
		this.name = name;
		this.index = index;
	}
	protected void release()
	{
		count--;
	}
	protected void acquire()
	{
		count++;				
	}
	protected int getCount()
	{			
		return count;
	}
	/**
	 * Every field except count is copied, so the target keeps its own counter.
	 */
	protected void copyTo(ItemState target)
	{
		target.name = this.name;
		target.index = this.index;
		target.label = this.label;
		target.enabled = this.enabled;	
		target.flags = this.flags;	
	}
	protected ItemState copy()
	{
		ItemState state = new ItemState(name, index);			
		copyTo(state);				
		return state;
	}		
	protected int getFlags()
	{
		return flags;			
	}
	protected void setFlags(int flags)
	{
		this.flags = flags;
	}
	protected boolean isEnabled()
	{
		return enabled;			
	}
	protected void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}
	protected String getName()
	{
		return name;
	}
	protected void setName(String name)
	{
		this.name = name;
	}
	protected String getLabel()
	{
		return label;
	}
	protected void setLabel(String label) 
	{
		this.label = label;
	}
	public int getIndex() 
	{
		return index;
	}
	public void setIndex(int index) 
	{
		this.index = index;
	}										
}
