/*
 * Sends zone invitations to peers, either as an instant message through the peer node API or as an
 * email through the server layer. sendInviteList walks a uid list on a background task and passes
 * each peer found among the current account's peers to sendInvite, never resending. sendInvite
 * checks the zone's invitation record, keyed by the node's unique ID, and skips peers invited too
 * recently. It records the send time in a finally block, so a failed send or a node of no handled
 * kind still counts as invited.
 */
package qnext.client.explorer.shares;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.url.QNURL;
import qnext.client.user.Account;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerUserInvite;
import qnext.client.user.ServiceInstance;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneClientExtension;

public final class InviteTools {
	/**
	 * Cooldown of 5 * 60 * 1000 = 300000 ms, or five minutes.
	 */
	private static final int inviteCooldownMillis= 5 * 60 * 1000;
	
	/**
	 * Zone address built from the current account's uid and the zone name, then parameter-encoded;
	 * it fills %4 in messages to peer clients.
	 */
	private static String buildZoneUrl(QnextServerCore context, Zone zone) {
		return (QNURL.paramEncode(ZoneClientExtension.buildURL(context.getAccountManager().getCurrentEntry().getUid(), zone.getName())));
	}

	/**
	 * Built from the zone hash rather than its name and not encoded; it fills %5 in messages and
	 * is the key sent with email invites.
	 */
	private static String zoneKey(QnextServerCore context, Zone zone) {
		return (ZoneClientExtension.buildURL(context.getAccountManager().getCurrentEntry().getUid(), zone.getHash()));
	}
	
	/**
	 * Send zone invitations to the listed peers in the background.
	 * 
	 * @param context core context.
	 */
	public static void sendInviteList(final QnextServerCore context, final Zone zone, final String body, final int[] uidList) {
		BackgroundTask backgroundTask= new BackgroundTask("Send iZone Invites", true) {
			public void performTask() {
				// Invite each listed peer.
				for (int i= 0; i < uidList.length; ++i) {
					PeerNode peerNode = context.getAccountManager().getCurrentEntry().getPeers().findNodeByUid((uidList[i]));
					if (peerNode != null) {
						Invite invite= new Invite(peerNode, zone);
						// Passing false means a peer already invited is skipped outright, whatever
						// the elapsed time.
						sendInvite(context, invite, body, false);
					}
				}
			}				
		};
		backgroundTask.start();
	}
	
	/**
	 * Send a zone invitation to a peer.
	 * 
	 * @param context core context.
	 * @param invite invitation to send.
	 * @param body additional message body.
	 * @param checkCooldown resend to an already invited peer once the cooldown period has passed.
	 */
	public static void sendInvite(QnextServerCore context, Invite invite, String body, boolean checkCooldown) {
		// Check invitation cooldown.
		PeerUserInvite sentInvite= invite.getZone().getInvitations().findInvite(invite.getNode().getUniqueID());
		// A peer with no recorded invite always gets one; one already invited is sent again only
		// when checkCooldown is true and the cooldown has passed.
		if (sentInvite != null) {
			if (!checkCooldown) {
				return;
			}
			// For an invite sent two minutes ago, elapsed is 120000, below 300000, so nothing is
			// sent; at six minutes, 360000 passes.
			long elapsed= System.currentTimeMillis() - sentInvite.getTime();
			if (elapsed < inviteCooldownMillis) {
				return;
			}
		}

		// Send the invitation to the user.
		try {
			Account account= context.getAccountManager().getCurrentEntry();

			// Generate zone information.
			String zkey= zoneKey(context, invite.getZone());
			// Retrieve the service name.
			ServiceInstance si= invite.getZone().getMainService(context, true);
			PeerService ps= si.getPeerService();
			// When the service instance has no peer service, it is looked up by the instance's
			// name among the context's services.
			if (ps == null) {
				ps= (PeerService)context.getServices().findByIdentification(si.getName());
			}
			String serviceName= ps.getName();
			// Construct the message body.
			if (invite.getNode().isPeerClient() || invite.getNode().isExternalClient()) {
				// Generate private message invite.
				PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message");
				// Template choice: a peer client with no direct connection that is not a web
				// client gets the web message, other peer clients the normal one, external clients
				// the IM one.
				String message;
				if (invite.getNode().isPeerClient()) {
					if (!invite.getNode().hasDirectConnection() && !invite.getNode().isWebClient()) {
						message = context.skin.findStringTableEntry("invite.qcast.qnext.web.msg");
					} else {
						message = context.skin.findStringTableEntry("invite.qcast.qnext.msg");
					}
				} else {
					message = context.skin.findStringTableEntry("invite.qcast.im.msg");
				}
				// %3, %5 and %7 are filled for every message kind; %1, %2, %4 and %6 depend on the
				// node kind below.
				message = Toolbox.replaceAll(message, "%3", serviceName);
				message = Toolbox.replaceAll(message, "%5", zkey);
				message = Toolbox.replaceAll(message, "%7", invite.getZone().getName());

				String username = "";
				if (invite.getNode().isPeerClient()) {
					username = account.getName();
					message = Toolbox.replaceAll(message, "%1", username);
					message = Toolbox.replaceAll(message, "%2", "" + account.getUid());
					message = Toolbox.replaceAll(message, "%4", buildZoneUrl(context, invite.getZone()));
				} else if (invite.getNode().isExternalClient()) {
					// External nodes are cast to SubscriberNode, and the name used is the
					// subscriber client's display name, not the account's.
					username = ((SubscriberNode) invite.getNode()).getSubscriber().getClient().getDisplayName();
					message = Toolbox.replaceAll(message, "%1", username);
					message = Toolbox.replaceAll(message, "%6", "" + account.getUid());
				}
				// body must not be null; an empty body adds no appended text.
				if (body.length() > 0) {
					String appendMessage= context.skin.findStringTableEntry("invite.qcast.append.msg");
					appendMessage= Toolbox.replaceAll(appendMessage, "%1", username);
					appendMessage= Toolbox.replaceAll(appendMessage, "%6", body);
					message += appendMessage;
				}
				api.perform(new Object[] { "sendMessage", invite.getNode().getUID(), message, true, 0L, false, 0 });
			} else if (invite.getNode().isEmailClient()) {
				// Generate email invite.
				String zname = invite.getZone().getName();
				// Email nodes are cast to EmailPeerNode, whose unique tag goes to the server along
				// with the account's uid, session and private IDs.
				context.serverLayer.sendZoneInvite(account.getUid(), account.getSessionId(), account.getPrivateId(),invite.getNode().getName(), ((EmailPeerNode) invite.getNode()).getUniqueTag(),
						body, zkey, zname, serviceName);
			}
		} finally {
			// Runs even when sending throws, so a failed attempt still starts the cooldown.
			invite.getZone().getInvitations().addInvite(invite.getNode().getUniqueID(), System.currentTimeMillis());
		}

	}
}
