package qnext.client.izones;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;

/**
 * The izone manager supports Izone menus
 * within your client.  Simply call the addZoneItems method to populate a menu
 * or call showGameMenu to display a primitive popup for gaming
 * 
 */
public final class IzoneManager implements ActionListener {
	
	/** The type code for a zone Menu */
	public static final int MENU_TYPE_ZONE      = 1;
	
	/**
	 * Client property key for the component a popup is anchored to. When it is absent,
	 * actionPerformed falls back to the main frame.
	 */
	private static final String PROPERTY_COMPONENT_KEY = "PROPERTY_COMPONENT";
	
	/* A reference to the QnextServerCore */
	private QnextServerCore server;
	
	/**
	 * Keys for per-item properties that actionPerformed reads back.
	 */
	private static final String uidKey = "uid";
	private static final String serviceKey = "service";
	
	public IzoneManager(QnextServerCore server) {
		this.server = server; 	
	}
	
	
	/* Create a menu item for the Zone menu */
	private InstanceMenuItem createMenuItem(JComponent parent, JComponent pc, ActionListener listener, String menuID, int type) {
		// The "???" label is replaced by setText with the service name in populateZoneMenu.
		InstanceMenuItem item = server.skin.skinMenu.constructMenuItem(menuID, "???", listener, parent, type);
		if (pc != null) {
			item.putClientProperty(PROPERTY_COMPONENT_KEY,pc);
		}
		return item;
	}

	/* Get all services and filter the services of the given category */
    private void populateZoneMenu(JComponent parent, JComponent pc, ActionListener listener, int type, int clientUID, String category) {
		Object[] services = server.getServices().toArray();
		ArrayList gameList = new ArrayList();
		for(int i=0;i<services.length;i++) {
			PeerService service = (PeerService)services[i];
			// Lists only instanced services whose category exactly equals the requested one.
			// Services with no configuration are skipped.
			PeerConfiguration conf = (PeerConfiguration)server.getConfigurations().findByIdentification(service.getConfigurationIdentification());
			if (conf != null && conf.isInstancedService()) {
				String instancedCategory = conf.getInstancedCategory();
				// A null instanced category simply does not match, but a null category argument
				// throws.
				if (category.equals(instancedCategory)) {
					gameList.add(service);
				}
			}
		}

		// Sort the services
		services = gameList.toArray();
		// Uses natural ordering, so with two or more entries PeerService must be Comparable or
		// this throws ClassCastException.
		Arrays.sort(services);
		
		for(int i=0;i<services.length;i++) {
			PeerService service = (PeerService)services[i];
			// The item is never added to parent here; parent is only passed to constructMenuItem.
			InstanceMenuItem item = this.createMenuItem(parent,pc, listener, "Menu.Instance.Zone.Item", type);
			item.setIcon(service.getContactIcon());
			// Stored boxed; actionPerformed unboxes it.
			item.putClientProperty(uidKey, clientUID);
			item.putClientProperty(serviceKey, service);
			item.setText(service.getName());
		}		
	}
	
	public void addZoneItems(JComponent parent, int clientUID, String category) {
		this.populateZoneMenu(parent,null,this,MENU_TYPE_ZONE,clientUID, category);
	}
	
	public void addGameItems(JComponent parent, int clientUID) {
		// Same as addZoneItems with the category "Games".
		this.populateZoneMenu(parent, null, this, MENU_TYPE_ZONE, clientUID, "Games");
	}
	
	public void showGameMenu(JComponent parent, int clientUID) {
		SkinPopupMenu menu = new SkinPopupMenu();
		server.skin.skinMenu.initializePopup(menu);
		// Passing parent as the anchor lets actionPerformed find the popup's window instead of the
		// main frame.
		this.populateZoneMenu(menu, parent, this, MENU_TYPE_ZONE, clientUID, "Games");
		new MenuHost(parent, menu);
		// Opens one pixel above the parent's bottom edge, e.g. a height of 20 gives y 19.
		menu.show(parent, 0, parent.getHeight()-1);
	}
	
	
	/*
	 * Handle menu item selection.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		JFrame frame;
		
		// Get the menu item object from the event
		InstanceMenuItem item = (InstanceMenuItem)ae.getSource();

		// Unboxing throws if the uid property is missing; populateZoneMenu always sets it.
		int uid = (Integer)item.getClientProperty(uidKey);
		PeerService service = (PeerService)item.getClientProperty(serviceKey);
		JComponent pc = (JComponent)item.getClientProperty(PROPERTY_COMPONENT_KEY);
		
		if (pc == null) {
			frame = server.getFrame();
		} else {
			frame = SkinWindow.getSkinFrame(pc).getFrame();
		}

		// offer a game from this service
		GamePackage gp = new GamePackage(
				service.getWizardIcon(),
				service.getName(), 
				service.getIdentification(), 
				server.getActiveUid(),
				uid);
		// The launcher registers and sends its offer inside its constructor, even when the dialog
		// is not shown below.
		GameLauncher dlg = new GameLauncher(server, frame, gp);
		// No dialog is shown when the target is the active local user.
		if (uid != server.getActiveUid()) {
			dlg.show();
		}

	}

}
