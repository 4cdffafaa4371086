/*
 * Runs the explorer's edit screen for one share zone: either an existing zone or a new share for
 * the named service when the zone is null. The constructor copies the zone's advertisement into a
 * working settings object, registers the Home/Shares/Edit path and calls setChainID. setChainID
 * builds the sidebar options and the ShareComponent, and subscribes to window and peer events when
 * the desk accepts the view. Save, Cancel, window hide, collection removal and change or removal
 * of the edited zone all go through commitEdits, which closes the component's contents and hands
 * the resulting zone to Shares.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionDeclaration;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.events.FriendEvent;
import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Advertisement;
import qnext.services.api.LiveExtensionAPI;

public class ShareEdit implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener,
		CollectionListener, PeerEventListener, SkinFrameListener {

	/**
	 * Single chain and path ID of the edit screen, used as the key in paths, as the chain group
	 * and as the option selected when the screen opens.
	 */
	public static final int GROUP_EDIT = 3;

	/**
	 * Option IDs that the sidebar reports back through optionSelected, which dispatches on them.
	 */
	public static final int OPTION_ADVANCED = 4;
	public static final int OPTION_SAVE = 5;
	public static final int OPTION_CANCEL = 6;

	private Explorer explorer;
	private LiveExtensionAPI liveApi;
	private QnextServerCore client;
	private ChainString chainString;
	/**
	 * Maps chain IDs to path segments; only GROUP_EDIT is ever stored, so any other ID looks up
	 * null.
	 */
	private Hashtable<Integer, String[]> paths = new Hashtable<Integer, String[]>();
	private Zone zone; // May be null
	private String serviceName;
	private Shares shares;
	private ShareComponent component;
	/**
	 * Working copy of the zone's advertisement, filled from the zone info for existing zones and
	 * edited in place by the ShareProperties dialog.
	 */
	private Advertisement settings = new Advertisement();
	/**
	 * Becomes true only after the explorer accepts the desk view; commitEdits and refreshInvites
	 * do nothing with the component until then.
	 */
	private boolean active = false;
	/**
	 * Created lazily by getPeerConfiguration and reused for the lifetime of this editor.
	 */
	private PeerConfiguration configuration;

	public ShareEdit(QnextServerCore client, LiveExtensionAPI liveApi, Explorer explorer, Shares shares, Zone zone,
			String serviceName) {

		this.liveApi = liveApi;
		this.explorer = explorer;
		this.client = client;
		this.shares = shares;
		this.zone = zone;
		this.serviceName = serviceName;
		// Registers this editor with Shares first; for an existing zone that zone also becomes the
		// pending zone before any edits.
		shares.setEditor(this);

		if (zone != null) { // This is an existing zone.
			this.settings.copyFrom(zone.getInfo());
			this.shares.setPendingZone(zone);
		}

		// The chain label uses getZoneName, so it must come after the zone field is set above.
		this.chainString = new ChainString(this, getZoneName(), "", GROUP_EDIT);
		registerPath();
		// Opens the edit screen immediately; registerPath has to run first because setChainID
		// reads the path from paths.
		setChainID(ShareEdit.GROUP_EDIT);
	}

	public boolean windowShow() {
		return true;
	}

	/**
	 * Hiding the window keeps a zone produced by the component as pending (no reset) and never
	 * blocks the hide.
	 */
	public boolean windowHide() {

		commitEdits(false);
		return true;
	}

	public void windowShown() {
	}

	public void windowHidden() {
	}

	/**
	 * Closes the component's contents and reads the zone they produce. With reset, Shares
	 * reselects the new zone or, if there is none, the original zone (null for a new share).
	 * Without reset, only a non-null new zone becomes pending, so a null result leaves the pending
	 * zone as it was.
	 */
	protected void commitEdits(boolean reset) {

		if (this.active && (this.component != null)) {
			component.closeContents();
			Zone newZone = component.getContentZone();

			if (reset) {
				shares.refreshSelection(newZone != null ? newZone : zone);
			} else if (newZone != null) {
				shares.setPendingZone(newZone);
			}
		}
	}

	protected Advertisement getSettings() {
		return this.settings;
	}

	protected void setZone(Zone zone) {
		this.zone = zone;
	}

	protected void setShareEnabled(boolean enabled) {
		this.shares.setRenaming(enabled);
	}

	/**
	 * @see qnext.client.events.PeerEventListener#updateEvent(qnext.client.events.PeerEvent)
	 */
	public void updateEvent(PeerEvent event) {

		// While Shares is renaming, local zone events are skipped; otherwise a change or removal
		// of the zone being edited, matched by UID, resets the editor. New shares (zone null)
		// never match.
		if (!shares.isRenaming() && (event instanceof LocalZoneEvent)) {
			LocalZoneEvent ze = (LocalZoneEvent) event;

			if (((ze.getReason() == LocalZoneEvent.ZONE_CHANGED) || (ze.getReason() == LocalZoneEvent.ZONE_REMOVED))
					&& (zone != null) && (ze.getUID() == zone.getUid())) {
				commitEdits(true);
			}
		} else if (event instanceof FriendEvent) {
			// Friend events other than state changes, and every protocol event, reload the invite
			// list.
			if (((FriendEvent) event).getReason() != FriendEvent.STATE_CHANGE) {
				refreshInvites();
			}
		} else if (event instanceof ProtocolEvent) {
			refreshInvites();
		}
	}

	/**
	 * Returns the invite panel's audience zone, which for a new share is a zone built for the
	 * service; the component must already exist.
	 */
	protected Zone getSelectedZone() {
		return component.getInvites().getZone();
	}

	protected void refreshInvites() {
		if (this.active) {
			component.getInvites().refresh();
		}
	}

	/**
	 * @see qnext.client.explorer.CollectionListener#collectionRemoved()
	 */
	public void collectionRemoved() {

		commitEdits(false);
		this.active = false;
		this.client.getZoneWindow().removeSkinFrameListener(this);
		this.client.peerEventHandler.removeListener(this);
	}

	private String getZoneName() {
		return zone != null ? zone.getName() : liveApi.skin.getSkin().findStringTableEntry(
				"live.zone.option.shares.edit.untitled");
	}

	protected PeerService getPeerService() {
		// A new share looks its service up by name among the client's services; an existing zone
		// uses its main service.
		return zone == null ? (PeerService) client.getServices().findByIdentification(this.serviceName) : zone.getMainService(client, true).getPeerService();
	}

	protected PeerConfiguration getPeerConfiguration() {
		if (configuration == null) {
			configuration = client.createConfiguration(this.getPeerService().getConfigurationIdentification());
		}
		return configuration;
	}

	/**
	 * Clears and refills the sidebar in display order: header text, blank, Advanced, the service's
	 * own share options, blank, Cancel, Save, blank, footer text, then build.
	 */
	private void buildOptions() {

		OptionManager options = explorer.getOptions();
		options.clear();

		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.1"));
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty")); // Add blank

		options.add(this, OPTION_ADVANCED, liveApi.skin.getSkin().findStringTableEntry(
				"live.zone.option.shares.edit.advanced"), Skin.findImage("Image.Explorer.Share.Edit.Settings"));

		// A new zone gives the configuration two empty strings; an existing zone gives its main
		// service's server data and instance data.
		String[] serverData = { "", "" }; // Zone can be null (new)

		if (zone != null) {
			ServiceInstance si = zone.getMainService(client, true);
			serverData[0] = si.getServerData();
			serverData[1] = si.getData();
		}

		OptionDeclaration[] shareOptions = this.getPeerConfiguration().getContentShareOptions(
				serverData);

		// A null or empty array adds nothing. Declarations without an icon become plain labels;
		// those with an icon become clickable entries routed to their own listener and ID.
		if (shareOptions != null && shareOptions.length > 0) {
			for (int i = 0; i < shareOptions.length; i++) {
				if (shareOptions[i].getIcon() == null) {
					options.add(shareOptions[i].getLabel());
				} else {
					options.add(shareOptions[i].getListener(), shareOptions[i].getID(), shareOptions[i].getLabel(),
							shareOptions[i].getIcon());
				}
			}
		}

		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty")); // Add blank

		options.add(this, OPTION_CANCEL, liveApi.skin.getSkin().findStringTableEntry(
				"live.zone.option.shares.edit.cancel"), Skin.findImage("Image.Explorer.Share.Edit.Cancel"));

		options.add(this, OPTION_SAVE, liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.save"),
				Skin.findImage("Image.Explorer.Share.Edit.Save"));

		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty")); // Add blank
		options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.2"));
		options.build();
	}

	private void registerPath() {

		this.paths.put(GROUP_EDIT, new String[] { "Home", "Shares", "Edit" });
		explorer.getRegistry().add(new PathItem(this, GROUP_EDIT, this.paths.get(GROUP_EDIT)));
	}

	protected void setEditable(boolean editable) {
		this.component.setOptionsEnabled(editable);
	}

	/**
	 * @see com.zalrelix.explorer.IPathListener#setChainID(int)
	 */
	public void setChainID(int chainID) {
		// Rebuilds the screen only when its path is not already active, so selecting the same path
		// again does not recreate the component or add listeners twice.
		if (!explorer.isActivePath(paths.get(chainID))) {
			buildOptions();

			this.component = new ShareComponent(client, this, this.zone, this.serviceName);

			if (explorer.setDeskCustomView(this, component.getRoot(), paths.get(chainID), false)) {
				this.client.getZoneWindow().addSkinFrameListener(this);
				this.client.peerEventHandler.addListener(this);
				this.active = true;
			}

			// Children are created even when the desk refused the view, but active then stays
			// false, so commitEdits and refreshInvites leave the component alone.
			component.createChildren();
			explorer.getOptions().select(chainID);

			switch (chainID) {
			case GROUP_EDIT:
				explorer.appendChain(new ChainString[] { this.chainString });

				// The title template's %1 is replaced with the zone name; for example a template
				// "Edit %1" with zone "Photos" gives "Edit Photos".
				String title = Toolbox.replaceAll(liveApi.skin.getSkin().findStringTableEntry(
						"live.zone.option.shares.edit"), "%1", getZoneName());

				explorer.setTitle(title);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @see com.zalrelix.explorer.sidebar.IOptionListener#optionSelected(com.zalrelix.explorer.sidebar.OptionLabel)
	 */
	public void optionSelected(OptionLabel label) {

		switch (label.getID()) {
		case OPTION_ADVANCED:
			// Opens a modal dialog that writes straight into settings on OK; nothing is committed
			// here.
			new ShareProperties(client, this.settings, getZoneName()).show();
			break;
		case OPTION_SAVE:
			// Save and Cancel both end in a reset commit; Cancel first tells the component to
			// discard its contents.
			commitEdits(true);
			break;
		case OPTION_CANCEL:
			if (this.component != null) {
				component.cancelContents();
			}
			commitEdits(true);
			break;
		default:
			break;
		}
	}

	/**
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemContext(int, java.awt.event.MouseEvent)
	 */
	public void chainItemContext(int chainID, MouseEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.chain.IChainItemListener#chainItemSelected(int, java.awt.event.MouseEvent)
	 */
	public void chainItemSelected(int chainID, MouseEvent event) {

		// A null event (selection from code) or a single click goes back to the edit path; double
		// clicks are ignored.
		if ((event == null) || ((event != null) && (event.getClickCount() == 1))) {
			this.explorer.truncateChain(GROUP_EDIT);
			this.explorer.getRegistry().set(paths.get(chainID));
		}
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivate(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemActivate(DeskItemView itemView) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemActivated(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemActivated(DeskItemView itemView, MouseEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemContext(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public void deskItemContext(DeskItemView itemView, MouseEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemDelete(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemDelete(DeskItemView itemView) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyPressed(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyPressed(DeskItemView itemView, KeyEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyReleased(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyReleased(DeskItemView itemView, KeyEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemKeyTyped(com.zalrelix.explorer.DeskItemView, java.awt.event.KeyEvent)
	 */
	public void deskItemKeyTyped(DeskItemView itemView, KeyEvent event) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRename(com.zalrelix.explorer.DeskItemView)
	 */
	public void deskItemRename(DeskItemView itemView) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemRenamed(com.zalrelix.explorer.DeskItemView, java.lang.String)
	 */
	public void deskItemRenamed(DeskItemView itemView, String oldName) {
	}

	/**
	 * @see com.zalrelix.explorer.IDeskItemListener#deskItemTooltip(com.zalrelix.explorer.DeskItemView, java.awt.event.MouseEvent)
	 */
	public String deskItemTooltip(DeskItemView itemView, MouseEvent event) {
		// No tooltip for desk items.
		return null;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
	}
}
