/*
 * Computes the contact and ban differences between the client's roster container and the server
 * copy held by the Redirect, and sends them as one JSON body to the modify-contacts endpoint.
 * validate does all the work. It diffs contacts and bans separately with getChanges, turns the
 * added and removed nodes into plain maps in four lists, and encodes those lists into the request
 * body. When nothing differs, the request is marked cancelled instead. Any parsed reply is
 * reported as success with a true Boolean.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonEncoder;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.QnextContainer;
import qnext.protocol.ErrorCodes;

/**
 * 
 * Synchronizes two qnext roster structures and always returns success Used to
 * synch the client core and server roster structure
 *  
 */

public class ContactSyncRequest extends JsonRequest implements RedirectTask {

	/**
	 * Name of the group that holds bans. Contact diffs skip it, matching it without regard to
	 * case, and every ban entry is sent under it.
	 */
	public static final String BAN_GROUP_NAME = "@!QNBAN!@";

	/**
	 * Entry maps collected by validate and placed under the same-named keys of the JSON body.
	 */
	List addContacts = new ArrayList();
	List removeContacts = new ArrayList();
	List addBans = new ArrayList();
	List removeBans = new ArrayList();

	QnextContainer clientContainer = null;
	Redirect redirect = null;

	public ContactSyncRequest(Redirect redirect,
			RedirectSession session, 			
			URL serverUrl, Integer uid, Integer sid, Integer pid,
			QnextContainer nextContainer) {

		super(redirect,session, serverUrl, "/json/modify_contacts");

		if (uid != null)
			this.addParam("uid", uid.toString());

		if (sid != null)
			this.addParam("sid", sid.toString());

		if (pid != null)
			this.addParam("pid", pid.toString());

		this.clientContainer = nextContainer;
		this.redirect = redirect;
	}

	/**
	 * A node whose parent is named root is a group and becomes {groupName}. Any other node is a
	 * user and becomes {groupName, userName, uid}, using its parent's name as the group. Example:
	 * user bob with UID 7 under group Work gives {groupName: Work, userName: bob, uid: 7}. Nodes
	 * that are, or sit inside, the ban group add nothing, so bans travel only through
	 * addBanEntries.
	 */
	private void addNodeEntry(List list, Node node) {

		
		if (node.getParent().getName().equals("root")) {
			// group
			HashMap m = new HashMap();
			String s = node.getName();
			if (!s.equalsIgnoreCase(BAN_GROUP_NAME)) {
				m.put("groupName", s);
				list.add(m);
			}
		} else {
			// user
			HashMap m = new HashMap();

			String s = node.getParent().getName();
			if (!s.equalsIgnoreCase(BAN_GROUP_NAME)) {
				m.put("groupName", s);
				m.put("userName", node.getName());
				m.put("uid", node.getUID());
				list.add(m);
			}

		}
	}

	private void addNodeEntries(List list, Node[] nodes) {
		for (int i = 0; i < nodes.length; i++)
			addNodeEntry(list, nodes[i]);
	}

	/**
	 * Each node must be a NodeBan or the cast throws. Each entry also carries the ban reason as
	 * info and the node's time as addedAt.
	 */
	private void addBanEntries(List list, Node[] nodes) {
		// user
		for (int i = 0; i < nodes.length; i++) {
			NodeBan node = (NodeBan) nodes[i];
			String s = node.getName();
			int uid = node.getUID();

			HashMap m = new HashMap();

			m.put("groupName", BAN_GROUP_NAME);
			m.put("userName", s);
			m.put("uid", new Integer(uid));
			m.put("info", node.getReason());
			m.put("addedAt", node.getTime());

			list.add(m);

		}
	}

	private void logNodes(Node[] nodes) {
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				Node node = nodes[i];
				log.info(node.toString());
			}
		}
	}

	protected int validate() {

		QnextContainer serverNextContainer = null;
		Node clientContacts = null;
		Node clientBans = null;
		Node serverContacts = null;
		Node serverBans = null;
		Node[] adds = null;
		Node[] removals = null;

		// Without a server config, the client roster is diffed against a newly created, empty
		// QnextContainer.
		if (redirect.getServerConfig() == null)
			serverNextContainer = new QnextContainer();
		else
			serverNextContainer = redirect.getServerConfig().getQnextContainer();

		clientContacts = clientContainer.getContacts();
		clientBans = clientContainer.getBans();
		serverContacts = serverNextContainer.getContacts();
		serverBans = serverNextContainer.getBans();
		

		try {

			// getChanges returns a list whose first element is the array of additions and whose
			// second is the array of removals. Either array may be null or empty and is then
			// skipped.
			ArrayList results = clientContainer.getChanges(clientContacts, serverContacts);
			adds = (Node[]) results.get(0);
			removals = (Node[]) results.get(1);

			if (adds != null && adds.length > 0) {
				log.info("core is requesting to add contacts: ");
				logNodes(adds);
				addNodeEntries(addContacts, adds);
			}

			if (removals != null && removals.length > 0) {
				log.info("core is requesting to remove contacts: ");
				logNodes(removals);
				addNodeEntries(removeContacts, removals);
			}
			
			ArrayList result_bans = clientContainer.getChanges(clientBans, serverBans);
			adds = (Node[]) result_bans.get(0);
			removals = (Node[]) result_bans.get(1);

			if (adds != null && adds.length > 0) {
				log.info("core is requesting to add bans: ");
				logNodes(adds);
				addBanEntries(addBans, adds);
			}

			if (removals != null && removals.length > 0) {
				log.info("core is requesting to remove bans: ");
				logNodes(removals);
				addBanEntries(removeBans, removals);
			}

			int numReq = addContacts.size() + removeContacts.size()+addBans.size() + removeBans.size();

			// With no differences there is nothing to send, so the request is marked cancelled,
			// but validate still reports success.
			if (numReq == 0) {
				this.setCancelled(true);
				return ErrorCodes.OPERATION_COMPLETED;
			}

			HashMap m = new HashMap();
			m.put("addContacts", addContacts);
			m.put("removeContacts", removeContacts);
			
			m.put("addBans", addBans);
			m.put("removeBans", removeBans);

			this.setBody(new JsonEncoder().encode(m).getBytes("utf8"));

			return ErrorCodes.OPERATION_COMPLETED;

		} catch (Exception e) {
			// Any exception from diffing, casting or encoding ends here. It is printed and logged,
			// and validate returns CLIENT_GENERAL.
			e.printStackTrace();
			log.log(Level.INFO, "exception comparing contact lists: " + e.getMessage());
			return ErrorCodes.CLIENT_GENERAL;
		}

	}

	
	/**
	 * The reply content is not inspected here; a reply carrying an errorCode has already been
	 * routed to handleError by JsonRequest before this point.
	 */
	protected ServerResponse onParsed(Map parsed) throws Exception {
		ServerResponse response = new ServerResponse();
		response.setServerData(new Boolean(true));
		response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		return response;

	}

}
