/*
 * Routes a component's action and mouse events to the skin frame that hosts it. Each listener
 * looks up the owning SkinFrame when the event fires, maps the event to a key such as
 * "mouse.enter", and has the FrameComponent turn that key into an action string. The frame then
 * performs that action string. Hover events fire only when InstanceToolBox.shouldPaint(query)
 * holds and the component is enabled. Press, release, click and action events only need the
 * enabled check, and the action listener has no check at all. The constructor keeps no state; the
 * listeners capture query and component.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SkinAdapter
{

	public SkinAdapter(final InstanceQuery query, final FrameComponent component)
	{
		// The listener is packed into an argument array because it is handed to a reflective
		// method call rather than added directly.
		Object[] initargs =
			{ new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					// The frame is resolved on each event, so whichever frame hosts the base
					// component at that moment is used; when none is found the event is dropped.
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{				
						skinFrame.performAction(query, component.getAction("action.performed"));
					}
				}
			}
	    };
	    // The action listener is attached by invoking "addActionListener" by name on the query's
	    // runtime class, since the query type is not used as a typed source of action events here.
	    Toolbox.objectReflection(query, query.getClass(), "addActionListener", initargs);

		query.getBaseComponent().addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				// Hover actions need both checks, unlike press and click, which only need the
				// component to be enabled.
				if (InstanceToolBox.shouldPaint (query) && query.getBaseComponent().isEnabled())
				{
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{	
						skinFrame.performAction(query, 	component.getAction("mouse.enter"), e);
					}
				}
			}

			public void mouseExited(MouseEvent e)
			{
				if (InstanceToolBox.shouldPaint (query) && query.getBaseComponent().isEnabled())
				{
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{	
						skinFrame.performAction(query, 	component.getAction("mouse.exit"), e);
					}
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if (query.getBaseComponent().isEnabled())
				{
				    // The tracker is flagged before the press action runs, so any focus change the
				    // action causes can be seen as coming from the mouse.
				    if (query instanceof InstanceFocusTracker)
				    {
				        InstanceFocusTracker tracker = (InstanceFocusTracker)query;
				        tracker.setMouseEvent(true);
				    }
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{
						skinFrame.performAction(query, 	component.getAction("mouse.pressed"), e);						
					}
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (query.getBaseComponent().isEnabled())
				{
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{
						skinFrame.performAction(query, component.getAction("mouse.released"), e);
					}
				}
			}

			public void mouseClicked(MouseEvent e)
			{
				if (query.getBaseComponent().isEnabled())
				{
					SkinFrame skinFrame = SkinWindow.getSkinFrame(query.getBaseComponent());
					if (skinFrame != null)
					{
						// Two actions can fire per click: a double click with the left button
						// performs "mouse.clicked.2" and then "mouse.button1.2". Other buttons get
						// only the generic key.
						skinFrame.performAction(query, component.getAction("mouse.clicked." 
								+ e.getClickCount()), e);
						if (e.getButton()==MouseEvent.BUTTON1)
						{
							skinFrame.performAction(query, component.getAction("mouse.button1." 
									+ e.getClickCount()), e);
	
						}
						else if (e.getButton()==MouseEvent.BUTTON2)										
						{
							skinFrame.performAction(query, component.getAction("mouse.button2." 
									+ e.getClickCount()), e);
	
						}
						else if (e.getButton()==MouseEvent.BUTTON3)										
						{
 							skinFrame.performAction(query, component.getAction("mouse.button3." 
									+ e.getClickCount()), e);
							
						}
					}
				}
			}
		});
	}
}
