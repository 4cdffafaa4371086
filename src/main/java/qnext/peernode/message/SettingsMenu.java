/*
 * Builds a settings menu and shows it as a popup under a component whose mouse presses it watches.
 * Menu picks come back through actionPerformed and are dispatched by ID to InstantMessageCenter.
 * The popup is rebuilt on every single-click press, so its enabled and checked states reflect the
 * center's state at that moment. The bar itself holds a settings menu and the API's theme menu,
 * and it is added to the parent's base component.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

public class SettingsMenu extends JMenuBar implements ActionListener, MouseListener
{
	// Application menu commands
	public static final int MID_HISTORY_SHOW   = 101;
	public static final int MID_HISTORY_HIDE   = 102;
	public static final int MID_HISTORY_DELETE = 103;
	public static final int MID_LOG            = 104;
	public static final int MID_TIMESTAMPS	   = 105;
    public static final int MID_PROPERTIES     = 106;

    private InstantMessageCenter center;
	private SkinMenu			 skinMenu;

	public SettingsMenu(InstantMessageCenter center, InstanceQuery parent)
	{
		super();
		this.center = center;
		skinMenu = center.getPeerMenuAPI().skin.getSkin().skinMenu;
		parent.getBaseComponent().addMouseListener(this);

		add(buildMenu());
		add(center.getPeerMenuAPI().getThemeMenuHandler().buildThemeMenu());
		// Zero bounds keep the bar from taking any visible space in the parent.
		setBounds(0, 0, 0, 0);
		parent.getBaseComponent().add(this);
	}

	public void mousePressed(MouseEvent e)
	{
		// Only the first press of a click sequence opens the menu, so the second press of a
		// double-click does not open it again.
		if (e.getClickCount() == 1)
			doContextMenu(e);
	}

	public void mouseReleased(MouseEvent e)
	{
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

	// Builds a menu item from the skin architecture
	private InstanceMenuItem constructMenuItem(SkinPopupMenu menu, String template, int ID)
	{
		return skinMenu.constructMenuItem(template, "???", this, menu, ID);
	}

	private SkinPopupMenu buildMenu()
	{
		// Construct the popup menu
		SkinPopupMenu popup = new SkinPopupMenu();
		skinMenu.initializePopup(popup);

		// Add the template items
		boolean[] states;
		InstanceMenuItem item;
		// Needs at least three entries: the show, hide and delete enable states, in that order.
		states = center.getHistoryEnabledStates();

		item = constructMenuItem(popup, "Menu.IM.Settings.History.Show", MID_HISTORY_SHOW);
		item.setEnabled(states[0]);
		popup.add(item);

		item = constructMenuItem(popup, "Menu.IM.Settings.History.Hide", MID_HISTORY_HIDE);
		item.setEnabled(states[1]);
		popup.add(item);

		item = constructMenuItem(popup, "Menu.IM.Settings.History.Delete", MID_HISTORY_DELETE);
		item.setEnabled(states[2]);
		popup.add(item);

		skinMenu.addSeparator(popup);

		item = constructMenuItem(popup, "Menu.IM.Settings.Log", MID_LOG);
		// With log blocking on, the log item is both disabled and unchecked, whatever
		// center.getLog returns.
		item.setEnabled(!center.getMenuParent().getLogBlock());	// (disabled if logging is blocked)
		if (center.getMenuParent().getLogBlock())
			item.setState(false);
		else
			item.setState(center.getLog());
		popup.add(item);

		item = constructMenuItem(popup, "Menu.IM.Settings.Stamps", MID_TIMESTAMPS);
		item.setState(center.getTimeDisplay());
		popup.add(item);

		skinMenu.addSeparator(popup);

		item = constructMenuItem(popup, "Menu.IM.Settings.Properties", MID_PROPERTIES);
		popup.add(item);

		return(popup);
	}

	// Shows the context menu
	protected void doContextMenu(MouseEvent e)
	{
		try
		{
			SkinPopupMenu popup = buildMenu();

			// Show the menu
			if (popup != null && e.getComponent().isVisible() == true)
			{
				new MenuHost((JComponent)e.getComponent(), popup);
				// Anchored at the component's bottom-left corner, so the menu drops directly below
				// it.
				popup.show(e.getComponent(), 0, e.getComponent().getHeight());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Translates the clicked item back to its ID through skinMenu, then dispatches it.
		actionPerformed(skinMenu.getMenuItemID((InstanceMenuItem)e.getSource()), e);
	}

	// Dispatches a menu command by its ID
	public void actionPerformed(int id, ActionEvent e)
	{
		// IDs come from the MID_ constants given to constructMenuItem in buildMenu, and a new item
		// needs a case here. An unknown ID falls to default and is ignored.
		switch(id)
		{
			case MID_HISTORY_SHOW:
				center.commandShowHistory();
				break;

			case MID_HISTORY_HIDE:
				center.commandRemoveHistory();
				break;

			case MID_HISTORY_DELETE:
				center.commandDeleteHistory();
				break;

			case MID_LOG:
				// The log and timestamp items flip the stored flag first, then tell the center to
				// apply it.
				center.setLog(!center.getLog());
				center.commandLog();
				break;

			case MID_TIMESTAMPS:
				center.setTimeDisplay(!center.getTimeDisplay());
				center.commandTime();
				break;

			case MID_PROPERTIES:
				center.displayOptions();
				break;

			default:
				break;
		}
	}
}
