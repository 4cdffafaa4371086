package com.zalrelix.skin;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * A class that watches for illegal Swing operations.
 */
public final class SkinRepaintManager extends RepaintManager
{	
	private final List<IllegalThreadListener> threadListeners = new ArrayList<IllegalThreadListener>();
	private final List<SkinRepaintListener> repaintListeners = new ArrayList<SkinRepaintListener>();

	/**
	 * Construction installs this instance as Swing's current repaint manager.
	 */
	protected SkinRepaintManager()
	{
		setCurrentManager(this);
	}

	/**
	 * A class may register to be notified when an illegal Swing operation is trapped.
	 */
	public void addListener(IllegalThreadListener listener)
	{
		// A listener already present is not added again.
		if(!threadListeners.contains(listener))
			synchronized(threadListeners) {threadListeners.add(listener);};
	}

	/**
	 * A class may register to be notified when a dirty region is added.
	 */
	public void addListener(SkinRepaintListener listener)
	{
		if(!repaintListeners.contains(listener))
			synchronized(repaintListeners) {repaintListeners.add(listener);};
	}

	/**
	 * Notifies all thread listeners of a trapped operation.
	 */
	protected void fireOperationTrapped(int operation)
	{
		// Listeners run while the list lock is held, so another thread adding a listener waits
		// until they return.
		synchronized(threadListeners)
		{
			for(int down=0;down<threadListeners.size();down++)
				threadListeners.get(down).operationTrapped(operation);
		}
	}

	/**
	 * Registers regions that potentially need to be repainted, and then
	 * delegates to the super-classes implementation.  (type JComponent)
	 * 
	 * @param object
	 *            A <code>JComponent</code> to be repainted.
	 * @param x
	 *            x coordinate of component region that needs to be repainted.
	 * @param y
	 *            y coordinate of component region that needs to be repainted.
	 * @param width
	 *            Width of component region that needs to be repainted.
	 * @param height
	 *            Height of component region that needs to be repainted.
	 */
	@Override
	public void addDirtyRegion(JComponent object, int x, int y, int width, int height)
	{
		// Off the event dispatch thread the call is reported to thread listeners but still
		// proceeds.
		if(!EventQueue.isDispatchThread())
			fireOperationTrapped(1);
	
		synchronized(repaintListeners)
		{
			// Listeners see every region before Swing queues it.
			for(int down=0;down<repaintListeners.size();down++)
				repaintListeners.get(down).addDirtyRegion(object, x, y, width, height);
		}
		
		// Run the default implementation.
		super.addDirtyRegion(object, x, y, width, height);
	}

	/**
	 * Registers regions that potentially need to be repainted, and then
	 * delegates to the super-classes implementation. (type Window)
	 * 
	 * @param object
	 *            A <code>Window</code> to be repainted.
	 * @param x
	 *            x coordinate of component region that needs to be repainted.
	 * @param y
	 *            y coordinate of component region that needs to be repainted.
	 * @param width
	 *            Width of component region that needs to be repainted.
	 * @param height
	 *            Height of component region that needs to be repainted.
	 */
	@Override
	public void addDirtyRegion(Window object, int x, int y, int width, int height)
	{
		// Off the event dispatch thread the call is reported to thread listeners but still
		// proceeds.
		if(!EventQueue.isDispatchThread())
			fireOperationTrapped(1);
	
		synchronized(repaintListeners)
		{
			for(int down=0;down<repaintListeners.size();down++)
				repaintListeners.get(down).addDirtyRegion(object, x, y, width, height);
		}
		
		// Run the default implementation.
		super.addDirtyRegion(object, x, y, width, height);
	}

	/**
	 * Registers regions that potentially need to be repainted, and then
	 * delegates to the super-classes implementation. (type Applet)
	 * 
	 * @param object
	 *            A <code>Applet</code> to be repainted.
	 * @param x
	 *            x coordinate of component region that needs to be repainted.
	 * @param y
	 *            y coordinate of component region that needs to be repainted.
	 * @param width
	 *            Width of component region that needs to be repainted.
	 * @param height
	 *            Height of component region that needs to be repainted.
	 */
	@Override
	public void addDirtyRegion(Applet object, int x, int y, int width, int height)
	{
		// Off the event dispatch thread the call is reported to thread listeners but still
		// proceeds.
		if(!EventQueue.isDispatchThread())
			fireOperationTrapped(1);

		synchronized(repaintListeners)
		{
			for(int down=0;down<repaintListeners.size();down++)
				repaintListeners.get(down).addDirtyRegion(object, x, y, width, height);
		}
		
		// Run the default implementation.
		super.addDirtyRegion(object, x, y, width, height);
	}

	/**
	 * Paints all dirty regions after validating the current thread.
	 */
	@Override
	public void paintDirtyRegions()
	{
		// Validate the thread painting is done on.
		Skin.validateThread();
			
		// Run the default implementation.
		super.paintDirtyRegions();
	}
}
