/*
 * Shows a popup listing a shared list of node events, placed at the bottom-right of the maximize
 * area with a margin, or at the top on a Mac. The list is held by reference, and alert events
 * repeated by uid and type are pruned from it in place. show builds the popup only when none
 * exists. refresh recreates it only when the leading events differ from the snapshot taken at the
 * last build. hide drops the popup so the next show builds a new one.
 */
package qnext.client.user;

import com.zalrelix.skin.TranslucentPopup;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Popup;
import javax.swing.PopupFactory;

import qnext.client.server.QnextServerCore;

public class EventPopup
{							
	private static final int MARGIN_X = 10;
	private static final int MARGIN_Y = 10;
	private QnextServerCore server = null;
	private Popup popup = null;
	private NotificationPanel panel = null;	
	private List<NodeEvent> events = null;
	/**
	 * Snapshot of the event list taken by rebuildPanel, which refresh compares against.
	 */
	private Object[] lastState = null;
	
	public EventPopup(QnextServerCore server, List events)
	{
		this.server = server;		
		this.events = events;
	}		
	public boolean isShowing()
	{
		return popup != null;
	}
	public void hide()
	{
		if (popup != null)
		{
			popup.hide();
			popup = null;
		}
	}
	/**
	 * When creating the popup fails, the stack trace is printed and nothing is shown. The popup is
	 * kept even when the current account has notifications disabled, so isShowing can report true
	 * while nothing is on screen.
	 */
	public void show(boolean fadeIn)
	{
		if (popup == null)
		{
			try
			{
				createPopup();
				if (popup instanceof TranslucentPopup)
					((TranslucentPopup)popup).setBlockFadeIn(fadeIn);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		if (server.getAccountManager().getCurrentEntry().isNotifyEnabled())
			popup.show();
	}
	/**
	 * Compares at most the first four entries, by reference. Example: six events against five
	 * clamp to four each, so an unchanged prefix returns false and later entries are ignored.
	 */
	private boolean differs(Object[] newState, Object[] lastState) 
	{
		int newLength = Math.min(newState.length,4);
		int lastLength = Math.min(lastState.length,4);
		if (newLength != lastLength)
			return true;
		else
		{
			for (int i = 0; i < newLength; i++)
			{
				if (newState[i] != lastState[i])
					return true;
			}
		}
		return false;
	}
	public void refresh() 
	{
		if (popup != null)
		{
			removeDuplicates();			
			// Slow fade is turned off on the old popup, then hide clears it so show rebuilds the
			// panel and snapshot through createPopup.
			if (differs(events.toArray(), lastState))
			{
				if (popup instanceof TranslucentPopup)
					((TranslucentPopup)popup).setSlowFade(false);
				hide();
				show(true);
			}						
		}
	}												
	/**
	 * Walks from the end so that removing the entry at i leaves the indices below it unchanged. An
	 * alert event is removed from the shared list when an earlier event has the same uid and event
	 * type.
	 */
	private void removeDuplicates() 
	{
		for (int i = events.size()-1; i >= 0; i--)
		{	
			NodeEvent currentEvent = events.get(i);
			if (server.nodeEventMonitor.isAlertEvent(currentEvent))
			{
				for (int j = 0; j < i; j++)
				{
					NodeEvent priorEvent = events.get(j);
					if (currentEvent.getUID() == priorEvent.getUID() && server.nodeEventMonitor.getEventType(currentEvent)==server.nodeEventMonitor.getEventType(priorEvent))
						events.remove(currentEvent);
				}
			}
		}
		
	}
	/**
	 * Creates the panel once and reuses it. The snapshot is taken after pruning, which is the
	 * state refresh compares with.
	 */
	private void rebuildPanel()
	{												
		if (panel == null)
			panel = new NotificationPanel(server);				
		removeDuplicates();		
		panel.setEvents(events);	
		lastState = events.toArray();
	}
	private void createPopup() throws Exception
	{		
		rebuildPanel();	
		Dimension preferred = panel.getPreferredSize();		
		Rectangle maximal = Toolbox.getMaximizeRect();
		// Example: maximal x 0 and width 1280 with a preferred width of 300 gives 1280 - 10 - 300
		// = 970.
		int x = maximal.x + maximal.width - MARGIN_X - preferred.width; 
		int y = maximal.y + maximal.height - MARGIN_Y - preferred.height;		
		// On a Mac, the popup goes to the top of the area instead.
		if (Toolbox.getOS() == Toolbox.MAC)
			y = maximal.y + MARGIN_Y; 
		PopupFactory factory = PopupFactory.getSharedInstance();
		// A null owner is passed, so the popup is placed in screen coordinates.
		popup = factory.getPopup(null, panel, x, y);
		if (popup instanceof TranslucentPopup)
			((TranslucentPopup)popup).setSlowFade(true);
	}	
}
