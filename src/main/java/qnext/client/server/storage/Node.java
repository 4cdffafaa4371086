/*
 * Forms a tree of named nodes keyed by an integer UID, with parent links, a thread-synchronized
 * child list and a visited flag for traversals. Children are read through snapshot arrays.
 * Equality compares name, UID and the whole subtree regardless of child order.
 */
package qnext.client.server.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Node implements Comparable
{
	//--------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------
	
	public Node()
	{
		
	}
	
	public Node(String name, int UID)
	{
		this.name = name;
		this.UID = UID;
	}
	
	/**
	 * Orders by UID ascending, then by name in reverse, because the other node's name is compared
	 * against this one's. Example: with equal UIDs, a node named a sorts after one named b, while
	 * UID 3 sorts before UID 5 whatever the names.
	 */
	public int compareTo(Object comparable)
    {
        Node node = (Node)comparable;
        
        if (node.getUID() < getUID())
            return 1;
        
        if (node.getUID() > getUID())
            return -1;
        
        return node.getName().compareTo(getName());
    }
	
	//--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	public Node getParent() {
		return parent;
	}
	
	//--------------------------------------------------
    //
    // Comparison
    //
    //--------------------------------------------------
	
	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof Node))
			return false;
		
		Node src = (Node)object;
		
		// This node's name must be non-null. The child arrays are snapshots, so sorting reorders
		// copies rather than the stored list, and matching after sorting makes child order
		// irrelevant. Each child pair is then compared recursively; parent and visited play no
		// part.
		if(UID != src.getUID() || !name.equals(src.name))
			return false;
		
		Node[] children = getChildren();
		Node[] targets = src.getChildren();
		
		Arrays.sort(children);
		Arrays.sort(targets);
		
		if(children.length != targets.length)
			return false;
		
		for(int i = 0; i < children.length; i++)
		{
			if(!children[i].equals(targets[i]))
				return false;
		}
		
		return true;
	}
	
	//--------------------------------------------------
    //
    // Structures
    //
    //--------------------------------------------------
	
	private String name;
	
	private int UID;
	
	private Node parent;
	
	/**
	 * Collections.synchronizedList locks on the list itself, and getChildren takes the same lock
	 * so the count and the copy agree.
	 */
	private final List<Node> children = Collections.synchronizedList(new ArrayList<Node>());
	
	private boolean visited = false;
	
	//--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	protected boolean isVisited() {
		return visited;
	}
	
	protected void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getUID() {
		return UID;
	}
	public void setUID(int UID) {
		this.UID = UID;
	}
	
	//--------------------------------------------------
    //
    // Operations
    //
    //--------------------------------------------------
	
	public void addChild(Node child)
	{
		// Sets the child's parent link to this node, then appends it; the same child can be added
		// more than once.
		child.parent = this;
		children.add(child);
	}
	
	public void removeChild(Node child)
	{
		// Clears the parent link even when the child was not in the list.
		child.parent = null;
		children.remove(child);
	}
	
	public int getChildCount()
	{
		return children.size();
	}
	
	public Node getChild(int index)
	{
		return children.get(index);
	}
	
	public Node[] getChildren()
	{
		synchronized (children)
		{
			Node[] node = new Node[getChildCount()];
			children.toArray(node);
			return node;
		}
	}
	
	protected void resetVisited()
	{
		// Clears the flag on this node and, recursively, on every descendant, walking snapshots so
		// concurrent child changes do not disturb the loop.
		visited = false;
		
		Node[] children = getChildren();
		
		for(int i = 0; i < children.length; i++)
		{
			children[i].resetVisited();
		}
	}
	
	//--------------------------------------------------
    //
    // Utilities
    //
    //--------------------------------------------------
	
	protected Node findChild(String name, int UID)
	{
		Node[] children = getChildren();
		
		for(int i = 0; i < children.length; i++)
		{
			// Returns the first direct child with the same UID and name, or null. matchesNode
			// applies the same test to a given node without looking at children.
			if(UID == children[i].getUID() && name.equals(children[i].name))
				return children[i];
		}
		
		return null;
	}
	
	protected boolean matchesNode(Node target)
	{
		if(UID == target.getUID() && name.equals(target.name))
			return true;
		else
			return false;
	}
	
	@Override
	public String toString()
	{
		return "Node{" +
			"name='" + name + '\'' +
			", UID=" + UID +
			'}';
	}
}
