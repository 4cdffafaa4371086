package qnext.client.helpdesk;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPHelpDesk;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;

/**
 * This class is responsible for creating and displaying
 * the helpdesk popup menu for a peer. It controls the
 * logic for requesting HelpDesk service, disconnecting
 * HelpDesk support, and showing the HelpDesk properties.
 */
public final class HelpDeskMenuController implements ActionListener {

    // menu item properties
    private static final String COMPONENT_KEY = "PROPERTY_COMPONENT";
    private static final String UID_KEY = "PROPERTY_UID";

    // menu linkage
    public static final int ACTION_REQUEST = 101;
    public static final int ACTION_PROPERTIES = 102;
    public static final int ACTION_DISCONNECT = 103;

    // reference data
    private QnextServerCore context;
	
	/**
	 * Gains access to server object to obtain parameters and end point references
	 * needed to construct and display the help desk menu.
	 */
	public HelpDeskMenuController(QnextServerCore context) {
		this.context = context;
	}

	/**
	 * Creates a menu item for the given menu configured for the given uid to have the specified label.
	 */
	private InstanceMenuItem createMenuItem(SkinPopupMenu menu, JComponent component, int uid, String label, int action) {
		InstanceMenuItem item;

		item = context.skin.skinMenu.constructMenuItem(label, "???", this, menu, action);
		
		if (component != null) {
		    item.putClientProperty(COMPONENT_KEY, component);
		}
		item.putClientProperty(UID_KEY, uid);
		
		return item;
	}
	/**
	 * Generates a popup menu for the given target uid to
	 * select either the request or disconnect operation,
	 * or the properties operation.
	 */
	private SkinPopupMenu buildPopupMenu(JComponent component, int uid) {
		SkinPopupMenu menu;
		InstanceMenuItem item;
		HelpDeskStatus status;
		PeerNode node;
		String label;
		boolean disconnect;
		
		node = context.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
		if (node == null) return null;
		
		if ((context.getHelpDesk() == null) || (context.getHelpDeskViewer() == null)) return null;
		
		menu = new SkinPopupMenu();
		context.skin.skinMenu.initializePopup(menu);
		
		status = context.getHelpDeskTracker().getSession(uid);
		
		String account = context.getHelpDeskTracker().nameFor(uid);
		disconnect = context.getHelpDesk().accountExists(account);
		
		label = context.skin.findStringTableEntry(("helpdeskmenu.HelpDesk." + ((disconnect) ? ("Disconnect") : ("Request"))));
		label = Toolbox.replaceAll(label, "%1", node.getName());
		
		if (disconnect) {
		    item = createMenuItem(menu, component, uid, "Menu.HelpDesk.Disconnect", ACTION_DISCONNECT);
		}
		else {
		    item = createMenuItem(menu, component, uid, "Menu.HelpDesk.Request", ACTION_REQUEST);
		    item.setEnabled((context.getHelpDesk().isHelpDeskEnabled() && (status == null)));
		}
		item.setText(label);
		menu.add(item);
	        
		item = createMenuItem(menu, component, uid, "Menu.HelpDesk.Properties", ACTION_PROPERTIES);
        item.setEnabled(NativeLink.isMyPCSupported());
        menu.add(item);
        
        return menu;
	}
	/**
	 * Generates the help desk menu for the given target uid.
	 * The menu is then displayed below the given component.
	 */
	private void showMenu(JComponent component, int uid) {
		SkinPopupMenu menu;
		
		try {
			menu = buildPopupMenu(component, uid);
			if ((menu != null) && (component.isVisible())) {
				new MenuHost(component, menu);
				menu.show(component, 0, component.getHeight());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Shows the help desk menu for the given target uid from the specified component.
     */
	public void showPopup(JComponent component, int uid) {
		showMenu(component, uid);
	}
	
    /**
     * Handles response for selecting a menu action.
     */
	public void actionPerformed(ActionEvent event) {
		InstanceMenuItem item;
		JComponent component;
		int uid;
		
		item = (InstanceMenuItem) event.getSource();
		component = (JComponent) item.getClientProperty(COMPONENT_KEY);
		uid = (Integer) item.getClientProperty(UID_KEY);
		handleAction(context.skin.skinMenu.getMenuItemID((InstanceMenuItem) event.getSource()), component, uid);
	}
	
	/**
	 * Displays a warning dialog before requesting help desk.
	 * Returns the user's choice when accepted, or null when
	 * the dialog was canceled.
	 */
	private Boolean confirmHostWarning(JFrame frame, int uid) {
	    HelpDeskWarningDialog dialog;
	    
	    DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Host - Display help desk host warning: " + DebugStrings.describeUid(uid));
	    dialog = new HelpDeskWarningDialog(context, frame);
	    if (dialog.waitForConfirmation()) {
	        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Host - Display help desk host warning accepted: " + DebugStrings.describeUid(uid));
	        return dialog.isControlSelected();
	    }

        DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO, "Host - Display help desk host warning canceled: " + DebugStrings.describeUid(uid));
        return null;
	}
	
    /**
     * Processes the various helpdesk requests for operation on target uid based
     * on its current state.
     */
	public void handleAction(int action, JComponent component, int uid) {
		HelpDeskPackage hdp;
		HelpDeskHost host;
		HTTPHelpDesk helpDesk;
		JFrame frame;
		
		frame = ((component == null) ? (context.getFrame()) : (SkinWindow.getSkinFrame(component).getFrame()));
		switch(action) {
		case ACTION_REQUEST:
		    Boolean accepted = confirmHostWarning(frame, uid);
            if (accepted != null) {
    	        hdp = new HelpDeskPackage(HelpDeskPackage.OP_OFFER, context.getActiveUid(), uid);
                host = new HelpDeskHost(context, frame, hdp, accepted);
                if (uid != context.getActiveUid()) {
                    host.show();
                }
            }
			break;
		case ACTION_PROPERTIES:
			helpDesk = context.getHelpDesk();
			if (helpDesk instanceof HTTPApplication) {
			    ((HTTPApplication) helpDesk).showProperties();
			}
			break;
		case ACTION_DISCONNECT:
            String account = context.getHelpDeskTracker().nameFor(uid);
            context.getHelpDesk().disconnectAccount(account);
            break;
		}
	}

}
