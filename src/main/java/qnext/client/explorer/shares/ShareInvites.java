/*
 * Builds the contacts panel of the share editor: a header label and a scrolling list in the given
 * container, filled by an AudienceAdapter. With no zone, a fresh zone is created for the service
 * so the adapter has an audience to show, and getZone returns that zone rather than the one passed
 * in. Refresh and setZone are passed straight to the adapter.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import qnext.client.implement.PeerService;
import qnext.client.izones.ZoneFactory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;

public class ShareInvites {

	private QnextServerCore client;
	private Zone zone;
	private String serviceId;
	private JComponent container;
	private ShareEdit editor;
	private AudienceAdapter audience;
	private Zone audienceZone;

	protected ShareInvites(QnextServerCore client, ShareEdit editor, Zone zone, String serviceId,
			JComponent container) {

		this.client = client;
		this.editor = editor;
		this.zone = zone;
		this.serviceId = serviceId;
		this.container = container;
		buildLayout();
	}

	/**
	 * Only syncs the adapter; the zone and audienceZone fields keep their values, so getZone still
	 * returns the zone chosen in buildLayout.
	 */
	protected void setZone(Zone zone) {

		audience.syncAudience(zone);
	}

	protected Zone getZone() {
		return audienceZone;
	}

	protected void refresh() {
		audience.refreshList();
	}

	private void buildLayout() {

		this.container.setLayout(new BorderLayout());
		// A width of 1 and height of 50 lets the panel shrink horizontally while keeping some room
		// for the list.
		this.container.setMinimumSize(new Dimension(1, 50));

		InstanceLabel label = client.skin.utility.createTemplateLabel("Default.Label.Component.Header");
		label.setText(client.skin.findStringTableEntry("live.zone.option.shares.edit.contacts"));
		label.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 0));
		container.add(label, BorderLayout.NORTH);

		InstanceScrollPane scroll = (InstanceScrollPane) client.skin.utility.createTemplateList(true);
		InstanceList list = (InstanceList) scroll.getViewport().getView();
		this.container.add(scroll.getBaseComponent(), BorderLayout.CENTER);

		this.audienceZone = this.zone;

		if (this.audienceZone == null) { // No zone yet: build one for the service
			PeerService peerService = (PeerService) client.getServices().findByIdentification(this.serviceId);
			// The zone is built from the service's identification and name; the hash is refreshed
			// before the adapter reads it.
			this.audienceZone = new ZoneFactory(client).createZone(peerService.getIdentification(),
					peerService.getName());
			this.audienceZone.refreshHash();
		}

		this.audience = new AudienceAdapter(client, editor, audienceZone, list);
		this.audience.refreshListAt(null); // Display current audience
	}
}
