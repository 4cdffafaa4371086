/*
 * Drives the display-options menu attached to the main window's group options control. Any mouse
 * press on that control builds a menu that reflects the current account's settings and shows it at
 * the control's bottom edge. Choosing an item changes the current account's CloseSettings, then
 * refreshes the contact tree and calls notifyConfigChanged. Display mode and sort order are stored
 * as small numbers, and the same numbers set the check marks when the menu is built, so
 * actionPerformed and buildPopupMenu must stay in step.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import qnext.client.server.CloseSettings;
import qnext.client.server.QnextServerCore;

public class GroupMenuHandler implements MouseListener, ActionListener
{
	/**
	 * Menu item IDs passed to constructMenuItem and read back in actionPerformed; they are not the
	 * values stored in the settings.
	 */
	private final static int DISPLAY_DETAILS = 1;
	private final static int DISPLAY_NORMAL = 2;
	private final static int DISPLAY_COMPACT = 3;
	private final static int SHOW_OFFLINE = 4;
	private final static int SHOW_EMPTY = 5;
	private final static int SORT_ALPHABETICAL = 6;
	private final static int SORT_REVERSE_ALPHABETICAL = 7;
	private final static int GROUP_OPTIONS = 8;
	private final static int SHOW_CONTAINERS = 9;
	private final static int SHOW_EMAILS = 10;

	private QnextServerCore connection = null;

	public GroupMenuHandler(QnextServerCore connection, SkinWindow window)
	{
		this.connection = connection;
		InstanceQuery query = window.findComponent("MAIN.group.options");
		// If the skin has no such component, no listener is attached and this menu never opens.
		if (query != null)
		{
			query.getBaseComponent().addMouseListener(this);
		}
	}

	protected InstanceMenuItem createMenuItem(JComponent parentMenu, String res, int menuID)
	{
		return connection.skin.skinMenu.constructMenuItem(res, "???", this, parentMenu, menuID);
	}

	private InstanceMenu createSubMenu(String res)
	{
		return connection.skin.skinMenu.constructMenu(res, "???");
	}

	public void actionPerformed(ActionEvent e)
	{
		InstanceMenuItem source = (InstanceMenuItem) e.getSource();
		int itemID = connection.skin.skinMenu.getMenuItemID(source);
		// Settings are read fresh on each action, so the change goes to whichever account is
		// current at click time.
		CloseSettings settings = connection.getAccountManager().getCurrentEntry().settings;
		// An ID outside these cases does nothing.
		switch (itemID)
		{
			// The display items store 0, 1 or 2 and resize the tree; buildPopupMenu checks the
			// item whose number matches getDisplayMode().
			case DISPLAY_DETAILS:
			{
				settings.setDisplayMode(0);
				connection.qnextApp.getUserTree().updateSize();
				connection.notifyConfigChanged();
				break;
			}
			case DISPLAY_NORMAL:
			{
				settings.setDisplayMode(1);
				connection.qnextApp.getUserTree().updateSize();
				connection.notifyConfigChanged();
				break;
			}
			case DISPLAY_COMPACT:
			{
				settings.setDisplayMode(2);
				connection.qnextApp.getUserTree().updateSize();
				connection.notifyConfigChanged();
				break;
			}
			// Each show item inverts its flag, so choosing it flips the value that the menu showed
			// as checked.
			case SHOW_OFFLINE:
			{
				settings.setShowOffline(!settings.isShowOffline());
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
			case SHOW_EMPTY:
			{
				settings.setShowEmptyGroups(!settings.isShowEmptyGroups());
				// The show-always state is cleared before establishTreeLock runs under the changed
				// empty-group flag.
				connection.qnextApp.getUserTree().clearShowAlways();
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
			case SORT_ALPHABETICAL:
			{
				// Sort order 0 is alphabetical and 1 is reverse, matching the check marks set in
				// buildPopupMenu.
				settings.setSortOrder(0);
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
			case SORT_REVERSE_ALPHABETICAL:
			{
				settings.setSortOrder(1);
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
			case GROUP_OPTIONS:
			{
				// Opening the settings editor changes nothing here, so no config change is
				// announced.
				connection.qnextApp.editContactSettings();
				break;
			}
			case SHOW_CONTAINERS:
			{
				settings.setShowContainers(!settings.isShowContainers());
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
			case SHOW_EMAILS:
			{
				settings.setShowEmails(!settings.isShowEmails());
				connection.qnextApp.getUserTree().establishTreeLock();
				connection.notifyConfigChanged();
				break;
			}
		}
	}

	protected SkinPopupMenu buildPopupMenu()
	{
		
			// The menu is built fresh on each press, so every check mark shows the setting at that
			// moment.
			CloseSettings settings = connection.getAccountManager().getCurrentEntry().settings;
			SkinMenu skinMenu = connection.skin.skinMenu;
			SkinPopupMenu menu = new SkinPopupMenu();
			connection.skin.skinMenu.initializePopup(menu);
			InstanceMenu displayMenu = createSubMenu("Menu.Group.Display");
			// setState marks the item whose stored mode matches; a mode other than 0, 1 or 2
			// leaves all three unchecked.
			createMenuItem(displayMenu, "Menu.Group.Display.Details", DISPLAY_DETAILS).setState(settings.getDisplayMode() == 0);
			createMenuItem(displayMenu, "Menu.Group.Display.Normal", DISPLAY_NORMAL).setState(settings.getDisplayMode() == 1);
			createMenuItem(displayMenu, "Menu.Group.Display.Compact", DISPLAY_COMPACT).setState(settings.getDisplayMode() == 2);
			menu.add(displayMenu);
			InstanceMenu showMenu = createSubMenu("Menu.Group.Show");
			createMenuItem(showMenu, "Menu.Group.Show.Emails", SHOW_EMAILS).setState(settings.isShowEmails());
			skinMenu.addSeparator(showMenu);
			createMenuItem(showMenu, "Menu.Group.Show.Containers", SHOW_CONTAINERS).setState(settings.isShowContainers());
			createMenuItem(showMenu, "Menu.Group.Show.Offline", SHOW_OFFLINE).setState(settings.isShowOffline());
			skinMenu.addSeparator(showMenu);
			createMenuItem(showMenu, "Menu.Group.Show.Empty", SHOW_EMPTY).setState(settings.isShowEmptyGroups());
			menu.add(showMenu);
			InstanceMenu sortMenu = createSubMenu("Menu.Group.Sort");
			createMenuItem(sortMenu, "Menu.Group.Sort.Alphabetical", SORT_ALPHABETICAL).setState(settings.getSortOrder() == 0);
			createMenuItem(sortMenu, "Menu.Group.Sort.Reverse.Alphabetical", SORT_REVERSE_ALPHABETICAL).setState(settings.getSortOrder() == 1);
			menu.add(sortMenu);
			skinMenu.addSeparator(menu);
			createMenuItem(menu, "Menu.Group.Options", GROUP_OPTIONS);

			return menu;
	
	}

	private void showPopup(MouseEvent e)
	{
		try
		{
			SkinPopupMenu popup = buildPopupMenu();
			if (popup != null && e.getComponent().isVisible())
			{
				new MenuHost((JComponent) e.getComponent(), popup);
				// The menu opens at x 0 on the control's bottom row of pixels, wherever the press
				// occurred.
				popup.show(e.getComponent(), 0, e.getComponent().getHeight() - 1);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Any press, with any button, opens the menu, because isPopupTrigger is not checked.
	 */
	public void mousePressed(MouseEvent e)
	{
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
	}
}
