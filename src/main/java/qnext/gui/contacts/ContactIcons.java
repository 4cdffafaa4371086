/*
 * Supplies the icons the contact list shows for presence states, contact protocols, email accounts
 * and special node kinds, all looked up by key through Skin. loadImages must run before the
 * getters are used, because every field starts null and is filled only there, once per instance.
 * The state lookups index the state arrays directly by the peer's state number. Badge icons are
 * built on demand by drawing the connected overlay onto a state icon, then cached per state.
 * getLargeIcon and getSmallIcon pick an icon from the runtime type and flags of a tree user
 * object.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import qnext.client.user.AccountSource;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.peernode.ClientSubscriber;

public class ContactIcons {

	private ImageIcon offlineIcon = null;
	private ImageIcon banIcon = null;
	private ImageIcon copyToIcon = null;
	private ImageIcon moveToIcon = null;
	private ImageIcon onlineHiliteIcon = null;
	private ImageIcon externalNodeIcon = null;

	// presence states
	private ImageIcon stateIcons[] = new ImageIcon[6]; // 0=Online, 1=Away,
														// 2=N/A, 3=DND, 4=Busy,
														// 5=BRB

	// cache for composite badge icons
	private ImageIcon stateIconCache[] = new ImageIcon[6];

	// email icon
	private ImageIcon emailIcon = null;

	private ImageIcon connectedIcon = null;

	// protocol icons
	private ImageIcon qnextProtocolIcon = null;
	private ImageIcon emailProtocolIcon = null;
	private ImageIcon banProtocolIcon = null;
	private ImageIcon addPeerQnextIcon = null;
	private ImageIcon addPeerEmailIcon = null;
	private ImageIcon addPeerBanIcon = null;

	private ImageIcon gmailIcon;
	private ImageIcon yahooIcon;
	private ImageIcon aolIcon;
	private ImageIcon msnIcon;
	private ImageIcon dotMacIcon;

	/**
	 * Set before the images are loaded, so only the first call to loadImages does any lookups and
	 * later calls return at once.
	 */
	private boolean loaded = false;

	public void loadImages() {
		if (!loaded) {
			loaded = true;

			qnextProtocolIcon = Skin.findImage("Protocol.Account.Qnext");
			emailProtocolIcon = Skin.findImage("Protocol.Account.Email");
			banProtocolIcon = Skin.findImage("Protocol.Account.Ban");
			addPeerQnextIcon = Skin.findImage("Image.Add.Peer.Qnext");
			addPeerEmailIcon = Skin.findImage("Image.Add.Peer.Email");
			addPeerBanIcon = Skin.findImage("Image.Add.Peer.Ban");
			offlineIcon = Skin.findImage("Protocol.State.Offline");
			banIcon = Skin.findImage("Protocol.State.Ban");
			externalNodeIcon = Skin.findImage("Image.Friends.Node.External");
			onlineHiliteIcon = Skin.findImage("Protocol.State.Online.Hilite");
			copyToIcon = Skin.findImage("Protocol.State.CopyTo");
			moveToIcon = Skin.findImage("Protocol.State.MoveTo");
			emailIcon = Skin.findImage("Protocol.State.Email");
			connectedIcon = Skin.findImage("Protocol.State.Connected");

			stateIcons[0] = Skin.findImage("Protocol.State.Online");
			stateIcons[1] = Skin.findImage("Protocol.State.Away");
			stateIcons[2] = Skin.findImage("Protocol.State.NA");
			stateIcons[3] = Skin.findImage("Protocol.State.DND");
			stateIcons[4] = Skin.findImage("Protocol.State.Busy");
			stateIcons[5] = Skin.findImage("Protocol.State.BRB");

			gmailIcon = Skin.findImage("Email.Account.Gmail");
			yahooIcon = Skin.findImage("Email.Account.Yahoo");
			aolIcon = Skin.findImage("Email.Account.AOL");
			msnIcon = Skin.findImage("Email.Account.MSN");
			dotMacIcon = Skin.findImage("Email.Account.DotMac");
		}
	}

	public ImageIcon getOfflineIcon() {
		return offlineIcon;
	}

	public ImageIcon getBanIcon() {
		return banIcon;
	}

	public ImageIcon getExternalNodeIcon() {
		return externalNodeIcon;
	}

	public ImageIcon getOnlineHiliteIcon() {
		return onlineHiliteIcon;
	}

	public ImageIcon getCopyToIcon() {
		return copyToIcon;
	}

	public ImageIcon getMoveToIcon() {
		return moveToIcon;
	}

	/**
	 * Offline peers always get offlineIcon whatever their stored state; otherwise the state number
	 * picks the slot.
	 */
	public ImageIcon getStateIcon(PeerNodeClient peer) {
		if (!peer.isOnline())
			return offlineIcon;

		return stateIcons[peer.getState()];
	}

	public ImageIcon getEmailIcon(qnext.client.user.EmailPeerNode node) {
		return emailIcon;
	}

	/**
	 * Unlike the other icons, these are looked up on every call rather than held in fields. An
	 * unrecognised type, such as a plain mail account, falls through to the Standard image.
	 */
	public ImageIcon getEmailAccountIcon(int type) {
		if (type == AccountSource.GMAIL)
			return Skin.findImage("Image.Add.Peer.Email.Gmail");
		else if (type == AccountSource.MSN)
			return Skin.findImage("Image.Add.Peer.Email.MSN");
		else if (type == AccountSource.AOL)
			return Skin.findImage("Image.Add.Peer.Email.AOL");
		else if (type == AccountSource.YAHOO)
			return Skin.findImage("Image.Add.Peer.Email.Yahoo");
		else if (type == AccountSource.DOTMAC)
			return Skin.findImage("Image.Add.Peer.Email.DotMac");

		return Skin.findImage("Image.Add.Peer.Email.Standard");
	}

	public ImageIcon getStateBadgeIcon(PeerNodeClient peer) {
		if (!peer.isOnline())
			return offlineIcon;

		// No range check is made on the state, so an out-of-range value throws here before the
		// cache is touched.
		int state = peer.getState();
		ImageIcon icon = stateIconCache[state];
		if (icon == null) {
			// create composite state icon
			ImageIcon st = stateIcons[state];
			// Returning null without caching means a later call tries to build the composite
			// again.
			if (st == null || connectedIcon == null)
				return null;
			// The canvas takes the state icon's size, so any part of the connected overlay beyond
			// it is clipped. Both images are drawn at 0,0 with the overlay second, so it lies on
			// top.
			BufferedImage img = new BufferedImage(st.getIconWidth(), st
					.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g = img.getGraphics();
			g.drawImage(st.getImage(), 0, 0, null);
			g.drawImage(connectedIcon.getImage(), 0, 0, null);
			g.dispose();
			icon = new ImageIcon(img);
			stateIconCache[state] = icon;
		}
		return icon;
	}

	/**
	 * Tests run in order and the first match wins, so EmailPeerNode and PeerEntry are caught
	 * before the container test. An external-protocol container must be an ExternalNode, and an
	 * email container must be an AccountSource, or the casts throw. Anything unmatched returns
	 * null.
	 */
	public ImageIcon getLargeIcon(Object userobject) {

		if (userobject instanceof qnext.client.user.EmailPeerNode)
			return addPeerEmailIcon;
		else if (userobject instanceof qnext.client.user.PeerEntry)
			return addPeerBanIcon;
		else if (userobject instanceof PeerNode
				&& ((PeerNode) userobject).isContainer()) {

			if (((PeerNode) userobject).isExternalProtocol()) {
				qnext.client.user.ExternalNode ext = (qnext.client.user.ExternalNode) userobject;
				if (ext.getSubscriber() instanceof ClientSubscriber)
					return ((ClientSubscriber) ext.getSubscriber())
							.getProtocolLargeIcon();
				else
					return addPeerQnextIcon;
			} else {
				if (((PeerNode) userobject).isEmailContainer()) {
					return getEmailAccountIcon(((qnext.client.user.AccountSource) userobject)
							.getProtocol());
				}
				return addPeerQnextIcon;
			}
		}

		else if (userobject instanceof PeerNodeClient)
			return addPeerQnextIcon;
		else if (userobject instanceof qnext.client.user.SubscriberNode)
			return ((qnext.client.user.SubscriberNode) userobject)
					.getSubscriber().getClient().getProtocolLargeIcon();
		else
			return null;
	}

	public ImageIcon getSmallIcon(Object userobject) {

		if (userobject instanceof qnext.client.user.EmailPeerNode)
			return emailProtocolIcon;
		else if (userobject instanceof qnext.client.user.PeerEntry)
			return banProtocolIcon;
		else if (userobject instanceof PeerNode
				&& ((PeerNode) userobject).isContainer()) {

			if (((PeerNode) userobject).isExternalProtocol()) {
				qnext.client.user.ExternalNode ext = (qnext.client.user.ExternalNode) userobject;
				if (ext.getSubscriber() instanceof ClientSubscriber)
					return ((ClientSubscriber) ext.getSubscriber()).getProtocolIcon();
				else
					return qnextProtocolIcon;
			} else {
				// The switch has no default, so an email container with an unknown protocol drops
				// out to the Qnext icon, whereas getLargeIcon gives it the Standard email image.
				if (((PeerNode) userobject).isEmailContainer()) {
					switch (((qnext.client.user.AccountSource) userobject)
							.getProtocol()) {
					case AccountSource.GMAIL:
						return gmailIcon;
					case AccountSource.MSN:
						return msnIcon;
					case AccountSource.AOL:
						return aolIcon;
					case AccountSource.YAHOO:
						return yahooIcon;
					case AccountSource.DOTMAC:
						return dotMacIcon;
					}
				}
				return qnextProtocolIcon;
			}
		}

		else if (userobject instanceof PeerNodeClient)
			return qnextProtocolIcon;
		else if (userobject instanceof qnext.client.user.SubscriberNode)
			return ((qnext.client.user.SubscriberNode) userobject)
					.getSubscriber().getClient().getProtocolIcon();
		else
			return null;
	}

	/**
	 * The badge form is used only when the peer has an active thread and contactNicknames is true;
	 * in either other case the plain state icon is returned. Node types not listed give null.
	 */
	public ImageIcon getNodeIcon(PeerNode peer, boolean contactNicknames) {
		// get peer's state icon
		if (peer == null)
			return null;
		if (peer instanceof qnext.client.user.EmailPeerNode)
			return getEmailIcon((qnext.client.user.EmailPeerNode) peer);
		else if (peer instanceof PeerNodeClient) {
			if (peer.threads.getActiveThread() != null && contactNicknames)
				return getStateBadgeIcon((PeerNodeClient) peer);
			else
				return getStateIcon((PeerNodeClient) peer);
		} else if (peer instanceof qnext.client.user.SubscriberNode) {
			// retrieve subscriber node's icon
			return ((qnext.client.user.SubscriberNode) peer).getStateIcon();
		}
		return null;
	}

}
