/*
 * Implements a Swing TreeModel over DefaultMutableTreeNode objects. Every change is wrapped in a
 * QueuedEvent, which appends itself to eventQueue, and is then applied by fireNextEvent. In
 * immediate mode the queue is drained at once on the caller's thread. In deferred mode the event
 * is scheduled on the AWT event queue, and the first one to run drains everything still queued.
 * Listeners are notified with paths relative to root while the model's monitor is held; with a
 * GenericTreeSort set, inserts and resorts use sorted positions.
 */
package com.zalrelix.skin;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class GenericTreeModel implements TreeModel
{
	/**
	 * Told before a resort moves a node and again after the tree model listeners have been
	 * notified of it.
	 */
	public interface TreeModelResortListener
	{
		public void resortBegins(DefaultMutableTreeNode node);
		public void resortEnds(DefaultMutableTreeNode node);
	};

	public interface GenericTreeLock
	{
		public void lockEstablished(Object lock);
	};

	/**
	 * compareNodes(existing,newNode) returns true while newNode belongs after existing;
	 * findInsertIndex places the new node just past the leading run of children for which it
	 * returns true.
	 */
	public interface GenericTreeSort
	{
		public boolean compareNodes(DefaultMutableTreeNode node1,DefaultMutableTreeNode node2);
	};

	/**
	 * Event kinds stored in QueuedEvent.eventID and dispatched on in fireNextEvent.
	 */
	private static final int           NODE_CHANGED                    = 1;
	private static final int           NODE_INSERTED                   = 2;
	private static final int           NODE_REMOVED                    = 3;
	private static final int           STRUCTURE_CHANGED               = 4;
	private static final int           RESORT                          = 5;
	private static final int           VALUE_CHANGED                   = 6;

	private DefaultMutableTreeNode     		root              	= null;
	private ArrayList<TreeModelListener>		treeModelListeners 	= new ArrayList<TreeModelListener>();
	private ArrayList<TreeModelResortListener>	resortListeners		= new ArrayList<TreeModelResortListener>();
	/**
	 * The constructor and setSortInterface keep sortable equal to sorter != null; it gates
	 * resortNode and the sorted insert path.
	 */
	private boolean					sortable		= false;
	private GenericTreeSort				sorter			= null;
	/**
	 * Pending changes in arrival order, filled by the QueuedEvent constructor and emptied from the
	 * front by fireNextEvent.
	 */
	private ArrayList<QueuedEvent>			eventQueue		= new ArrayList<QueuedEvent>();
	/**
	 * false means immediate mode, the default: changes are applied on the calling thread before
	 * the public method returns.
	 */
	private boolean					deferred		= false;

	public GenericTreeModel()
	{
		this(null,null);
	}

	public GenericTreeModel(DefaultMutableTreeNode root,GenericTreeSort sorter)
	{
		this.root     = root;
		this.sorter   = sorter;
		this.sortable = sorter != null;
	}

	public GenericTreeModel(DefaultMutableTreeNode root)
	{
		this(root,null);
	}

	public void setSortInterface(GenericTreeSort sorter)
	{
		this.sorter = sorter;
		this.sortable = sorter != null;
	}

	/**
	 * Prints the subtree depth first, four spaces per level, with each node's text and user-object
	 * class; validateModel starts it at the root.
	 */
	private void dumpNode(DefaultMutableTreeNode node,int level)
	{
		for(int i = 0; i < level; i++)
			System.out.print("    ");

		System.out.println("Node-" + node.toString() + ":" + node.getUserObject().getClass());

		for(int i = 0; i < node.getChildCount(); i++)
			dumpNode((DefaultMutableTreeNode)node.getChildAt(i),level + 1);
	}

	/**
	 * The callback runs while this model's monitor is held, the same monitor taken by the mutators
	 * and fireNextEvent, so no queued change is applied by another thread meanwhile.
	 */
	public synchronized void establishLock(GenericTreeLock item,Object lock)
	{
		item.lockEstablished(lock);
	}

	/**
	 * true selects immediate mode and false selects deferred mode.
	 */
	public synchronized void setImmediateMode(boolean mode)
	{
		deferred = !mode;
	}

	public synchronized void validateModel()
	{
		dumpNode(root,0);
	}

	/**
	 * The root field is not replaced here. It changes only when the STRUCTURE_CHANGED event is
	 * processed, which happens later in deferred mode. A null root is ignored.
	 */
	public synchronized void setRoot(DefaultMutableTreeNode root)
	{
		if(root == null)
			return;

		fireRootChanged(this.root,root);
	}

	/**
	 * Does nothing unless a sorter is set.
	 */
	public synchronized void resortNode(DefaultMutableTreeNode node)
	{
		if(sortable == false)
			return;

		if(node == null)
			return;

		fireResort(node);
	}

	/**
	 * index is only a request. With a sorter it is ignored; without one it is clamped to the
	 * parent's child range when the event runs.
	 */
	public synchronized void insertNodeInto(DefaultMutableTreeNode newChild, DefaultMutableTreeNode parent, int index)
	{
		if((newChild == null)||(parent == null))
			return;

		fireNodeInserted(newChild,parent,index);
	}

	public synchronized void removeNodeFromParent(DefaultMutableTreeNode node)
	{
		if(node == null)
			return;

		fireNodeRemoved(node);
	}

	public synchronized void nodeChanged(DefaultMutableTreeNode node)
	{
		if(node ==null)
			return;

		fireNodeChanged(node);
	}

	private void fireNodeInserted(DefaultMutableTreeNode newChild, DefaultMutableTreeNode parent, int index)
	{
		// Constructing the event has already queued it; the local reference is needed only for
		// invokeLater.
		QueuedEvent	event = new QueuedEvent(NODE_INSERTED,newChild,parent,index);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	private void fireNodeRemoved(DefaultMutableTreeNode node)
	{
		QueuedEvent     event = new QueuedEvent(NODE_REMOVED,node,null,0);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	private void fireValueChanged(DefaultMutableTreeNode oldValue, DefaultMutableTreeNode newValue)
	{
		// No node is altered for this event; listeners only get a change notice carrying the new
		// value's node.
		QueuedEvent	event = new QueuedEvent(VALUE_CHANGED,oldValue,newValue,0);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	private void fireNodeChanged(DefaultMutableTreeNode node)
	{
		QueuedEvent     event = new QueuedEvent(NODE_CHANGED,node,null,0);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	private void fireResort(DefaultMutableTreeNode node)
	{
		QueuedEvent     event = new QueuedEvent(RESORT,node,null,0);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	private void fireRootChanged(DefaultMutableTreeNode oldNode, DefaultMutableTreeNode newNode)
	{
		QueuedEvent     event = new QueuedEvent(STRUCTURE_CHANGED,oldNode,newNode,0);

		if(deferred == false)
			fireNextEvent();
		else EventQueue.invokeLater(event);
	}

	/**
	 * Scans children from the front and stops at the first for which compareNodes returns false.
	 * For example, results true, true, false give index 2, and an empty parent gives 0. A sorter
	 * must be set.
	 */
	private int findInsertIndex(DefaultMutableTreeNode parent,DefaultMutableTreeNode newNode)
	{
		int		insert = 0;

		for(int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode	thisNode = (DefaultMutableTreeNode)parent.getChildAt(i);

			if(!sorter.compareNodes(thisNode,newNode))
				break;

			insert = i + 1;
		}

		return(insert);
	}

	/**
	 * Trims the node's path so it starts at this model's root. With path A,B,C,D and root B the
	 * result is B,C,D. If root is the first element the whole path is returned, and if root is not
	 * on the path the result holds just the node.
	 */
	private TreeNode [] getRelativePath(DefaultMutableTreeNode node)
	{
		TreeNode []   path = node.getPath();
		int	      i    = 0;

		for(i = 0; i < path.length; i++)
		{
			if(path[i] == root)
				break;
		}

		if(i == 0)
			return(path);

		if(i == path.length)
		{
			return(new TreeNode [] { node });
		}

		TreeNode []	relative = new TreeNode [path.length - i];

		System.arraycopy(path,i,relative,0,path.length - i);

		return(relative);
	}

	public Object getRoot() 
	{
		return(root);
	}

	public Object getChild(Object parent,int index) 
	{
		DefaultMutableTreeNode	node = (DefaultMutableTreeNode)parent;

		return(node.getChildAt(index));
	}

	public int getChildCount(Object parent) 
	{
		DefaultMutableTreeNode	node = (DefaultMutableTreeNode)parent;

		return(node.getChildCount());
	}

	public boolean isLeaf(Object node)
	{
		DefaultMutableTreeNode	element = (DefaultMutableTreeNode)node;

		return(element.isLeaf());
	}

	/**
	 * The edited node is left untouched; a new node wrapping newValue is only carried as the
	 * changed child in the notice.
	 */
	public synchronized void valueForPathChanged(TreePath  path,Object newValue)
	{
		DefaultMutableTreeNode	oldNode = (DefaultMutableTreeNode)path.getLastPathComponent();
		DefaultMutableTreeNode	newNode = new DefaultMutableTreeNode(newValue);

		fireValueChanged(oldNode,newNode);
	}

	public synchronized int getIndexOfChild(Object parent,Object child)
	{
		DefaultMutableTreeNode	pNode = (DefaultMutableTreeNode)parent;
		DefaultMutableTreeNode	cNode = (DefaultMutableTreeNode)child;

		return(pNode.getIndex(cNode));
	}

	public synchronized void addTreeModelListener(TreeModelListener listener)
	{
		treeModelListeners.add(listener);
	}

	public synchronized void removeTreeModelListener(TreeModelListener listener) 
	{
		treeModelListeners.remove(listener);
	}

	public synchronized void addTreeResortListener(TreeModelResortListener listener)
	{
		resortListeners.add(listener);
	}

	public synchronized void removeTreeResortListener(TreeModelResortListener listener)
	{
		resortListeners.remove(listener);
	}

	/**
	 * Constructing one enqueues it. run drains the whole queue, not just this event, so later
	 * scheduled runs may find the queue already empty.
	 */
	private class QueuedEvent implements Runnable
	{
		public int			eventID	= 0;
		public DefaultMutableTreeNode   node	= null;
		public DefaultMutableTreeNode	parent	= null;
		public int			index	= 0;

		public QueuedEvent(int eventID,DefaultMutableTreeNode node,
			DefaultMutableTreeNode	parent,int index)
		{
			super();

			this.eventID	= eventID;
			this.node	= node;
			this.parent	= parent;
			this.index	= index;

			eventQueue.add(this);
		}

		public void run()
		{
			fireNextEvent();
		}
	};
	
	/**
	 * Marks the remove and insert notices of a resort, so listeners can tell them from ordinary
	 * ones by type.
	 */
	public class ResortTreeModelEvent extends TreeModelEvent
	{
		public ResortTreeModelEvent(Object source, Object[] path, int[] childIndices, Object[] children)
		{
			super(source,path,childIndices,children);
		}
	};

	/**
	 * Takes events from the front until the queue is empty, so changes apply in the order their
	 * events were created.
	 */
	public synchronized void fireNextEvent()
	{
		while(eventQueue.size() > 0)
		{
			QueuedEvent	 current = eventQueue.get(0);

			eventQueue.remove(current);

			DefaultMutableTreeNode   node   = current.node;
			DefaultMutableTreeNode   parent = current.parent;
			int		 index  = current.index;

			TreeModelEvent	modelEvent  = null;
			ResortTreeModelEvent    resortEvent = null;
	
			if(current.eventID == RESORT)
			{
				for(int i = 0; i < resortListeners.size(); i++)
					resortListeners.get(i).resortBegins(node);
			}

			switch(current.eventID)
			{
				case NODE_CHANGED:
					modelEvent = new TreeModelEvent(this,getRelativePath(node));
					break;
				case NODE_INSERTED:
					int		insertIndex = 0;
			
					if(sortable)
						insertIndex = findInsertIndex(parent,node);
					else insertIndex = Math.min(index,parent.getChildCount());
					insertIndex = Math.max(insertIndex,0);

					parent.insert(node,insertIndex);

					modelEvent = new TreeModelEvent(this,getRelativePath(parent),new int [] { insertIndex } , new Object [] { node});
					break;
				case NODE_REMOVED:
					DefaultMutableTreeNode	removeParent = (DefaultMutableTreeNode)node.getParent();

					// A node with no parent is not in any tree; continue moves on to the next
					// queued event without notifying anyone.
					if(removeParent == null)
						continue;

					// The index is read before removal because listeners need the slot the node
					// occupied.
					index = removeParent.getIndex(node);

					removeParent.remove(node);

					modelEvent = new TreeModelEvent(this,getRelativePath(removeParent),new int [] { index } , new Object [] { node });
					break;
				case STRUCTURE_CHANGED:
					// The new root travels in the parent slot; the event path starts from the old
					// root when there was one.
					root = parent;
					modelEvent = new TreeModelEvent(this,getRelativePath(node != null ? node : parent));
					break;
				case RESORT:
					DefaultMutableTreeNode	sortParent = (DefaultMutableTreeNode)node.getParent();

					// resort listeners still get resortEnds below
					if(sortParent == null)
						break;
				
					// The node is taken out first so findInsertIndex never compares it with
					// itself. Listeners then see a removal at the old index followed by an
					// insertion at the sorted one.
					index = sortParent.getIndex(node);
					sortParent.remove(node);

					modelEvent = new ResortTreeModelEvent(this,getRelativePath(sortParent),
						new int [] { index }, new Object [] { node });
					index = findInsertIndex(sortParent,node);
					sortParent.insert(node,index);
					resortEvent = new ResortTreeModelEvent(this,getRelativePath(sortParent),
						new int [] { index }, new Object [] { node });
					break;
				case VALUE_CHANGED:
					DefaultMutableTreeNode	valueParent = (DefaultMutableTreeNode)node.getParent();

					if(valueParent == null)
						continue;

					// The notice names the node itself at child index 0 and carries the new
					// value's node as its child.
					modelEvent = new TreeModelEvent(this, getRelativePath(node),new int [] { 0 }, new Object [] { parent });
					break;
			}

			int	   count = treeModelListeners.size();

			// When no event was built, no tree model listener is called, as on a resort of a
			// parentless node.
			if(modelEvent == null)
				count = 0;

			for(int i = 0; i < count; i++)
			{
				try
				{
					TreeModelListener   listener = treeModelListeners.get(i);

					switch(current.eventID)
					{
						case NODE_CHANGED:
						case VALUE_CHANGED:
							listener.treeNodesChanged(modelEvent);
							break;
						case NODE_INSERTED:
							listener.treeNodesInserted(modelEvent);
							break;
						case NODE_REMOVED:
							listener.treeNodesRemoved(modelEvent);
							break;
						case STRUCTURE_CHANGED:
							listener.treeStructureChanged(modelEvent);
							break;
						case RESORT:
							listener.treeNodesRemoved(modelEvent);
							listener.treeNodesInserted(resortEvent);
							break;
					}
				} catch(java.lang.ArrayIndexOutOfBoundsException e)
				{
					// An ArrayIndexOutOfBoundsException from a listener is dropped quietly for
					// change notices and printed for other kinds. Either way the failure stays
					// with that listener and the loop goes on to the next one.
					if((current.eventID == NODE_CHANGED)||(current.eventID == VALUE_CHANGED))
						continue;

					e.printStackTrace();
				} catch (Throwable e)
				{
					e.printStackTrace();
				}
			}

			if(current.eventID == RESORT)
			{
				for(int i = 0; i < resortListeners.size(); i++)
					resortListeners.get(i).resortEnds(node);
			}
		}
	}
};
