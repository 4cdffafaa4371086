/*
 * Pairs a zone with the desk item that shows it. Loading builds the item from the icon of the
 * zone's main service, the zone name and the user tree's text for the zone. A missing main service
 * or any exception leaves valid false and the item null, so callers should check isValid before
 * getItem.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;
import qnext.client.user.ServiceInstance;

public final class ShareEntry {

	private Zone zone;
	private boolean valid = false;
	private DeskItem item;

	protected ShareEntry(QnextServerCore client, Zone zone, int itemId, IDeskItemListener listener) {

		this.zone = zone;
		load(client, itemId, listener);
	}

	private void load(QnextServerCore client, int itemId, IDeskItemListener listener) {

		try {
			ServiceInstance instance = zone.getMainService(client, true);

			if (instance != null) {
				ImageIcon icon = (ImageIcon) instance.getPeerService().getWizardIcon();
				String zoneName = client.qnextApp.getUserTree().getNodeText(zone);
				this.item = new DeskItem(itemId, icon, zone.getName(), listener, zoneName);
				this.valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isValid() {
		return valid;
	}

	public Zone getZone() {
		return zone;
	}

	protected DeskItem getItem() {
		return item;
	}
}
