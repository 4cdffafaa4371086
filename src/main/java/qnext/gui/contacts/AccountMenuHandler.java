/*
 * Builds and handles the account context menu. A mouse press or release that is a popup trigger
 * builds a fresh skinned menu and shows it at the click point, and each chosen item comes back
 * through actionPerformed. IDs 6 to 10 open dialogs or editors, while the status submenu uses IDs
 * 0 to 5, which fall to the default branch and go to setAccountState. Setting a state updates the
 * current account, the subscriber list when the account is linked, the event pump and directly
 * connected online peers.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.BackgroundTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

import qnext.client.dialog.PrivacyDialog;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventStateChange;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;

public final class AccountMenuHandler extends MouseAdapter implements ActionListener
{
	/**
	 * These IDs start at 6 so they never collide with the status items, which use 0 to 5 and reach
	 * setAccountState through the default case in actionPerformed.
	 */
	private final static int ITEM_PROPERTIES = 6;
	private final static int ITEM_SETTINGS = 7;
	private final static int ITEM_CREATE_GROUP = 8;
	private final static int ITEM_ADD_FRIEND = 9;
	private final static int ITEM_PRIVACY = 10;

	private QnextServerCore connection = null;

	public AccountMenuHandler(QnextServerCore connection)
	{
		this.connection = connection;
	}

	protected void attachListener(InstanceQuery query)
	{
		query.getBaseComponent().addMouseListener(this);
	}

	/**
	 * Both press and release go to handleMouse because which of them reports isPopupTrigger
	 * differs by platform.
	 */
	public void mousePressed(MouseEvent e)
	{
		handleMouse(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		handleMouse(e);
	}

	private void handleMouse(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}
	}

	/**
	 * Each call makes a new menu, and the linked flag only decides whether the create-group item
	 * is added. Every item registers this handler as its listener along with its ID, so
	 * actionPerformed can tell the items apart.
	 */
	protected SkinPopupMenu buildPopupMenu(boolean linked)
	{
		SkinPopupMenu popup = new SkinPopupMenu();
		connection.skin.skinMenu.initializePopup(popup);
		connection.skin.skinMenu.constructMenuItem("Menu.Friend.Add.Qnext", "???", this, popup, ITEM_ADD_FRIEND);
		if (linked)
		{
			connection.skin.skinMenu.constructMenuItem("Menu.Group.Create", "???", this, popup, ITEM_CREATE_GROUP);
		}
		connection.skin.skinMenu.addSeparator(popup);

		InstanceMenu statusMenu = connection.skin.skinMenu.constructMenu("Menu.State.Status", "???");
		popup.add(statusMenu);
		connection.skin.skinMenu.constructMenuItem("Menu.State.Online", "???", this, statusMenu, 0);
		connection.skin.skinMenu.addSeparator(statusMenu);
		connection.skin.skinMenu.constructMenuItem("Menu.State.Away", "???", this, statusMenu, 1);
		connection.skin.skinMenu.constructMenuItem("Menu.State.NA", "???", this, statusMenu, 2);
		connection.skin.skinMenu.constructMenuItem("Menu.State.DND", "???", this, statusMenu, 3);
		connection.skin.skinMenu.constructMenuItem("Menu.State.Busy", "???", this, statusMenu, 4);
		connection.skin.skinMenu.constructMenuItem("Menu.State.BRB", "???", this, statusMenu, 5);

		connection.skin.skinMenu.addSeparator(popup);
		connection.skin.skinMenu.constructMenuItem("Menu.Friend.Privacy.Manage", "???", this, popup, ITEM_PRIVACY);
		connection.skin.skinMenu.constructMenuItem("Menu.State.Settings", "???", this, popup, ITEM_SETTINGS);
		connection.skin.skinMenu.constructMenuItem("Menu.State.Properties", "???", this, popup, ITEM_PROPERTIES);

		return popup;
	}

	private void showPopup(MouseEvent e)
	{

		try
		{
			// Passing false means the menu shown by this handler never includes the create-group
			// item; the menu is rebuilt on every trigger.
			SkinPopupMenu popup = buildPopupMenu(false);
			if (popup != null && e.getComponent().isVisible())
			{
				new MenuHost((JComponent) e.getComponent(), popup);
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		catch (Exception err)
		{
			// Any exception while building or showing the menu is printed and swallowed, so it
			// does not escape the mouse event handler.
			err.printStackTrace();
		}
	}

	protected void refreshAccountPanel()
	{
		connection.qnextApp.getAccountPanel().refreshAccountLater();
	}

	protected void setAccountState(int state)
	{
		// finalState must be final so the anonymous BackgroundTask below can capture it; the
		// clamped value is what every later step uses.
		final int finalState = Account.clampStatus(state);

		new BackgroundTask("Set Account State", true)
		{
			public void performTask()
			{
				Account account = connection.getAccountManager().getCurrentEntry();
				account.setStatus(finalState);
				String message = account.getStatusMessage();
				// status falls back to the string table's online text when the message is empty,
				// and only the subscriber list receives that fallback; the client event and the
				// peer messages get the raw, possibly empty, message.
				String status = message;
				if (status.length() == 0)
					status = connection.skin.findStringTableEntry("account.status.online");
				refreshAccountPanel();
				if (account.isLinked())
				{
					connection.getSubscriberList().setGlobalState(finalState, status);
				}
				ClientEventStateChange clientEventState = new ClientEventStateChange(finalState, message);
				ClientEvent event = new ClientEvent(connection.getActiveUid(), 0, ClientEvent.CLIENT_EVENT_STATE_CHANGE, clientEventState);
				connection.getEventPump().enqueue(event);
				connection.notifyConfigChanged();

				// Only peers that are online, have a direct connection and have a non-null active
				// thread are sent the new state; all others are skipped.
				ArrayList children = connection.getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(true, true, false, false, false, false, false);
				for (int count = 0; count < children.size(); count++)
				{
					PeerNode peernode = (PeerNode) children.get(count);
					if (peernode.isOnline())
					{
						if (peernode.hasDirectConnection())
						{
							PeerThread thread = peernode.threads.getActiveThread();
							if (thread != null)
							{
								thread.sendUserMessage(finalState, message);
							}
						}
					}
				}
			}

		}.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		// The cast relies on every source wired to this listener being an InstanceMenuItem, as all
		// the items built in buildPopupMenu are.
		InstanceMenuItem source = (InstanceMenuItem) e.getSource();
		int itemID = connection.skin.skinMenu.getMenuItemID(source);
		switch (itemID)
		{
			case ITEM_ADD_FRIEND:
				connection.qnextApp.getUserTree().openInfoDialog(null, null);
				break;
			case ITEM_CREATE_GROUP:
				connection.qnextApp.getUserTree().addGroup();
				break;
			case ITEM_PROPERTIES:
				connection.qnextApp.editAccountProperties();
				break;
			case ITEM_SETTINGS:
				connection.qnextApp.editContactSettings();
				break;
			case ITEM_PRIVACY:
				PrivacyDialog.openDialog(connection, null);
				break;
			// Any ID that is not one of the five constants, such as a status item's 0 to 5, is
			// applied as an account state.
			default:
				setAccountState(itemID);
				break;
		}

	}

}
