package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Moves a skin window while the mouse that pressed one of its instances is dragged. It starts
 * from the action's mouse event and stops when the button is released.
 */
public class WindowDrag extends MouseAdapter
{
	private Window window = null;
	private Component source = null;
	private Point startMouse = null;
	private Point startWindow = null;

	public WindowDrag(SkinAction action, InstanceQuery query, int button)
	{
		MouseEvent event = action.getMouseEvent();

		window = action.getFrame().getWindow();
		source = query.getBaseComponent();

		if ((window == null) || (source == null) || (event == null))
			return;

		startMouse = event.getLocationOnScreen();
		startWindow = window.getLocation();

		source.addMouseMotionListener(this);
		source.addMouseListener(this);
	}

	public void mouseDragged(MouseEvent e)
	{
		Point mouse = e.getLocationOnScreen();

		window.setLocation(
			startWindow.x + (mouse.x - startMouse.x),
			startWindow.y + (mouse.y - startMouse.y));
	}

	public void mouseReleased(MouseEvent e)
	{
		source.removeMouseMotionListener(this);
		source.removeMouseListener(this);
	}
}
