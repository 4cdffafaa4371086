/*
 * Wraps a peer service and its configuration as a desk item named after the service. Its tooltip
 * comes from the skin string table, with "%1" replaced by the service name.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.utility.Toolbox;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;

public final class GameEntry implements Comparable {
	
	private PeerService service;
	private PeerConfiguration configuration;
	private DeskItem item;
	
	protected GameEntry(QnextServerCore context, PeerService service, PeerConfiguration config, int index, IDeskItemListener listener) {		
		this.service = service;
		this.configuration = config;
		this.init(context, index, listener);		
	}

	public String toString() {
		return service.getName();
	}

	/**
	 * Compares names only when the argument is a PeerService; any other argument, including
	 * another GameEntry, gives 0.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof PeerService) {
			return this.toString().compareTo(obj.toString());
		} else {
			return 0;
		}
	}
	
	private void init(QnextServerCore context, int index, IDeskItemListener listener) {
		// Any exception here, such as a failed ImageIcon cast of the wizard icon, is printed and
		// leaves item null.
		try {
			String tooltip = context.skin.findStringTableEntry("live.zone.chain.home.game.service.tooltip");
			tooltip = Toolbox.replaceAll(tooltip, "%1", service.getName());               
            item = new DeskItem( index, (ImageIcon) service.getWizardIcon(), 
            					service.getName(), listener, tooltip);		
			
		}
		catch ( Exception ie) {			
			ie.printStackTrace();
		}
	}
	
	
	protected PeerService getService() {
		return service;
	}
	
	protected PeerConfiguration getConfiguration() {
		return configuration;
	}
	
	protected DeskItem getItem() {
		return item;
	}	
}
