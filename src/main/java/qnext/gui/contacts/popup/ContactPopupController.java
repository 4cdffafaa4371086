/*
 * Shows a contact's details in a translucent hover popup beside the main frame while the mouse
 * rests on a contact in the tree. Each mouse move over the tree builds a TreeHoverTarget, and a
 * one-shot Swing timer later fills the shared ContactPropertiesPanel and shows it. Leaving a node,
 * the tree or the popup starts a second one-shot timer that fades the popup out slowly, while
 * window and frame events hide it at once. The fields popup, target, showTimer and dismissTimer
 * hold the shared state, and every stopTimer call writes its null result back to the field it
 * stopped. The constructor needs PopupFactory's shared instance to be a TranslucentPopupFactory,
 * or the cast fails.
 */
package qnext.gui.contacts.popup;

import com.zalrelix.skin.TranslucentPopup;
import com.zalrelix.skin.TranslucentPopupFactory;
import com.zalrelix.skin.TranslucentPopupListener;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.ContactTree;

public final class ContactPopupController implements MouseListener, MouseMotionListener, ComponentListener, ActionListener, WindowListener, TranslucentPopupListener
{
/**
 * Time from leaving a node to the slow fade; entering a node or the popup within it stops
 * dismissTimer and keeps the popup.
 */
private static final int DISMISS_DELAY_MS = 600;
/**
 * Pixels by which the popup overlaps the frame edge it sits against.
 */
private static final int POPUP_OFFSET = 12;
/**
 * Both timers report to actionPerformed, which tells them apart by these commands.
 */
private static final String SHOW_ACTION = "show";
private static final String DISMISS_ACTION = "dismiss";
private QnextServerCore client;
private ContactTree contactTree;
private TranslucentPopup popup;
/**
 * Hover the pending or visible popup belongs to; null once dismissed or cleared.
 */
private TreeHoverTarget target;
private Timer showTimer, dismissTimer;
private ContactPropertiesPanel propertiesPanel;

public ContactPopupController(QnextServerCore client, ContactTree contactTree)
	{
	this.client = client;
	this.contactTree = contactTree;
	propertiesPanel = new ContactPropertiesPanel(client, contactTree);
	// The panel's components report to mouseEntered and mouseExited too, so moving from the tree
	// into the popup cancels the dismissal, and leaving the popup starts one.
	addListenerRecursively(propertiesPanel);
	client.getFrame().addWindowListener(this);
	client.getFrame().addComponentListener(this);
	contactTree.addMouseListener(this);
	contactTree.addMouseMotionListener(this);
	contactTree.addComponentListener(this);
	((TranslucentPopupFactory) PopupFactory.getSharedInstance()).addListener(this);
	}

/**
 * Adds only the mouse listener, down the whole subtree; every child is cast to JComponent, so any
 * other child type throws ClassCastException.
 */
private void addListenerRecursively(JComponent component)
	{
	component.addMouseListener(this);
	Component[] components = component.getComponents();
	for (int i = 0; i < components.length; i++)
		{
		addListenerRecursively((JComponent) components[i]);
		}
	}

/**
 * The top edge lines up with the hovered row in screen coordinates. The popup goes on whichever
 * side of the frame has more room. Example: frame x=100, width 300, screen width 1280 gives 100 on
 * the left and 880 on the right, so x = 400 - 12 = 388.
 */
private Point computePopupLocation(TreeHoverTarget hover, Dimension dimension) 
	{
	// Set popup Location
	Point point = new Point(0, hover.getRowBounds().y);
	SwingUtilities.convertPointToScreen(point, contactTree);
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Rectangle bounds = client.getFrame().getBounds();
	if (bounds.x > screenSize.width - (bounds.x + bounds.width))
		{
		point.x = bounds.x - dimension.width + POPUP_OFFSET;
		}
	else
		{
		point.x = bounds.x + bounds.width - POPUP_OFFSET;
		}
	Rectangle maximizeRect = Toolbox.getMaximizeRect();
	point.x = Math.max(maximizeRect.x, point.x);
	// Clamps into the maximize rectangle. Example: rect x=0, width 1280, popup width 250 and
	// x=1100 give min(1030, 1100) = 1030; if the popup is wider than the rect, this min wins over
	// the max above.
	point.x = Math.min(maximizeRect.x + maximizeRect.width - dimension.width, point.x);
	point.y = Math.max(maximizeRect.y, point.y);
	point.y = Math.min(maximizeRect.y + maximizeRect.height - dimension.height, point.y);
	return point;
	}
	
/**
 * Does nothing when tooltips are disabled or the hover has no node. A popup that is already open
 * is moved rather than recreated, so its panel content just changes in place.
 */
private void showPopup(TreeHoverTarget hover)
	{
	if (!client.getAccountManager().getCurrentEntry().settings.isTooltipsDisabled() && hover != null && hover.hasNode())
		{
		Point point = computePopupLocation(hover, propertiesPanel.getPreferredSize());
		// Show popup
		propertiesPanel.showNode(hover.getNode());
		if (popup == null)
			{
			popup = (TranslucentPopup) PopupFactory.getSharedInstance().getPopup(null, propertiesPanel, point.x, point.y);
			popup.show();
			}
		else
			{
			popup.getPopupWindow().setLocation(point);
			}
		}
	}

/**
 * Nulling popup makes the next showPopup create a new one; a popup whose window is not visible is
 * left as it is.
 */
private void hidePopup(boolean slow)
	{
	if (popup != null && popup.getPopupWindow().isVisible())
		{
		popup.setSlowFade(slow);
		popup.hide();
		popup = null;
		}
	}

public void actionPerformed(ActionEvent event)
	{
	if (event.getActionCommand().equals(SHOW_ACTION))
		{
		showTimer = stopTimer(showTimer);
		// Another translucent popup that is active blocks this one; target is kept but nothing is
		// shown.
		TranslucentPopup activePopup = ((TranslucentPopupFactory) PopupFactory.getSharedInstance()).getActivePopup();
		if (activePopup == null || activePopup == popup)
			{
			showPopup(target);
			}
		}
	else if (event.getActionCommand().equals(DISMISS_ACTION))
		{
		dismissTimer = stopTimer(dismissTimer);
		hidePopup(true);
		clearTarget();
		}	
	}

/**
 * Always returns null, so callers stop and clear a timer field in one assignment.
 */
private Timer stopTimer(Timer timer)
	{
	if (timer != null)
		{
		timer.stop();
		}
	return null;
	}

/**
 * Acts only while the frame is the active window and no translucent popup is active. The delay
 * follows Swing's tooltip initial delay, and each qualifying call starts the countdown again.
 */
private void scheduleShow(MouseEvent event)
	{
	if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == client.getFrame())
		{
		if (((TranslucentPopupFactory) PopupFactory.getSharedInstance()).getActivePopup() == null)
			{
			target = new TreeHoverTarget(contactTree, event);
			showTimer = stopTimer(showTimer);
			dismissTimer = stopTimer(dismissTimer);
			showTimer = new Timer(ToolTipManager.sharedInstance().getInitialDelay(), this);
			showTimer.setActionCommand(SHOW_ACTION);
			showTimer.setRepeats(false);
			showTimer.start();
			}
		}	
	}

private void clearTarget()
	{
	target = null;
	// A pending show would read target, so clearing it must also cancel that timer.
	showTimer = stopTimer(showTimer);
	}

/**
 * Runs the show branch now, without a timer, through a synthetic event.
 */
private void showPopupFor(TreeHoverTarget target)
	{
	this.target = target;
	actionPerformed(new ActionEvent(contactTree, 0, SHOW_ACTION));
	}

private void scheduleDismiss()
	{
	showTimer = stopTimer(showTimer);
	// An already pending dismissal is not restarted, so repeated exits don't push back the 600 ms
	// fade; with no popup there is nothing to dismiss.
	if (dismissTimer == null && popup != null)
		{
		dismissTimer = new Timer(DISMISS_DELAY_MS, this);
		dismissTimer.setActionCommand(DISMISS_ACTION);
		dismissTimer.setRepeats(false);
		dismissTimer.start();
		}
	}

/**
 * Implementation of TranslucentPopupListener interface
 */
public void popupActivated(TranslucentPopup activatedPopup, boolean active)
	{
	// Another translucent popup becoming active hides this one at once, without a fade.
	if (popup != null && active && popup != activatedPopup)
		{
		hidePopup(false);
		clearTarget();
		}	
	}

/**
 * Implementation of MouseListener interface
 */
public void mouseClicked(MouseEvent event)
	{
	}

public void mouseDragged(MouseEvent event)
	{
	}

public void mousePressed(MouseEvent event)
	{
	}

public void mouseReleased(MouseEvent event)
	{
	}

public void mouseMoved(MouseEvent event)
	{
	// Moves over the popup's own components arrive here too and only cancel the dismissal.
	if (event.getSource() == contactTree)
		{
		TreeHoverTarget hover = new TreeHoverTarget(contactTree, event);
		if (!hover.hasNode())
			{
			// schedules the timed dismissal, which also clears the current target
			scheduleDismiss();
			}
		else
			{
			dismissTimer = stopTimer(dismissTimer);
			// With a popup open and a different node now hovered, the card switches at once. With
			// no popup, a new row or no earlier target, it fades and a delayed show is scheduled.
			// The same node on the same row changes nothing.
			if (popup != null && hover.isNewTargetFrom(target))
				{
				// instantly show the new popup, as the tree
				// bounds have not been left, only the row changed
				this.showPopupFor(hover);
				}
			else
				{
				if (hover.differsFrom(target))
					{
					hidePopup(true);
					scheduleShow(event);
					}
				}
			}
		}
	else
		{ 
		// none of my business
		dismissTimer = stopTimer(dismissTimer);
		}
	}

public void mouseEntered(MouseEvent event)
	{
	// Entering the popup this way cancels a pending dismissal.
	mouseMoved(event);
	}

public void mouseExited(MouseEvent event)
	{
	// Moving between the popup's child components raises an exit and then an enter, so the
	// dismissal started here is cancelled right away.
	scheduleDismiss();
	}

/**
 * Implementation of WindowListener interface
 */

public void windowOpened(WindowEvent event)
	{
	// Every frame window event below hides the popup without a fade and forgets the target.
	hidePopup(false);
	clearTarget();
	}

public void windowClosing(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void windowClosed(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void windowIconified(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void windowDeiconified(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void windowActivated(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void windowDeactivated(WindowEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

/**
 * Implementation of ComponentListener interface
 */

public void componentResized(ComponentEvent event)
	{
	// The tree's own resizes are ignored; the tree's moves and all frame component events still
	// hide the popup.
	if (event.getSource() != contactTree)
		{
		hidePopup(false);
		clearTarget();
		}
	}

public void componentMoved(ComponentEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void componentShown(ComponentEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

public void componentHidden(ComponentEvent event)
	{
	hidePopup(false);
	clearTarget();
	}

}
