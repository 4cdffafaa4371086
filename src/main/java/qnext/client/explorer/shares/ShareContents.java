package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.client.user.ZoneManager;
import qnext.services.support.ServiceFormatter;

/**
 * Shows the editable content share of a zone. On close, it builds a new zone from that content and
 * publishes it to the account and its peers.
 */
public class ShareContents implements AncestorListener {
	private QnextServerCore context;
	private Zone contentZone;
	private JComponent container;
	private PeerConfiguration contentShare;

	private ShareEdit edit;
	private ShareComponent owner;

	private boolean closed= false;
	private Zone createdZone;
	private boolean cancelled= false;

	protected ShareContents(QnextServerCore context, ShareEdit edit, ShareComponent owner, Zone contentZone, JComponent container) {
		this.context= context;
		this.edit= edit;
		this.owner= owner;
		this.contentZone= contentZone;
		this.container= container;
		this.buildUi();
		// Registered after buildUi, so removing the container triggers a commit only for a fully
		// built panel.
		this.container.addAncestorListener(this);
	}	
	
	/**
	 * Override AncestorListener ancestorAdded method.
	 * 
	 * @param e AncestorListener event.
	 */
	public void ancestorAdded(AncestorEvent e) {
	}

	/**
	 * Override AncestorListener ancestorMoved method.
	 * 
	 * @param e AncestorListener event.
	 */
	public void ancestorMoved(AncestorEvent e) {
	}

	/**
	 * Override AncestorListener ancestorRemoved method.
	 * 
	 * @param e AncestorListener event.
	 */
	public void ancestorRemoved(AncestorEvent e) {
		// Leaving the component tree before closeShare commits any pending edits.
		if (!closed) {
			this.edit.commitEdits(true);
		}
	}
		
	/**
	 * Only sets a flag, which takes effect at the next finishShare.
	 */
	protected void cancel() {
		this.cancelled= true;
	}
	
	/**
	 * Runs at most once, guarded by closed. When cancelled, nothing is shared, the share closes
	 * with false, and no config change is signalled.
	 */
	private void finishShare(ShareInvites invites, ShareOptions options) {
		if (!this.closed) {
			this.closed= true;
			boolean create= !this.cancelled;
			if (!this.cancelled) {
				// Set the share enabled state while sharing.
				this.edit.setShareEnabled(true);
				// Share the content.
				this.shareContent(invites, options);
				// Re-set the share enabled state.
				this.edit.setShareEnabled(false);
			}
			this.container.removeAll();
			// Close the contents.
			this.contentShare.closeContentShare(create);
			// Cleared after closing, so no later call can reach the closed share.
			this.contentShare= null;
			
			if (create) {
				// Mark the configuration as set.
				this.context.notifyConfigChanged();
			}				
		}
	}
	
	protected Zone getCreatedZone() {
		return (this.createdZone);
	}
	
	protected void closeShare() {
		ShareInvites invites= this.owner.getInvites();
		ShareOptions options= this.owner.getOptions();
		
		this.finishShare(invites, options);
	}
	
	private String orEmpty(String value) {
		return (value != null ? value : "");
	}
	
	private void configureZoneService(Zone zone, PeerService peerService, String[] data) {
		ServiceInstance serviceInstance= new ServiceInstance(this.context, zone);
		serviceInstance.setName(ServiceFormatter.formatName(peerService));
		serviceInstance.setClientName(ServiceFormatter.formatClientName(peerService));
		serviceInstance.setClientVersion(ServiceFormatter.formatVersion(peerService));
		serviceInstance.setLocalID(1);
		// The layout is data[0] for server data and data[1] for client data, matching buildUi.
		// Null values become "".
		serviceInstance.setData(this.orEmpty(data[1]));
		serviceInstance.setServerData(this.orEmpty(data[0]));
		// The anchor starts at a 100 by 100 box at the origin before clamping.
		Rectangle bounds= new Rectangle(0, 0, 100, 100);
		ServiceInstance.clampToBounds(bounds);
		serviceInstance.setAnchor(bounds);
		Point size= contentShare.getFixedSize();
		serviceInstance.setWidth(size.x);
		serviceInstance.setHeight(size.y);
		serviceInstance.setPeerService(this.context.createService(peerService.getIdentification()));
		zone.addService(serviceInstance);			
	}
	
	private void publishZone(Zone zone, ShareInvites invites) {
		// Add the zone to the current account.
		Account account= this.context.getAccountManager().getCurrentEntry();
		// Assumes the current account's own UID appears among its peers.
		account.getPeers().findNodeByUid(account.getUid()).zones.shareZone(zone.getUid(), false);
		
		invites.setZone(zone);
	}
	
	private void createZone(PeerService peerService, String[] data, ShareInvites invites, ShareOptions options) {
		Zone zone= new Zone(context);
		zone.setWizard(true);
		zone.setName(contentZone.getName());
		// The new zone reuses the UID and hash of the content zone.
		zone.setUid(contentZone.getUid());
		zone.setHash(contentZone.getHash());
		zone.setSourceZone(contentZone);
		zone.setWebshare(options.isWebEnabled());
		zone.setLocked(contentZone.isLocked());
		zone.setDeleted(contentZone.isDeleted());
		
		ZoneManager zoneManager = this.context.getAccountManager().getCurrentEntry().getZones();
		// The index is captured before addZone so the new zone can take the old position. It is -1
		// when no zone has that UID, and then the zone stays where addZone puts it.
		int index = zoneManager.indexOfZone(zoneManager.findById(zone.getUid()));
		
		this.context.getContactOperations().removeContactLater(contentZone, false, false, false, false);
		this.context.connectionManager.getPeerNodes().addZone(zone.getName(), zone.getUid());
		
		// Apply the edited settings to the zone.
		zone.getInfo().copyFrom(edit.getSettings());
		
		// Configure the zone service.
		this.configureZoneService(zone, peerService, data);

		// Add the zone to the account zones.
		zoneManager.addZone(zone);
		
		// Move zone to correct index.
		if (index >= 0) {
			zoneManager.moveZone(zone, index);
		}
		
		// Refresh the services of the zone.
		zone.refreshServices();
		
		// Set the created zone.
		this.createdZone= zone;

		context.peerEventHandler.postEvent(new LocalZoneEvent(zone.getUid(), LocalZoneEvent.ZONE_ADDED));		
		
		// Add the zone to account zone list.
		this.publishZone(zone, invites);
		
		// Update all peers with the generated zone.
		this.context.updateDescendantZones(this.context.getAccountManager().getCurrentEntry().getPeers().getWorldNode(), zone, true, false, true);		
	}

	private void shareContent(ShareInvites invites, ShareOptions options) {
		String[] data= contentShare.getContentShareData();
		// With no share data, no zone is created and createdZone stays null.
		if (data != null) {
			// Determine the correct zone to use.
			if (this.contentZone == null) {
				// Retrieve the selected zone.
				this.contentZone= this.edit.getSelectedZone();
				this.contentZone.setDeleted(false);
				this.contentZone.setLocked(false);
				this.edit.setZone(this.contentZone);
			}

			// Retrieve the peer service of the content share.
			PeerService peerService= contentZone.getMainService(this.context, true).getPeerService();
			
			// Create the zone for the contents.
			this.createZone(peerService, data, invites, options);
		}
	}
	
	private void buildUi() {
		try {
			// Retrieve zone data.
			String[] data= {"", ""};
			if (this.contentZone != null) {
				ServiceInstance serviceInstance= this.contentZone.getMainService(this.context, true);
				data[0]= serviceInstance.getServerData();
				data[1]= serviceInstance.getData();
			}
			
			// Retrieve the peer configuration of the selected category.
			this.contentShare= this.edit.getPeerConfiguration();

			// Configure the container.
			this.container.setLayout(new BorderLayout());
			this.container.setMinimumSize(new Dimension(1, 50));
			
			// Create header label.
			InstanceLabel headerLabel= this.context.skin.utility.createTemplateLabel("Default.Label.Component.Header");
			headerLabel.setText(context.skin.findStringTableEntry("live.zone.option.shares.edit.contents"));
			headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 0));
			
			// Add the header label.
			this.container.add(headerLabel, BorderLayout.NORTH);

			// Create the content panel.
			InstancePanel contentPanel= this.context.skin.utility.createTemplatePanel();
			contentPanel.setLayout(new BorderLayout());

			InstancePanel noSplitContentPanel= this.context.skin.utility.createTemplatePanel();
			noSplitContentPanel.setOpaque(false);
			contentPanel.add(noSplitContentPanel, BorderLayout.CENTER);
			
			// Add the content panel.
			this.container.add(contentPanel, BorderLayout.CENTER);

			// Initialize the content share.
			this.contentShare.initializeContentShare(noSplitContentPanel);
			this.contentShare.setContentShareData(data);
		} catch (Throwable t) {
			t.printStackTrace();
		}		
	}
}
