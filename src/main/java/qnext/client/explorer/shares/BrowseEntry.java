/*
 * Pairs one zone with the desk item that shows it, labelled with the client's name and UID above
 * the zone label, e.g. "Ann(42)" with "Photos" on the next line.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeEntry;

public final class BrowseEntry {

	private PeerNodeEntry zone;
	private DeskItem item;
	
	protected BrowseEntry(QnextServerCore context, PeerNodeEntry zone,
			int index, IDeskItemListener listener) {		
		this.zone = zone;				
		this.init(context, index, listener);		
	}

	private void init( QnextServerCore context, int index, IDeskItemListener listener) {
		// Any exception during creation is printed and leaves item null.
		try {
			String tooltip = context.qnextApp.getUserTree().getNodeText( zone );			
			item = new DeskItem( index, zone.getIcon(), zone.getClient().getName() + "(" + zone.getClient().getUID() + ")\n" + zone.getLabel(), 
					listener, tooltip);		
			
		}
		catch ( Exception ie) {			
			ie.printStackTrace();
		}
	}
	
	
	public PeerNodeEntry getZone() {
		return zone;
	}
	
	protected DeskItem getItem() {
		return item;
	}	
}
